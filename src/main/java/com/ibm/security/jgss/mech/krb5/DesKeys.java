/*
 * Base type holding the token operations that subclasses override and the static encoding helpers
 * they share. The default operations throw UNAVAILABLE, so a subclass supplies only the ones it
 * supports. encodeToken and readTokenFromStream are inverses: one puts tag 0x60, a DER length and
 * the mechanism OID before an inner token, and the other checks and strips them. Integer helpers
 * come in two byte orders: little-endian for token fields, big-endian for writeInt(int, byte[])
 * and readInt.
 */
package com.ibm.security.jgss.mech.krb5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;

/**
 * Common base of the mechanism's tokens: the token API (wrap/unwrap) and the
 * static helpers for the token framing of RFC 2743 3.1 (0x60, DER length,
 * mechanism OID, inner token), integers in token fields and DES keys.
 */
abstract class DesKeys {

    DesKeys() {
    }

    /** Unwraps inner token bytes; WrapToken2 implements it. */
    DesKeys decode(byte[] token) throws GSSException {
        // A subclass that does not override an operation reports UNAVAILABLE to its caller.
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    /** Unwraps this (received) token into a token holding its data. */
    DesKeys unwrap() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    /** Builds the output token of this token. */
    byte[] wrap() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    /** Builds the output MIC token: WrapToken2 overrides it, ByteArrayWrapToken builds it in wrap(). */
    byte[] computeMic() throws GSSException {
        return wrap();
    }

    /** Frames an inner token (token id first) as an InitialContextToken of RFC 2743 3.1. */
    byte[] encodeToken(byte[] body) throws GSSException {
        // The length covers the OID's DER bytes plus the inner token, not the tag or the length
        // bytes themselves.
        byte[] oid = Krb5MechFactory.getKrb5MechOid().getDER();
        int len = oid.length + body.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(len + 6);
        out.write(0x60);
        // Short form for lengths under 128; otherwise 0x80 plus the count of length bytes, then
        // the length most significant first. For example, 100 is written 64 and 300 is written 82
        // 01 2C.
        if (len < 0x80) {
            out.write(len);
        } else {
            // One length byte up to 255, two up to 65535, three above that.
            int n = len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so each shift yields one
                // byte.
                out.write(len >>> (8 * i));
            }
        }
        out.write(oid, 0, oid.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** Reads a framed token from the stream into a token whose wrap() gives the inner token. */
    static DesKeys fromStream(InputStream in) throws GSSException {
        final byte[] body = readTokenFromStream(in);
        // An anonymous token whose wrap() returns the inner bytes read from the stream;
        // processToken methods take these as input.
        return new DesKeys() {
            byte[] wrap() {
                return body;
            }
        };
    }

    /** Reads one framed token from the stream and returns the inner token. */
    static byte[] readTokenFromStream(InputStream in) throws GSSException {
        try {
            DataInputStream din = new DataInputStream(in);
            // The tag is checked before anything else is read; a wrong first byte is
            // DEFECTIVE_TOKEN.
            if (din.readUnsignedByte() != 0x60) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "token tag is not 0x60");
            }
            int len = din.readUnsignedByte();
            if (len >= 0x80) {
                int n = len & 0x7f;
                // A long form with zero or more than three length bytes is rejected, which matches
                // what encodeToken writes.
                if (n == 0 || n > 3) {
                    throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "bad token length");
                }
                // Builds the length most significant byte first, so 82 01 2C gives 300.
                for (len = 0; n > 0; n--) {
                    len = (len << 8) | din.readUnsignedByte();
                }
            }
            byte[] inner = new byte[len];
            // readFully throws EOFException when fewer bytes remain than the length says, and the
            // catch turns that into DEFECTIVE_TOKEN.
            din.readFully(inner);
            return stripOid(inner);
        } catch (IOException e) {
            // Any IOException, including end of stream while reading the tag or length, is
            // reported as a truncated token with the IOException as cause.
            GSSException g = new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "token truncated");
            g.initCause(e);
            throw g;
        }
    }

    /** Returns the inner token of the framed token in buf[off..off+len). */
    static byte[] readTokenFromBytes(byte[] buf, int off, int len) throws GSSException {
        // Bytes past off+len are never read, and a token longer than that range fails as
        // truncated.
        return readTokenFromStream(new ByteArrayInputStream(buf, off, len));
    }

    private static byte[] stripOid(byte[] inner) throws GSSException {
        byte[] oid = Krb5MechFactory.getKrb5MechOid().getDER();
        // The inner token must start with the exact DER bytes of the mechanism OID; a shorter or
        // different start is BAD_MECH, not DEFECTIVE_TOKEN.
        if (inner.length < oid.length || !Arrays.equals(Arrays.copyOf(inner, oid.length), oid)) {
            throw new GSSException(GSSException.BAD_MECH, 0, "token is not of the Kerberos v5 mechanism");
        }
        return Arrays.copyOfRange(inner, oid.length, inner.length);
    }

    static SecretKey makeKey(byte[] key) throws GSSException {
        // Wraps the bytes as a DES key spec without checking their length or parity.
        return new SecretKeySpec(key, "DES");
    }

    /** The value as length bytes, least significant first (RFC 1964/4121 token fields). */
    static byte[] intToBytesOfLength(int value, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // For example, intToBytesOfLength(0x01020304, 4) gives 04 03 02 01; a length under 4
            // keeps only the low bytes.
            b[i] = (byte) (value >>> (8 * i));
        }
        return b;
    }

    static byte[] intToBytes(int value) {
        return intToBytesOfLength(value, 4);
    }

    static void writeInt(int value, byte[] b, int off) {
        System.arraycopy(intToBytes(value), 0, b, off, 4);
    }

    /** Reads length bytes, least significant first. */
    static int bytesToIntOfLength(byte[] b, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            // Reads from the last byte down, so 04 03 02 01 gives 0x01020304; the & 0xff stops
            // sign extension of bytes above 0x7F.
            value = (value << 8) | (b[i] & 0xff);
        }
        return value;
    }

    static int bytesToInt(byte[] b) {
        return bytesToIntOfLength(b, 4);
    }

    /** Writes the value into b[0..3], most significant first (RC4 sequence numbers, key usage constants). */
    static void writeInt(int value, byte[] b) {
        for (int i = 0; i < 4; i++) {
            // For example, 1 becomes 00 00 00 01, the reverse order of writeInt(int, byte[], int).
            b[i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    static int readInt(byte[] b) {
        // The inverse of writeInt(int, byte[]); only the first four bytes are read.
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }
}
