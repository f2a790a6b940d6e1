/*
 * Each instance has one role chosen by mode: 1 builds an output token from caller data in wrap, 2
 * parses a received token in unwrap, and 3 holds the recovered plaintext that getToken returns.
 * unwrap strips the outer framing through DesKeys.fromStream and hands the inner bytes to
 * processToken. processToken parses them, checks the algorithm codes, decrypts and compares the
 * checksum, then builds a mode 3 instance. The checksum covers the plaintext and is computed
 * before encryption, so both sides must agree on the header and plaintext bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.HmacCipherEncryption;
import com.ibm.security.krb5.internal.crypto.HmacMd5Type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RC4-HMAC wrap token of RFC 4757 7.3 (token id 02 01): header, encrypted
 * sequence number, 8-byte HMAC-MD5 checksum, confounder and data (RC4-encrypted
 * when privacy is asked). Byte-array form Rc4ArrayWrapToken, stream form
 * Krb5InputToken. The RC4 pieces are those of the MIC token WrapToken2:
 * SeqNumberChecksum for the sequence number, SeqNumberKey for the derived RC4
 * key, HmacMd5Type for the checksum, HmacCipherEncryption for RC4.
 */
class ByteArrayMicToken extends Krb5Token {

    /**
     * The same key usage is used for the checksum by wrap and by processToken, so both sides must
     * keep it in step.
     */
    private static final int SIGN_USAGE = 13;

    /**
     * Holds the caller's bytes in mode 1, the whole framed token in mode 2 and the recovered
     * plaintext in mode 3. The six-argument constructor leaves it null.
     */
    private byte[] data;

    ByteArrayMicToken(int mode, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, KrbAlgorithmPair algorithm) throws GSSException {
        super(mode, prop, seqNumber, initiator, key, algorithm);
    }

    ByteArrayMicToken(int mode, byte[] data, int offset, int length, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, KrbAlgorithmPair algorithm) throws GSSException {
        this(mode, prop, seqNumber, initiator, key, algorithm);
        // Copies the range, so later changes to the caller's array do not reach the token.
        this.data = Arrays.copyOfRange(data, offset, offset + length);
    }

