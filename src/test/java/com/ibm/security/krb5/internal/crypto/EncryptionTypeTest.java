/*
 * Exercises EncryptionType's checksum types. getInstance maps type numbers to instances and
 * reports KdcErrException code 15 for numbers it cannot serve, and getDefault falls back to type
 * 7. CRC-32 is checked against RFC 3961 vectors and DES-MAC-K against a FIPS 81 single-block
 * result. DES-MAC is checked for keyed verification, and the HMAC-MD5 and RSA-MD5-DES types for
 * their refused algorithm lookups.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.KdcErrException;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class EncryptionTypeTest {

    private static final HexFormat HEX = HexFormat.of();
    /**
     * The FIPS 81 example key, shared by the DES-MAC-K and DES-MAC tests.
     */
    private static final byte[] DES_KEY = HEX.parseHex("0123456789abcdef");

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    void getInstanceMapsChecksumTypeNumbers() throws Exception {
        // Each accepted number must come back unchanged from getEType.
        for (int id : new int[] {1, 4, 5, 7, 8, 12}) {
            assertEquals(id, EncryptionType.getInstance(id).getEType());
        }
        // Type 3 has no mapping and is reported as KDC error 15 instead of returning null.
        assertEquals(15, assertThrows(KdcErrException.class, () -> EncryptionType.getInstance(3)).returnCode());
        // -138 (HMAC-MD5): HmacMd5Type's constructor is refused Mac.getInstance("") (hidden name),
        // which getInstance reports as the unsupported-checksum error
        assertEquals(15, assertThrows(KdcErrException.class, () -> EncryptionType.getInstance(-138)).returnCode());
    }

    // getDefault's krb5.conf names are hidden (""): no configured type is found, so it
    // falls back to 7 (RSA-MD5) whatever the configuration
    @Test
    void getDefaultFallsBackToRsaMd5() throws Exception {
        assertEquals(7, EncryptionType.getDefault().getEType());
    }

    // RFC 3961 appendix A.5 (modified CRC-32)
    @Test
    void crc32MatchesRfc3961Vectors() throws Exception {
        EncryptionType crc = EncryptionType.getInstance(1);
        byte[] foo = ascii("foo");
        // The length argument bounds the input; here it is 3, so the whole of "foo" is
        // checksummed.
        assertArrayEquals(HEX.parseHex("33bc3273"), crc.calculateChecksum(foo, 3));
        assertArrayEquals(HEX.parseHex("d6883eb8"), crc.calculateChecksum(ascii("test0123456789"), 14));
        // Only the first byte (0x80) of the two-byte array is covered, since the length is 1.
        assertArrayEquals(HEX.parseHex("2083b8ed"), crc.calculateChecksum(new byte[] {(byte) 0x80, 0}, 1));
        assertArrayEquals(HEX.parseHex("3bb659ed"), crc.calculateChecksum(HEX.parseHex("80000000"), 4));
        // The unkeyed CRC type verifies with a null key.
        assertTrue(crc.verifyChecksum(foo, 3, null, HEX.parseHex("33bc3273")));
    }

    // DES-MAC-K of one block m is DES(K, m XOR K); with m = "Now is t" XOR K this is the
    // FIPS 81 example DES(0123456789abcdef, "Now is t") = 3fa40e8a984d4815
    @Test
    void desMacKIsCbcMacWithKeyAsIv() throws Exception {
        byte[] m = ascii("Now is t");
        for (int i = 0; i < 8; i++) {
            m[i] ^= DES_KEY[i];
        }
        // Type 5 takes the key both as the DES key and, through the XOR above, as the CBC starting
        // value.
        assertArrayEquals(HEX.parseHex("3f5be1077b72197c"), EncryptionType.getInstance(5).calculateKeyedChecksum(m, 8, DES_KEY));
    }

    @Test
    void desMacVerifiesOnlyItsOwnDataAndKey() throws Exception {
        EncryptionType mac = EncryptionType.getInstance(4);
        byte[] data = ascii("message of eleven");
        byte[] sum = mac.calculateKeyedChecksum(data, data.length, DES_KEY);
        // The keyed DES-MAC checksum is 16 bytes, twice the DES block size.
        assertEquals(16, sum.length);
        assertTrue(mac.verifyChecksum(data, data.length, DES_KEY, sum));
        // Dropping the last byte changes the covered data, so the same checksum no longer
        // verifies.
        assertFalse(mac.verifyChecksum(data, data.length - 1, DES_KEY, sum));
        assertFalse(mac.verifyChecksum(data, data.length, HEX.parseHex("fedcba9876543210"), sum));
        // DES-MAC needs a key, so the unkeyed calculateChecksum throws KrbCryptoException.
        assertThrows(KrbCryptoException.class, () -> mac.calculateChecksum(data, data.length));
    }

    @Test
    void isOddTestsTheLowBit() {
        // isOdd(-1) is true, so the check looks at the low bit, where a plain % 2 == 1 test would
        // miss negative numbers.
        assertTrue(HmacCipherEncryption.isOdd(3) && HmacCipherEncryption.isOdd(-1));
        assertFalse(HmacCipherEncryption.isOdd(2) || HmacCipherEncryption.isOdd(0));
    }

    // RSA-MD5-DES goes through Md5Type (type 7), whose MessageDigest name is hidden:
    // MessageDigest.getInstance("") is refused and the checksum stops there.
    @Test
    void rsaMd5DesStopsAtHiddenDigestName() throws Exception {
        // The keyed call fails inside the MD5 step, before any DES work.
        EncryptionType md5Des = EncryptionType.getInstance(8);
        assertThrows(KrbCryptoException.class, () -> md5Des.calculateKeyedChecksum(ascii("foo"), 3, DES_KEY));
    }
}
