/*
 * Checks Des3CbcSha1Cipher's string-to-key failure path and its fixed layout lengths, and
 * ParityAdjuster's DES parity fix on an eight-byte window inside a larger array.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class Des3CbcSha1CipherTest {

    // string-to-key n-folds the password and fixes the parity, then derives the key with
    // DES3-CBC, whose Cipher name is hidden: Cipher.getInstance("") is refused there.
    @Test
    void stringToKeyStopsAtHiddenCipherName() {
        // The refused cipher lookup comes out as KrbCryptoException, with the underlying
        // NoSuchAlgorithmException named in its message.
        KrbCryptoException e = assertThrows(KrbCryptoException.class,
                () -> Des3CbcSha1Cipher.stringToKeyWithSalt("password", "ATHENA.MIT.EDUraeburn"));
        assertTrue(e.getMessage().contains("NoSuchAlgorithmException"), e.getMessage());
    }

    // the layout that the cipher writes: 8-byte confounder, 20-byte HMAC-SHA1 checksum
    @Test
    void layoutLengths() {
        // 8 is the DES block size and 20 is the SHA-1 output size.
        assertEquals(8, new Des3CbcSha1Cipher().getConfounderLength());
        assertEquals(20, new Des3CbcSha1Cipher().getChecksumLength());
    }

    // DES parity of the 8 bytes at the offset: odd bit count, high seven bits kept
    @Test
    void adjustParityFixesOnlyTheLowBitsOfEightBytes() {
        // Seventeen bytes of i * 37, truncated to a byte, give varied bit patterns; bytes 0 to 7
        // and byte 16 lie outside the window at offset 8 and must come out untouched.
        byte[] key = new byte[17];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (i * 37);
        }
        byte[] before = key.clone();
        ParityAdjuster.adjustParity(key, 8);
        assertArrayEquals(Arrays.copyOf(before, 8), Arrays.copyOf(key, 8));
        assertEquals(before[16], key[16]);
        // Example: key[8] is 296 & 0xff = 0x28, which has two set bits, so the low bit is set and
        // the byte becomes 0x29, which has three.
        for (int i = 8; i < 16; i++) {
            assertEquals(1, Integer.bitCount(key[i] & 0xff) & 1);
            assertEquals(before[i] & 0xfe, key[i] & 0xfe);
        }
    }
}
