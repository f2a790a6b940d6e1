/*
 * Drives wrap, unwrap, getMIC and verifyMIC through the token classes for des3, arcfour and des
 * keys, asserting that each call fails with FAILURE inside a named method. stopsIn searches the
 * stack traces of the exception and its causes for a "Class.method" frame. received frames a
 * zero-filled body behind a chosen header, and unwrapBytes and unwrapStream run the byte-array and
 * stream receive paths. The keys, MSG and helpers are static so that TokenRulesTest can import
 * them.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HexFormat;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * wrap/unwrap and getMIC/verifyMIC through the token classes as Krb5Context joins them, for a
 * des3-cbc-sha1, an arcfour-hmac and a des-cbc-md5 key. Every form stops where
 * a hidden JCA name (Cipher/Mac/MessageDigest.getInstance("")) is refused; the
 * tests assert the FAILURE and the method in which it is raised. The received
 * tokens are built by hand (header, zero sequence number and checksum, data),
 * since no token can be made by the sending side.
 */
class TokenJobsTest {

    /**
     * The three keys carry the etypes 16, 23 and 3 that select the des3, arcfour and des token
     * forms.
     */
    static final EncryptionKey DES3 = new EncryptionKey(HexFormat.of().parseHex("a11f3885a27ce5f767e3f864b934b9a73286e094019d0192"), 16, null);
    static final EncryptionKey RC4 = new EncryptionKey(HexFormat.of().parseHex("f993d83731631ecd800df4d16c495387"), 23, null);
    static final EncryptionKey DES = new EncryptionKey(HexFormat.of().parseHex("0123456789abcdef"), 3, null);
    static final byte[] MSG = "per-message token".getBytes();

    /** The call fails with FAILURE raised in (or caused from) Class.method. */
    static void stopsIn(String where, Executable call) {
        GSSException e = assertThrows(GSSException.class, call);
        assertEquals(GSSException.FAILURE, e.getMajor());
        // The whole cause chain is searched, because the named method may appear only in a wrapped
        // cause.
        for (Throwable t = e; t != null; t = t.getCause()) {
            for (StackTraceElement f : t.getStackTrace()) {
                String name = f.getClassName();
                // The match is on the text after the last '.' plus the method name, so a nested
                // class must be written as Outer$Inner.method.
                if ((name.substring(name.lastIndexOf('.') + 1) + "." + f.getMethodName()).equals(where)) {
                    return;
                }
            }
        }
        fail("not stopped in " + where + ": " + e);
    }

    /** A framed token: 8-byte header, zero sequence number and checksum, data. */
    static byte[] received(byte[] header, int cksumLength, int dataLength) throws GSSException {
        // copyOf zero-pads the header to 8 sequence-number bytes, cksumLength checksum bytes and
        // dataLength data bytes; the des3 wrap token is 8+8+20+24 = 60 bytes.
        byte[] body = Arrays.copyOf(header, 16 + cksumLength + dataLength);
        // Only encodeToken is used, to add the GSS framing around body; the other constructor
        // arguments do not affect the framed bytes.
        return new Rc4ArrayWrapToken(1, MSG, 0, 1, new MessageProp(false), 0, true, RC4, new KrbAlgorithmPair(4, 7)).encodeToken(body);
    }

    static Krb5Token unwrapBytes(byte[] tok, EncryptionKey key) throws GSSException {
        // Type 2 with the received bytes and initiator false is the receiving form; unwrap is
        // where decryption and checks run.
        return (Krb5Token) Krb5Token.createToken(2, tok, 0, tok.length, new MessageProp(0, false), 0, false, key).unwrap();
    }

    static Krb5Token unwrapStream(byte[] tok, EncryptionKey key) throws GSSException {
        // The same receive path, but the token is read from a stream instead of a byte array.
        return (Krb5Token) Krb5Token.createStreamToken(2, new ByteArrayInputStream(tok), new MessageProp(0, false), 0, false, key).unwrap();
    }

