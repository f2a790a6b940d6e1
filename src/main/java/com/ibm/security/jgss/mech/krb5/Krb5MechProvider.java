/*
 * Registers a single entry that maps the Kerberos v5 OID, in dotted form, to the factory's class
 * name.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.Provider;

/**
 * The provider that names the Kerberos v5 mechanism's factory, under the key
 * that ProviderMechanism.getFactoryClassName builds: the mechanism OID.
 */
public final class Krb5MechProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public Krb5MechProvider() {
        super("Krb5Mech", "1.0", "Kerberos v5 GSS-API mechanism");
        // Concatenating with an empty string gives the Oid's dotted string form, which
        // MechanismLookup parses back.
        put("" + Krb5MechFactory.getKrb5MechOid(), Krb5MechFactory.class.getName());
    }
}
