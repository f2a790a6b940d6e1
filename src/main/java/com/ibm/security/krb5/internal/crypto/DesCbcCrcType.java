/*
 * Computes the unkeyed CRC-32 checksum with java.util.zip.CRC32 and corrects the result to the
 * modified variant. The keyed and verify methods ignore the key and reuse calculateChecksum.
 */
package com.ibm.security.krb5.internal.crypto;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Checksum type 1, CRC-32 (RFC 3961, 6.1.3): the modified CRC-32 (register
 * starts at zero, no final complement), four octets, low-order octet first.
 */
public class DesCbcCrcType extends EncryptionType {

    public int getKeyType() {
        return 0;
    }

    public int getEType() {
        return 1;
    }

    public boolean isKeyed() {
        return false;
    }

    public int getChecksumLength() {
        return 4;
    }

    public int getBlockSize() {
        return 0;
    }

    public int getConfounderSize() {
        return 0;
    }

    public byte[] calculateChecksum(byte[] data, int length) throws KrbCryptoException {
        // the CRC is affine in its start value: modified(d) = crc32(d) ^ crc32(zeros of d's length)
        long crc = crc32(data, length) ^ crc32(new byte[length], length);
        // Low-order octet first: a CRC of 0x11223344 yields the octets 44 33 22 11.
        return new byte[] {(byte) crc, (byte) (crc >>> 8), (byte) (crc >>> 16), (byte) (crc >>> 24)};
    }

    public byte[] calculateKeyedChecksum(byte[] data, int length, byte[] key) throws KrbCryptoException {
        // The key is ignored, because this type is not keyed.
        return calculateChecksum(data, length);
    }

    public boolean verifyChecksum(byte[] data, int length, byte[] key, byte[] checksum) throws KrbCryptoException {
        // A checksum of any length other than 4 never matches.
        return Arrays.equals(calculateChecksum(data, length), checksum);
    }

    private static long crc32(byte[] data, int length) {
        CRC32 crc = new CRC32();
        // Only the first length bytes are fed in, so data may be longer than length.
        crc.update(data, 0, length);
        return crc.getValue();
    }
}