    @Test
    void wrapAndUnwrap() throws GSSException {
        // wrap: the checksum of header and confounder|data|pad
        stopsIn("TokenDeriver.computeKeyedChecksum", () -> Krb5Token.createToken(1, MSG, 0, MSG.length, new MessageProp(0, true), 1, true, DES3).wrap());
        // For des the wrap stops in hashPair, and for arcfour in the HmacMd5Type constructor.
        stopsIn("TokenDeriver.hashPair", () -> Krb5Token.createToken(1, MSG, 0, MSG.length, new MessageProp(0, true), 1, true, DES).wrap());
        stopsIn("HmacMd5Type.<init>", () -> Krb5Token.createToken(1, MSG, 0, MSG.length, new MessageProp(0, false), 1, true, RC4).wrap());
        // unwrap, byte-array and stream forms: the decryption (DES, DES3) or the sequence number key (RC4)
        byte[] des3 = received(new byte[] {2, 1, 4, 0, 2, 0, -1, -1}, 20, 24);
        byte[] des = received(new byte[] {2, 1, 0, 0, 0, 0, -1, -1}, 8, 24);
        // The arcfour header has sign 1100 (algorithm 4) and seal 1000 (algorithm 7).
        byte[] rc4 = received(new byte[] {2, 1, 17, 0, 16, 0, -1, -1}, 8, 24);
        stopsIn("WrapToken3.unwrapToken", () -> unwrapBytes(des3, DES3));
        stopsIn("WrapToken3.unwrapToken", () -> unwrapStream(des3, DES3));
        stopsIn("WrapToken3.crypt", () -> unwrapBytes(des, DES));
        stopsIn("WrapToken3.crypt", () -> unwrapStream(des, DES));
        stopsIn("SeqNumberKey.<init>", () -> unwrapBytes(rc4, RC4));
        stopsIn("SeqNumberKey.<init>", () -> unwrapStream(rc4, RC4));
    }

    @Test
    void getMicAndVerifyMic() throws GSSException {
        // getMIC for each key, building the token straight from MSG with no privacy.
        stopsIn("TokenDeriver.computeKeyedChecksum", () -> WrapToken.createFromBytes(1, MSG, 0, MSG.length, new MessageProp(false), 1, true, DES3).computeMic());
        stopsIn("TokenDeriver.hashPair", () -> WrapToken.createFromBytes(1, MSG, 0, MSG.length, new MessageProp(false), 1, true, DES).computeMic());
        stopsIn("WrapToken2.computeMic", () -> WrapToken.createFromBytes(1, MSG, 0, MSG.length, new MessageProp(false), 1, true, RC4).computeMic());
        // verifyMIC: the sequence number decryption comes first
        byte[] des3 = received(new byte[] {1, 1, 4, 0, -1, -1, -1, -1}, 20, 0);
        byte[] des = received(new byte[] {1, 1, 0, 0, -1, -1, -1, -1}, 8, 0);
        byte[] rc4 = received(new byte[] {1, 1, 17, 0, -1, -1, -1, -1}, 8, 0);
        stopsIn("SeqNumberCipher.decryptSeqNumber", () -> WrapToken.createFromBytes(2, des3, 0, des3.length, new MessageProp(false), 0, false, DES3).unwrap());
        stopsIn("SeqNumberCipher.decryptSeqNumber", () -> WrapToken.createFromBytes(2, des, 0, des.length, new MessageProp(false), 0, false, DES).unwrap());
        stopsIn("SeqNumberKey.<init>", () -> WrapToken.createFromBytes(2, rc4, 0, rc4.length, new MessageProp(false), 0, false, RC4).unwrap());
        // the stream form of the token, as Krb5Context's stream verifyMIC makes and unwraps it
        stopsIn("SeqNumberKey.<init>", () -> WrapToken.createFromStream(2, new ByteArrayInputStream(rc4), new MessageProp(false), 0, false, RC4).unwrap());
    }
}
