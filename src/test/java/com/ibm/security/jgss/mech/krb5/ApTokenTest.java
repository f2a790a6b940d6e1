/*
 * Tests Krb5ApToken framing and its reader for the authenticator checksum. A KRB-ERROR is encoded
 * by a writing-side token and parsed by a token built with TYPE_AP_REP, and the parse checks the
 * two-octet token id. Corrupted ids, a one-octet token and an unknown token type are refused with
 * the major codes asserted. checksum() builds the authenticator checksum layout (length, binding
 * digest, flags, delegation data) that decodeFrom parses, and the last test shows that
 * bindingMatches with a real channel binding ends in FAILURE.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Krb5ApToken: token id framing, token-type checks, the authenticator checksum fields, channel bindings. */
class ApTokenTest {

    /**
     * Runs call and asserts that it throws a GSSException with the given major code.
     */
    private static void refused(int major, Executable call) {
        assertEquals(major, assertThrows(GSSException.class, call).getMajor());
    }

    private static Krb5ApToken read(byte[] token) throws GSSException {
        // Wraps the whole array in a token built with TYPE_AP_REP, the type these tests use for
        // parsing, and parses it.
        return (Krb5ApToken) new Krb5ApToken(Krb5ApToken.TYPE_AP_REP, token, 0, token.length).parse();
    }

    @Test
    void krbErrorIsFramedAndReadBack() throws Exception {
        // A KRB-ERROR with error code 41, a realm, a server name and the text "bad token"; the
        // other optional fields are null.
        KRBError sent = new KRBError(null, null, null, new KerberosTime(true), 0, 41, null, null,
                new Realm("EXAMPLE.COM"), new PrincipalName("host/server.example.com", 1), "bad token", null);
        byte[] token = new Krb5ApToken(Krb5ApToken.TYPE_AP_REQ, sent).encode();
        // The encoded token starts with the KRB-ERROR id even though it was built with
        // TYPE_AP_REQ.
        assertArrayEquals(Krb5ApToken.KRB_ERROR_ID, Arrays.copyOf(token, 2));

        Krb5ApToken back = read(token);
        assertEquals(Krb5ApToken.TYPE_KRB_ERROR, back.getTokenType());
        // The parsed error keeps its code and text, while the AP-REQ and AP-REP accessors report
        // UNAVAILABLE on it.
        assertEquals(41, back.getKrbError().errorCode);
        assertEquals("bad token", back.getKrbError().eText);
        refused(GSSException.UNAVAILABLE, back::getApReq);
        refused(GSSException.UNAVAILABLE, back::getApRep);
        // only the reading context type parses, only the writing one encodes
        refused(GSSException.FAILURE, () -> new Krb5ApToken(Krb5ApToken.TYPE_AP_REQ, token, 0, token.length).parse());
        refused(GSSException.FAILURE, () -> new Krb5ApToken(Krb5ApToken.TYPE_AP_REP, sent).encode());
    }

    @Test
    void badFramingIsRefused() throws Exception {
        byte[] token = new Krb5ApToken(Krb5ApToken.TYPE_AP_REQ, new KRBError(null, null, null,
                new KerberosTime(true), 0, 41, null, null, new Realm("EXAMPLE.COM"),
                new PrincipalName("host/server.example.com", 1), null, null)).encode();
        token[0] = 0x04;                                        // unknown token id
        refused(GSSException.DEFECTIVE_TOKEN, () -> read(token));
        token[0] = 0x01;                                        // AP-REQ id before a KRB-ERROR
        refused(GSSException.FAILURE, () -> read(token));
        // A single octet cannot hold the two-octet token id.
        refused(GSSException.FAILURE, () -> read(new byte[] { 0x01 }));
        // 7 is not a token type the constructor accepts.
        refused(GSSException.FAILURE, () -> new Krb5ApToken(7, token, 0, token.length));
    }

    private static byte[] checksum(int lgth, byte[] bindings, int flags, byte[] deleg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The lgth field, the binding digest, the flags and the delegation bytes are written in
        // that order, with the ints encoded by DesKeys.intToBytes.
        out.writeBytes(DesKeys.intToBytes(lgth));
        out.writeBytes(bindings);
        out.writeBytes(DesKeys.intToBytes(flags));
        out.writeBytes(deleg);
        return out.toByteArray();
    }

    @Test
    void authenticatorChecksumFieldsAreRead() throws GSSException {
        Krb5ApToken apReq = new Krb5ApToken(Krb5ApToken.TYPE_KRB_ERROR, (APReq) null);   // as parse() makes it
        // A length of 16 with an all-zero digest; the flags 0x32 leave bit 1, the delegation
        // option used below, clear, so no credential is expected.
        apReq.decodeFrom(checksum(16, new byte[16], 0x32, new byte[0]));
        assertEquals(0x32, apReq.getContextFlags());                                   // the context flags
        assertNull(apReq.getKrbCred());
        // without channel bindings the binding field must be zero
        assertTrue(Krb5ChannelBinding.bindingMatches(null, apReq.getBindingsDigest()));
        byte[] other = new byte[16];
        other[3] = 1;
        assertFalse(Krb5ChannelBinding.bindingMatches(null, other));

        // Twenty zero octets carry a length field of 0 instead of 16, and the data is refused.
        refused(GSSException.DEFECTIVE_TOKEN, () -> apReq.decodeFrom(new byte[20]));
        // A length of 15 is refused even though the total of 24 octets equals that of a valid
        // field with no delegation.
        refused(GSSException.DEFECTIVE_TOKEN, () -> apReq.decodeFrom(checksum(15, new byte[15], 0, new byte[1])));
        // delegation option with a length that does not match what follows
        refused(GSSException.DEFECTIVE_TOKEN, () -> apReq.decodeFrom(checksum(16, new byte[16], 1, new byte[] { 0, 1, 0, 9, 0 })));
    }

    @Test
    void channelBindingHashStopsAtTheHiddenDigestName() {
        // the binding hash is an MD5 under a blanked algorithm name: MessageDigest refuses "" (hidden name)
        Krb5ChannelBinding binding = new Krb5ChannelBinding(new ChannelBinding(new byte[] { 1, 2, 3 }));
        // The digest argument does not matter here: the failure arises while the binding is
        // hashed.
        refused(GSSException.FAILURE, () -> Krb5ChannelBinding.bindingMatches(binding, new byte[16]));
    }
}
