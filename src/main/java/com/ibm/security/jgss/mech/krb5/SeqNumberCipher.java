/*
 * Protects sequence numbers by encrypting an 8-byte block made of the number and a direction
 * filler under the session key. The first 8 bytes of the checksum serve as the IV. Keys of
 * encryption type 16 go through encryptBlock, which derives a key with Des3CbcSha1Cipher; every
 * other type uses a javax.crypto Cipher with a key from DesKeys.makeKey. decryptSeqNumber mirrors
 * this choice of key and IV, then checks the filler that the peer wrote for the opposite
 * direction. Key, checksum and direction arrive with each call, so one instance can serve many
 * contexts.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3CbcSha1Cipher;

import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

// This class implements the algorithms for sequence numbers
// protected by encryption.
class SeqNumberCipher {
    /**
     * Stays 0; it gives both where the number is written in the block and where the IV starts in
     * the checksum.
     */
    private int offset = 0;
    private Debug debug = new Debug();

    byte[] encryptSeqNumber(int seqNum, 
                            boolean initiator, 
                            byte[] checksum, 
                            EncryptionKey key) throws GSSException {
        try {
            byte[] data = new byte[8];
            DesKeys.writeInt(seqNum, data, offset);
            // An initiator fills bytes 4 to 7 with 0x00 and an acceptor with 0xFF.
            byte fillVal = (byte) (initiator ? 0 : -1);
            for (int i = 4, size = 8; i < size; i++)
                data[i] = fillVal;

            debug.out(6, decodeString("") +
                            seqNum);
            debug.out(6, data);
            Cipher cipher = null;
            byte[] encrypted;
            // Encryption type 16 takes the Des3CbcSha1Cipher path instead of a javax.crypto
            // transformation.
            if (key.getEType() == 16) {
                // DES-3-CBC-SHA1
                encrypted = encryptBlock(data, key.getBytes(), 
                                        checksum, Cipher.ENCRYPT_MODE);
            } else {
                // Other key types go through javax.crypto
                cipher =
                    Cipher.getInstance(decodeString(""));
                // Takes 8 bytes of the checksum from offset; IvParameterSpec throws
                // IllegalArgumentException if the checksum is shorter, and that exception is
                // reported as FAILURE below.
                AlgorithmParameterSpec iv =
                    new IvParameterSpec(checksum, offset, 8);
                Key cryptoKey = DesKeys.makeKey(key.getBytes());
                cipher.init(Cipher.ENCRYPT_MODE, cryptoKey,
                    iv, new SecureRandom());
                encrypted =
                        cipher.doFinal(data);
            }
            // Only an exact 8-byte result is accepted, matching the block size written above.
            if (encrypted.length != 8)
                MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[]{
                        });

            debug.out(6, decodeString(""));
            debug.out(6, encrypted);
            return encrypted;
        } catch (Exception ex) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[]{
                    });

            return null;
        }
    }

    int decryptSeqNumber(byte[] sequence, 
                         boolean initiator, 
                         byte[] checksum, 
                         EncryptionKey key) throws GSSException {
        try {
            // Works on a copy, so the caller's array is not handed to the cipher.
            byte[] data = new byte[sequence.length];
            System.arraycopy(sequence, 0, data, 0, sequence.length);

            Cipher cipher = null;
            byte[] decrypted;
            if (key.getEType() == 16) {
                // DES-3-CBC-SHA1
                // Note invocation of encryptBlock with
                // DECRYPT mode constant
                decrypted = encryptBlock(data, key.getBytes(), 
                                        checksum, Cipher.DECRYPT_MODE);
            } else {
                // Other key types go through javax.crypto
                cipher =
                    Cipher.getInstance(decodeString(""));
                AlgorithmParameterSpec iv =
                    new IvParameterSpec(checksum, offset, 8);
                Key cryptoKey = DesKeys.makeKey(key.getBytes());
                cipher.init(Cipher.DECRYPT_MODE, cryptoKey, iv,
                    new SecureRandom());
                decrypted =
                        cipher.doFinal(data);
            }

            if (decrypted.length != 8)
                MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[]{
                        });

            debug.out(10, decodeString(""));
            debug.out(10,
                decrypted);
            // The peer filled the bytes with the opposite direction value
            byte fillVal = (byte) (initiator ? -1 : 0);
            // Compares bytes 4, 5 and 6; a mismatch is reported as BAD_MIC.
            for (int i = 4; i < 7; i++)
                if (decrypted[i] != fillVal)
                    MessageLog.throwGSSException(GSSException.BAD_MIC, 0, decodeString(""));


            // Converts the leading bytes of the decrypted block back into the sequence number.
            int seqNumber = DesKeys.bytesToInt(decrypted);
            debug.out(10,
                decodeString("") + seqNumber);
            return seqNumber;
        } catch (GSSException ex) {
            throw ex;
        } catch (Exception ex) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[]{
                    });

            return -1;
        }
    }

    // Mode 1 encrypts, mode 2 decrypts; the first 8 bytes of the seed are the IV
    private byte[] encryptBlock(byte[] data, byte[] keyBytes, byte[] seed, int mode) throws Exception {
        // The seed is checked before the copy so that a short checksum is reported as FAILURE
        // instead of failing in arraycopy.
        if (seed.length < 8)
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[]{
                    });
        byte[] ivector = new byte[8];
        System.arraycopy(seed, 0, ivector, 0, 8);

        // The int 24 followed by Des3CbcSha1Cipher.encryptionKeyUsage in byte 4 forms the
        // five-byte constant used for key derivation.
        byte[] constant = new byte[5];
        DesKeys.writeInt(24, constant);
        constant[4] = Des3CbcSha1Cipher.encryptionKeyUsage;

        // The same derived key serves both modes, so a block encrypted here decrypts with the same
        // keyBytes and seed.
        byte[] derivedKey = Des3CbcSha1Cipher.deriveKey(keyBytes, constant);
        return Des3CbcSha1Cipher.cipherDes3Cbc(data, ivector, derivedKey, mode);
    }

    /**
     * Uses the same position-cycled XOR as the other class's decodeString, with a different
     * five-character key.
     */
    private static String decodeString(String s) {
        char[] xorBits = s.toCharArray();
        for (int i = 0, xorLen = xorBits.length;
            i < xorLen;
            i++) {
            char x;
            switch (i % 5) {
                case 0:
                    x = '6' ;
                    break;
                case 1:
                    x = '5' ;
                    break;
                case 2:
                    x = '\004' ;
                    break;
                case 3:
                    x = '.' ;
                    break;
                default:
                    x = '\033' ;
            }
            xorBits[i] ^= x;
        }
        return new String(xorBits);
    }
}
