/*
 * Checks PrincipalName's string form: components are split at unescaped '/' and the realm at an
 * unescaped '@', and backslash escapes come back on output so that toString parses to an equal
 * name. It also covers the malformed strings that are rejected, equals compared with the looser
 * match, and the DER form, which carries no realm.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ServiceName;

import org.bouncycastle.asn1.ASN1Integer;
import org.junit.jupiter.api.Test;

class PrincipalNameTest {

    @Test
    void parsesComponentsRealmAndEscapes() throws Exception {
        PrincipalName p = new PrincipalName("host/server.example.com@EXAMPLE.COM", PrincipalName.KRB5_NT_SRV_HST);
        assertArrayEquals(new String[] {"host", "server.example.com"}, p.getNameStrings());
        assertEquals("EXAMPLE.COM", p.getRealmString());
        assertEquals(PrincipalName.KRB5_NT_SRV_HST, p.getNameType());

        // Without '@' no realm is set, and the name type defaults to KRB5_NT_PRINCIPAL.
        PrincipalName noRealm = new PrincipalName("alice");
        assertNull(noRealm.getRealm());
        assertEquals(PrincipalName.KRB5_NT_PRINCIPAL, noRealm.getNameType());

        // escaped '/' and '@' stay in the component; '/' after the realm separator belongs to the realm
        PrincipalName esc = new PrincipalName("a\\/b\\@c@R/X");
        assertArrayEquals(new String[] {"a/b@c"}, esc.getNameStrings());
        assertEquals("R/X", esc.getRealmString());
        // toString escapes '/' and '@' inside components again, so the string parses back to an
        // equal name.
        assertEquals("a\\/b\\@c@R/X", esc.toString());
        assertEquals(esc, new PrincipalName(esc.toString()));
    }

    @Test
    void badRealmOrNameIsRealmException() throws Exception {
        // An empty realm, a second '@', an empty name and a trailing lone backslash each throw
        // RealmException, and so does setting a null realm.
        assertThrows(RealmException.class, () -> new PrincipalName("alice@"));
        assertThrows(RealmException.class, () -> new PrincipalName("alice@A@B"));
        assertThrows(RealmException.class, () -> new PrincipalName("@EXAMPLE.COM"));
        assertThrows(RealmException.class, () -> new PrincipalName("alice\\"));
        assertThrows(RealmException.class, () -> new PrincipalName("alice").setRealm((String) null));
    }

    @Test
    void equalsNeedsRealmMatchIgnoresMissingRealmAndType() throws Exception {
        PrincipalName withRealm = new PrincipalName("alice@EXAMPLE.COM");
        PrincipalName bare = new PrincipalName(new String[] {"alice"}, PrincipalName.KRB5_NT_UNKNOWN);
        // match succeeds while one side has no realm, and it ignores the differing name types.
        // equals needs the realm, but once the realm is set the names are equal, with equal hash
        // codes, despite their different types.
        assertTrue(withRealm.match(bare));
        assertNotEquals(withRealm, bare);
        bare.setRealm(new Realm("EXAMPLE.COM"));
        assertEquals(withRealm, bare);
        assertEquals(withRealm.hashCode(), bare.hashCode());
        // match compares the realms when both names have one.
        assertFalse(withRealm.match(new PrincipalName("alice@OTHER.COM")));
        // ServiceName joins service and instance with '/' and appends the realm after '@'.
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM",
            new ServiceName("krbtgt", "EXAMPLE.COM", "EXAMPLE.COM").toString());
    }

    @Test
    void derRoundTripWithoutRealm() throws Exception {
        PrincipalName p = new PrincipalName("host/server.example.com@EXAMPLE.COM", PrincipalName.KRB5_NT_SRV_HST);
        // Only the name type and components are encoded, so the parsed name has no realm, and only
        // match, not equals, ties it to the original.
        PrincipalName back = PrincipalName.parse(p.toASN1());
        assertNull(back.getRealm());
        assertEquals(PrincipalName.KRB5_NT_SRV_HST, back.getNameType());
        assertTrue(back.match(p));
        assertEquals(p.toASN1(), back.toASN1());
        // A DER value that is not a PrincipalName sequence raises Asn1Exception.
        assertThrows(Asn1Exception.class, () -> PrincipalName.parse(new ASN1Integer(1)));
    }
}
