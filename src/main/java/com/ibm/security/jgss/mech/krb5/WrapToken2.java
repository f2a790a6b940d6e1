/*
 * Builds and checks integrity tokens whose 8-byte checksum is an HMAC over a digest of a usage
 * constant, the token header and the message bytes. A state-1 token computes a MIC over the byte
 * range given to setData, and a state-2 token unwraps by passing those bytes to decode. decode
 * returns a new state-3 token that owns a copy of the data and keeps the received header and
 * checksum, so verify can recompute the checksum and compare. Several checks take a different path
 * when Krb5MechFactory.branchFlag is not zero.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.HmacCipherEncryption;
import com.ibm.security.jgss.i18n.MessageLog;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken2 extends WrapToken {
    /**
     * token, offset and length name a range of the caller's buffer, stored by reference rather
     * than copied.
     */
    private byte[] token;
    private int offset;
    private int length;
    /**
     * Copy of the message bytes, filled only for state-3 tokens and handed out by getData.
     */
    private byte[] data;
    /**
     * Little-endian form of usage number 15, placed first in every checksum input built by
     * computeHmacChecksum.
     */
    private static final byte[] SIGN_USAGE_BYTES = HmacCipherEncryption.intToLittleEndian(15);
    private Debug debug = new Debug();

    protected WrapToken2(int state, byte[] inBuf, int inOffset, int inLen, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, KrbAlgorithmPair algorithm) throws GSSException {
        super(state, prop, seqNumber, initiator, key, algorithm);
        setData(inBuf, inOffset, inLen);
    }

    /**
     * Leaves token, offset and length unset, for subclasses such as the stream variant that obtain
     * the bytes another way.
     */
    protected WrapToken2(int state, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, KrbAlgorithmPair algorithm) throws GSSException {
        super(state, prop, seqNumber, initiator, key, algorithm);
    }

    /**
     * Called only by decode, to build a state-3 token carrying the received checksum and header
     * for verify.
     */
    private WrapToken2(int state, byte[] inBuf, int inOffset, int inLen, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] signature, byte[] header, KrbAlgorithmPair algorithm) throws GSSException {
        super(state, prop, seqNumber, initiator, key, signature, header, algorithm);
        setData(inBuf, inOffset, inLen);
    }

    private void setData(byte[] inBuf, int inOffset, int inLen) throws GSSException {
        int branchFlag = Krb5MechFactory.branchFlag;
        if (branchFlag == 0) {
            if (inBuf == null) {
                MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
            }
            // The range must fit in the buffer: a 10-byte buffer with offset 4 and length 7 gives
            // 6 < 7 and is rejected.
            if (inBuf.length - inOffset < inLen) {
                MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
            }
            this.token = inBuf;
            this.offset = inOffset;
            this.length = inLen;
        }
        // the alternate branch compares the available length instead of the state
        if (branchFlag == 0 ? this.state == 3 : inBuf.length - inOffset == inLen) {
            this.data = new byte[inLen];
            System.arraycopy(inBuf, inOffset, this.data, 0, inLen);
        }
    }

    @Override // com.ibm.security.jgss.mech.krb5.WrapToken
    byte[] computeMic() throws GSSException {
        if (Krb5MechFactory.branchFlag == 0) {
            if (this.state != 1) {
                MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[0]);
            }
        } else {
            MessageLog.throwGSSException(this.state, 1, decodeString(""), new Integer[0]);
        }
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Order matters: the checksum covers the header and data, and the sequence number is
            // encrypted with that checksum, so the checksum comes first; the output is header,
            // encrypted sequence number, checksum.
            byte[] header = buildHeader();
            byte[] checksum = computeChecksum(header);
            byte[] encryptedSeqNum = new SeqNumberChecksum(this.initiator, checksum, this.key).encodeSequence(this.seqNumber);
            outputStream.write(header);
            outputStream.write(encryptedSeqNum);
            outputStream.write(checksum);
            return encodeToken(outputStream.toByteArray());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e2) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
            return null;
        }
    }

    @Override // com.ibm.security.jgss.mech.krb5.WrapToken
    DesKeys unwrap() throws GSSException {
        if (Krb5MechFactory.branchFlag == 0 && this.state != 2) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
        }
        return decode(DesKeys.readTokenFromBytes(this.token, this.offset, this.length));
    }

    @Override // com.ibm.security.jgss.mech.krb5.WrapToken
    protected DesKeys decode(byte[] input) throws GSSException {
        try {
            TokenHeader tokenHeader = parseHeader(input);
            int signAlg = tokenHeader.getSignAlg();
            if (Krb5MechFactory.branchFlag == 0) {
                // Only sign algorithm 4 is accepted; any other value is reported as BAD_QOP.
                if (signAlg != 4) {
                    MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[0]);
                }
            } else {
                MessageLog.throwGSSException(signAlg, 4, decodeString(""), new Integer[0]);
            }
            // The sequence number is decrypted with the checksum carried in the token, matching
            // how computeMic encrypted it.
            int seqNumber = new SeqNumberChecksum(this.initiator, tokenHeader.getChecksum(), this.key).decodeSequence(tokenHeader.getSeqNumber());
            // The returned token's MessageProp marks privacy as not applied.
            MessageProp localProp = new MessageProp(false);
            // State 3 with offset 0 and the full input length makes setData copy the whole token
            // into data; the algorithm pair is chosen again from the received sign algorithm.
            return new WrapToken2(3, input, 0, input.length, localProp, seqNumber, this.initiator, this.key, tokenHeader.getChecksum(), tokenHeader.getHeader(), WrapToken.selectAlgorithm(signAlg, this.key));
        } catch (GSSException e2) {
            throw e2;
        } catch (Exception e) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
            return null;
        }
    }

    private byte[] computeChecksum(byte[] header) throws Exception {
        return computeHmacChecksum(header, this.token, this.offset, this.length);
    }

    private byte[] computeHmacChecksum(byte[] header, byte[] inBuf, int inOffset, int inLen) throws Exception {
        byte[] result;
        byte[] checksum;
        this.debug.out(7, decodeString(""));
        this.debug.out(7, header);
        this.debug.out(7, inBuf);
        this.debug.out(7, new StringBuffer().append(decodeString("")).append(inOffset).append(decodeString("")).append(inLen).toString());
        this.debug.out(7, decodeString(""));
        this.debug.out(7, SIGN_USAGE_BYTES);
        // The input is the usage bytes, then the header, then inLen bytes from inOffset; a 16-byte
        // header and 100 data bytes give the usage length plus 116 bytes.
        byte[] checksumInput = new byte[SIGN_USAGE_BYTES.length + header.length + inLen];
        System.arraycopy(SIGN_USAGE_BYTES, 0, checksumInput, 0, SIGN_USAGE_BYTES.length);
        System.arraycopy(header, 0, checksumInput, SIGN_USAGE_BYTES.length, header.length);
        System.arraycopy(inBuf, inOffset, checksumInput, SIGN_USAGE_BYTES.length + header.length, inLen);
        this.debug.out(7, decodeString(""));
        this.debug.out(7, checksumInput);
        // The HMAC signs this digest, not the raw input, and its key is first derived as an HMAC
        // of the session key bytes over HmacCipherEncryption.EMPTY.
        byte[] digest = MessageDigest.getInstance(decodeString("")).digest(checksumInput);
        Mac mac = Mac.getInstance(decodeString(""));
        byte[] hmac = HmacCipherEncryption.hmac(mac, HmacCipherEncryption.hmac(mac, this.key.getBytes(), HmacCipherEncryption.EMPTY), digest);
        // With the flag at zero, a longer HMAC is cut to its first 8 bytes, so a 20-byte result
        // keeps bytes 0 to 7; otherwise the HMAC must already be exactly 8 bytes or a FAILURE is
        // reported.
        if (Krb5MechFactory.branchFlag == 0 && hmac.length > 8) {
            checksum = new byte[8];
            System.arraycopy(hmac, 0, checksum, 0, 8);
            result = checksum;
            this.debug.out(7, decodeString(""));
            this.debug.out(7, result);
            return result;
        }
        checksum = hmac;
        if (checksum.length != 8) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
        }
        result = checksum;
        this.debug.out(7, decodeString(""));
        this.debug.out(7, result);
        return result;
    }

    @Override // com.ibm.security.jgss.mech.krb5.WrapToken
    void verify(byte[] inBuf, int offset, int length) throws GSSException {
        try {
            // The checksum is recomputed from the header received in the token and the caller's
            // data range, then compared byte for byte with the received signature; with the flag
            // at zero a mismatch is reported as BAD_MIC.
            byte[] checksum = computeHmacChecksum(this.header, inBuf, offset, length);
            this.debug.out(7, decodeString(""));
            this.debug.out(7, this.signature);
            boolean matches = Arrays.equals(checksum, this.signature);
            if (Krb5MechFactory.branchFlag == 0) {
                if (!matches) {
                    MessageLog.throwGSSException(GSSException.BAD_MIC, 0, decodeString(""));
                }
            } else {
                MessageLog.throwGSSException(matches ? 1 : 0, 0, decodeString(""));
            }
        } catch (GSSException e) {
            throw e;
        } catch (Exception e2) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
        }
    }

    @Override // com.ibm.security.jgss.mech.krb5.WrapToken
    byte[] getData() throws GSSException {
        if (Krb5MechFactory.branchFlag == 0) {
            // Data exists only on a state-3 token made by decode; the internal array itself is
            // returned, so a caller that changes it changes the token.
            if (this.state == 3) {
                return this.data;
            }
            MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[0]);
        } else {
            MessageLog.throwGSSException(this.state, 3, decodeString(""), new Integer[0]);
        }
        return null;
    }

    // Reverses the XOR encoding applied to string constants.
    private static String decodeString(String str) {
        char[] charArray = str.toCharArray();
        int i = 0;
        // Same XOR scheme as the stream subclass's helper but with its own five constants, cycled
        // by index modulo 5.
        while (i < charArray.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 127;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
            i++;
        }
        return new String(charArray);
    }
}