    byte[] wrap() throws GSSException {
        // Only a mode 1 token can be wrapped; throwGSSException always throws, so the method goes
        // no further.
        if (mode != 1) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, "token is not for wrap");
        }
        try {
            byte[] header = buildHeader();
            // confounder | data | one pad byte (RC4 has block size 1)
            byte[] plain = new byte[8 + data.length + 1];
            // The first 8 bytes come from Confounder.generate and are dropped again on unwrap by
            // the copy that starts at offset 8.
            System.arraycopy(Confounder.generate(8), 0, plain, 0, 8);
            System.arraycopy(data, 0, plain, 8, data.length);
            // The pad byte holds the pad length, 1, and processToken reads the last byte to know
            // how many bytes to drop. For example, a 5-byte message gives a plain block of 8 + 5 +
            // 1 = 14 bytes.
            plain[plain.length - 1] = 1;
            // The checksum is taken over the plaintext before encryption and is also an input to
            // the sequence number encoding, so it must be computed first.
            byte[] cksum = checksum(header, plain);
            // processToken reverses this encoding with the same checksum, which it reads back from
            // the token.
            byte[] seq = new SeqNumberChecksum(initiator, cksum, encryptionKey).encodeSequence(seqNumber);
            // Without privacy, the confounder, data and pad stay in clear, but the checksum still
            // covers them.
            if (messageProp.getPrivacy()) {
                plain = HmacCipherEncryption.cipher(cryptKey(seqNumber), plain, true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header);
            out.write(seq);
            out.write(cksum);
            out.write(plain);
            // Layout: header, encoded sequence number, 8-byte checksum, then the plain or
            // encrypted block. encodeToken then frames it with the mechanism OID.
            return encodeToken(out.toByteArray());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw failure(e);
        }
    }

    DesKeys unwrap() throws GSSException {
        if (mode != 2) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, "token is not for unwrap");
        }
        // data holds the framed token here; fromStream strips the 0x60 framing and the mechanism
        // OID and keeps the inner bytes for processToken.
        return processToken(DesKeys.fromStream(new ByteArrayInputStream(data)));
    }

    /** Unwraps the token whose wrap() gives the inner token bytes. */
    DesKeys processToken(DesKeys token) throws GSSException {
        try {
            // token.wrap() gives the inner bytes, as with the tokens made by DesKeys.fromStream.
            EncryptedToken et = parseToken(token.wrap());
            int sealAlg = et.getSealAlg();
            // Sign algorithm 4 and seal algorithm 7 or 9 are required; anything else is rejected
            // as BAD_QOP before any key is used.
            if (et.getSignAlg() != 4 || (sealAlg != 7 && sealAlg != 9)) {
                MessageLog.throwGSSException(GSSException.BAD_QOP, 0, "not an RC4-HMAC wrap token");
            }
            // The sequence number must be decoded before decryption because the RC4 key is derived
            // from it.
            int seq = new SeqNumberChecksum(initiator, et.getChecksum(), encryptionKey).decodeSequence(et.getSequenceNumber());
            byte[] plain = et.getEncryptedData();
            // Only seal algorithm 7 carries encrypted data; with 9 the bytes are already
            // plaintext.
            if (sealAlg == 7) {
                plain = HmacCipherEncryption.cipher(cryptKey(seq), plain, false);
            }
            // A wrong key or sequence number gives different plaintext, and so a mismatch reported
            // as BAD_MIC.
            if (!Arrays.equals(checksum(et.getHeader(), plain), et.getChecksum())) {
                MessageLog.throwGSSException(GSSException.BAD_MIC, 0, "wrap token checksum does not match");
            }
            // Drops the 8-byte confounder and as many trailing bytes as the last byte says. For
            // example, 14 bytes ending in 1 give bytes 8 to 12, the 5-byte message.
            byte[] out = Arrays.copyOfRange(plain, 8, plain.length - plain[plain.length - 1]);
            // The result is a mode 3 token whose privacy flag tells whether the data was encrypted
            // and which carries the decoded sequence number.
            return new ByteArrayMicToken(3, out, 0, out.length, new MessageProp(sealAlg == 7), seq,
                    initiator, encryptionKey, Krb5Token.selectAlgorithm(sealAlg, encryptionKey));
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw failure(e);
        }
    }

    byte[] getToken() throws GSSException {
        if (mode != 3) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, "token holds no unwrapped data");
        }
        // Returns the internal array itself, not a copy.
        return data;
    }

    /** HMAC-MD5 of header | confounder | data | pad with the wrap key usage, cut to 8 bytes. */
    private byte[] checksum(byte[] header, byte[] plain) throws Exception {
        // Header first, then confounder, data and pad; wrap and processToken build this input in
        // the same order.
        byte[] in = new byte[header.length + plain.length];
        System.arraycopy(header, 0, in, 0, header.length);
        System.arraycopy(plain, 0, in, header.length, plain.length);
        // Only the first 8 bytes of the keyed HMAC-MD5 result are kept, the size stored in the
        // token.
        return Arrays.copyOf(new HmacMd5Type().calculateKeyedChecksum(in, in.length, encryptionKey.getBytes(), SIGN_USAGE), 8);
    }

    /** RC4 key for the data: HMAC(HMAC(key ^ 0xF0, 0), big-endian sequence number). */
    private byte[] cryptKey(int seq) throws Exception {
        // Works on a clone, so the XOR leaves the bytes of the session key unchanged.
        byte[] local = encryptionKey.getBytes().clone();
        for (int i = 0; i < local.length; i++) {
            local[i] ^= (byte) 0xF0;
        }
        byte[] seqBytes = new byte[4];
        // The sequence number goes in most significant byte first, unlike the little-endian token
        // field helpers; for example, 1 becomes 00 00 00 01.
        DesKeys.writeInt(seq, seqBytes);
        // The XORed bytes keep the session key's encryption type, so SeqNumberKey takes the same
        // derivation branch as for the original key.
        return new SeqNumberKey(new EncryptionKey(local, encryptionKey.getEType(), null), seqBytes, 0).getKey();
    }

    private static GSSException failure(Exception e) {
        // Uses the exception's text as the message and keeps the exception as cause, so the GSS
        // caller still sees the underlying error.
        GSSException g = new GSSException(GSSException.FAILURE, 0, e.toString());
        g.initCause(e);
        return g;
    }
}
