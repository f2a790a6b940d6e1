/*
 * Tests ProviderMechanism against the real Kerberos provider and against throwaway providers built
 * by provider(). The first test checks that an instance for the whole provider (null mechanism)
 * lists only the Kerberos OID and hands back one reused factory. The second test checks that
 * unknown OIDs give false or null, while a null provider, a provider without mechanism entries, or
 * an entry naming a missing or wrong class fail with BAD_MECH.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

/** Mechanism lookup through the provider that names Krb5MechFactory. */
class ProviderMechanismTest {

    private static final Oid KRB5 = Krb5MechFactory.getKrb5MechOid();

    private static Provider provider(String key, String value) {
        // An anonymous subclass is needed because Provider's constructor is protected; the
        // provider holds only the one given entry.
        Provider p = new Provider("Test", "1.0", "test") { };
        p.put(key, value);
        return p;
    }

    @Test
    void loadsTheKrb5FactoryFromTheProvider() throws GSSException {
        // A null OID makes the instance cover every mechanism the provider lists.
        ProviderMechanism all = new ProviderMechanism(Krb5MechFactory.getKrb5Provider(), null);
        assertArrayEquals(new Oid[] { KRB5 }, all.getMechanismOids());
        assertTrue(all.supports(KRB5));
        MechanismFactory factory = all.getMechanismFactory(KRB5);
        assertTrue(factory instanceof Krb5MechFactory);
        assertEquals(KRB5, factory.getMechanismOid());
        // The same object comes back on a second lookup, so the factory is created once and then
        // reused.
        assertSame(factory, all.getMechanismFactory(KRB5));
        // toString's texts are hidden (blank message keys), so the formatted text is blank
        assertEquals("", new ProviderMechanism(Krb5MechFactory.getKrb5Provider(), KRB5).toString());
    }

    @Test
    void refusesUnknownMechanismsAndBadProviders() throws GSSException {
        Oid unknown = new Oid("1.2.3.4");
        ProviderMechanism all = new ProviderMechanism(Krb5MechFactory.getKrb5Provider(), null);
        // An unsupported OID on an instance for the whole provider gives false and null rather
        // than an exception.
        assertFalse(all.supports(unknown));
        assertNull(all.getMechanismFactory(unknown));
        GSSException e = assertThrows(GSSException.class,
                () -> new ProviderMechanism(Krb5MechFactory.getKrb5Provider(), unknown).getMechanismOids());
        assertEquals(GSSException.BAD_MECH, e.getMajor());
        // A null provider is refused in the constructor itself.
        e = assertThrows(GSSException.class, () -> new ProviderMechanism(null, KRB5));
        assertEquals(GSSException.BAD_MECH, e.getMajor());
        // a provider without mechanism keys
        e = assertThrows(GSSException.class,
                () -> new ProviderMechanism(provider("Other.key", "x"), null).getMechanismOids());
        assertEquals(GSSException.BAD_MECH, e.getMajor());
        // a provider naming a class that does not exist, or one that is no factory
        for (String cls : new String[] { "no.such.Factory", "java.lang.Object" }) {
            // The key is the OID's string form, so the lookup finds an entry and then fails while
            // loading the class or turning it into a factory.
            ProviderMechanism bad = new ProviderMechanism(provider("" + KRB5, cls), null);
            e = assertThrows(GSSException.class, () -> bad.getMechanismFactory(KRB5));
            assertEquals(GSSException.BAD_MECH, e.getMajor());
        }
    }
}
