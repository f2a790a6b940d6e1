/*
 * Collects every key of a security provider that parses as an OID, so the framework learns which
 * mechanisms that provider names.
 */
package com.ibm.security.jgss;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Iterator;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Finds the mechanisms a provider serves: every key of the provider that is
 * a mechanism OID (the key under which the provider names the mechanism's
 * factory, see ProviderMechanism.getFactoryClassName).
 */
class MechanismLookup {

    /** The mechanism OIDs named by the provider's keys, or null if none. */
    static Oid[] getSupportedMechs(Provider p) {
        ArrayList mechs = new ArrayList();
        for (Iterator it = p.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            // Non-string keys are skipped; any string key that the Oid constructor accepts counts,
            // whatever the entry's value.
            if (key instanceof String) {
                try {
                    mechs.add(new Oid((String) key));
                } catch (GSSException e) {
                    // not a mechanism key (e.g. the provider's own "Provider.id" entries)
                }
            }
        }
        // Callers must test for null rather than for a length of zero; the order is the provider's
        // key set iteration order.
        return mechs.isEmpty() ? null : (Oid[]) mechs.toArray(new Oid[mechs.size()]);
    }
}
