/*
 * Exercises Krb5Name parsing through the factory: a user-name round trip through export, BAD_NAME
 * refusals of malformed input, and how names without a realm and host-based names behave under the
 * test realm's configuration. Every test is skipped when KRB5_CONFIG is unset.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Krb5Name through the factory (needs the test realm's krb5.conf). */
class Krb5NameTest {

    private final MechanismFactory factory = new Krb5MechFactory();

    @BeforeEach
    void realm() {
        assumeTrue(System.getenv("KRB5_CONFIG") != null);
    }

    @Test
    void userNamesExportAndCompare() throws GSSException {
        GSSNameSpi alice = factory.getNameElement("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
        assertEquals("alice@EXAMPLE.COM", alice.toString());
        assertEquals(GSSName.NT_USER_NAME, alice.getStringNameType());
        // Exporting and re-importing with NT_EXPORT_NAME must yield an equal name.
        GSSNameSpi back = factory.getNameElement(alice.export(), GSSName.NT_EXPORT_NAME);
        assertTrue(alice.equals(back));
        // Here a null name type is read as a user name, and different principals are unequal.
        assertFalse(alice.equals(factory.getNameElement("bob@EXAMPLE.COM", null)));
    }

    @Test
    void badNamesAreRefused() {
        // Two malformed export-name blobs must both be refused with BAD_NAME rather than any other
        // error.
        for (byte[] bad : new byte[][] { { 0, 0 }, { 0, 0, 0, 9, 'a' } }) {
            GSSException e = assertThrows(GSSException.class,
                    () -> factory.getNameElement(bad, GSSName.NT_EXPORT_NAME));
            assertEquals(GSSException.BAD_NAME, e.getMajor());
        }
        // A user name whose principal part before the realm is empty is refused.
        GSSException e = assertThrows(GSSException.class,
                () -> factory.getNameElement("@EXAMPLE.COM", GSSName.NT_USER_NAME));
        assertEquals(GSSException.BAD_NAME, e.getMajor());
    }

    @Test
    void nameWithoutRealmGetsNoDefaultRealm() throws GSSException {
        // the default realm's krb5.conf key is hidden: Config.getDefault("", "") finds nothing, no realm is added
        Krb5Name alice = (Krb5Name) factory.getNameElement("alice", GSSName.NT_USER_NAME);
        // No default realm is supplied, so the principal keeps a null realm.
        assertNull(alice.getPrincipalName().getRealmString());
        // getRealm() then asks System.getProperty(<hidden name>), which the JDK refuses
        assertThrows(IllegalArgumentException.class, alice::getRealm);
    }

    @Test
    void hostBasedNamesStopAtTheHiddenRealmProperty() {
        // the realm comes first from System.getProperty(<hidden name>): the JDK refuses the blank key
        for (Oid type : new Oid[] { GSSName.NT_HOSTBASED_SERVICE, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743 }) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> factory.getNameElement("host@server.example.com", type));
            // The top stack frame being in java.lang.System shows that the property lookup fails
            // before any name parsing.
            assertTrue(e.getStackTrace()[0].getClassName().startsWith("java.lang.System"));
        }
        // The static normalizeName path fails the same way for the same host-based string.
        assertThrows(IllegalArgumentException.class, () -> Krb5Name.normalizeName("host@server.example.com"));
    }
}
