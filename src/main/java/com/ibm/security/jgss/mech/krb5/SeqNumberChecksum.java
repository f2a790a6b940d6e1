/*
 * Protects Kerberos per-message sequence numbers by running them through
 * HmacCipherEncryption.cipher. encodeSequence builds an 8-byte block holding the number and a
 * direction filler, then ciphers it. decodeSequence reverses that step, then checks that the
 * filler matches what the peer should have written. Both methods build a fresh SeqNumberKey from
 * the stored session key and checksum, so both sides must hold the same key and checksum for
 * decoding to succeed.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.HmacCipherEncryption;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

// This class implements the algorithms for sequence numbers
// protected by a checksum.
class SeqNumberChecksum {
    /**
     * Fixed at 0, so every `zeroMode == 0` branch below is taken and every `zeroMode != 0`
     * alternative is not.
     */
    private static final int zeroMode = 0;
    /**
     * Seed material passed to SeqNumberKey on each encode and decode; the array reference is kept,
     * not copied.
     */
    private byte[] checksum;
    private EncryptionKey key;
    private boolean initiator;
    private Debug debug = new Debug();

    /**
     * Rejects a null key or checksum through MessageLog before any field is set.
     */
    SeqNumberChecksum(boolean initiator, byte[] checksum, EncryptionKey key) {
        if (key == null)
            MessageLog.throwIllegalArgumentException(decodeString(""));

        if (checksum == null)
            MessageLog.throwIllegalArgumentException(decodeString(""));

        this.initiator = initiator;
        this.checksum = checksum;
        this.key = key;
    }

    byte[] encodeSequence(int seqNum) throws GSSException {
        try {
            byte[] data = new byte[8];
            DesKeys.writeInt(seqNum, data);
            // With zeroMode 0 an initiator fills with 0 (0x00) and an acceptor with -1 (0xFF), so
            // a block from the initiator for seqNum 5 ends in four 0x00 bytes.
            byte fillVal = (byte) (initiator ?
                (zeroMode != 0 ? -1 : 0) : (zeroMode != 0 ? 0 : -1));
            // Overwrites bytes 4 to 7 of the block, leaving the number written by DesKeys.writeInt
            // in the leading bytes.
            Arrays.fill(data, 4, data.length, fillVal);
            debug.out(6, decodeString("") +
                            seqNum + decodeString("") +
                            initiator);
            debug.out(6, data);
            // Compute the checksum of the sequence data
            int appDataOffset = 0;
            // A new SeqNumberKey is built on every call; nothing is cached between messages.
            SeqNumberKey seqKey =
                new SeqNumberKey(key, checksum, appDataOffset);
            byte[] encrypted =
                HmacCipherEncryption.cipher(seqKey.getKey(), data, true);
            // A result longer than 8 bytes is cut to its first 8, starting at appDataOffset 0.
            if (encrypted.length > 8)
                if (zeroMode == 0) {
                    byte[] truncated = new byte[8];
                    System.arraycopy(encrypted,
                        appDataOffset, truncated,
                        0, truncated.length);
                    encrypted = truncated;
                }

            // A result shorter than 8 bytes is reported as FAILURE.
            if (encrypted.length < 8)
                if (zeroMode == 0)
                    MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[]{
                        });

            debug.out(6, decodeString(""));
            debug.out(6, encrypted);
            return encrypted;
        } catch (GSSException ex) {
            throw ex;
        } catch (Exception ex) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[]{
                    });

            return null;
        }
    }

    int decodeSequence(byte[] sequence) throws GSSException {

        try {
            // Compute the checksum of the sequence data
            int appDataOffset = 0;
            SeqNumberKey seqKey =
                new SeqNumberKey(key, checksum, appDataOffset);
            // The false flag selects the reverse direction of the same cipher call used in
            // encodeSequence.
            byte[] decrypted = 
                    HmacCipherEncryption.cipher(seqKey.getKey(),
                                            sequence, false);
            if (decrypted.length > 8)
                if (zeroMode == 0) {
                    byte[] truncated = new byte[8];
                    System.arraycopy(decrypted,
                        appDataOffset, truncated,
                        0, truncated.length);
                    decrypted = truncated;
                }

            if (decrypted.length < 8)
                if (zeroMode == 0)
                    MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[]{
                        });

            debug.out(6, decodeString(""));
            debug.out(6,
                decrypted);
            // The peer filled the bytes with the opposite direction value
            byte fillVal = (byte) (initiator ? -1 : 0);
            // Compares bytes 4, 5 and 6; a mismatch is reported as BAD_MIC.
            for (int i = 4; i < 7; i++)
                if (decrypted[i] != fillVal)
                    MessageLog.throwGSSException(GSSException.BAD_MIC, 0, decodeString(""));


            // Reads the number back from the leading bytes of the 8-byte block.
            int seqNumber = DesKeys.readInt(decrypted);
            debug.out(10,
                decodeString("") + seqNumber);
            return seqNumber;
        } catch (GSSException e) {
            throw e;
        } catch (Exception ex) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[]{
                    });

            return -1;
        }
    }

    /**
     * XORs each character with a key that cycles through five characters by position; the output
     * has the same length as the input.
     */
    private static String decodeString(String s) {
        char[] xorBits = s.toCharArray();
        for (int i = 0, xorLen = xorBits.length;
            i < xorLen;
            i++) {
            char x;
            switch (i % 5) {
                case 0:
                    x = '\023' ;
                    break;
                case 1:
                    x = 'c' ;
                    break;
                case 2:
                    x = '1' ;
                    break;
                case 3:
                    x = '7' ;
                    break;
                default:
                    x = 'd' ;
            }
            xorBits[i] ^= x;
        }
        return new String(xorBits);
    }
}
