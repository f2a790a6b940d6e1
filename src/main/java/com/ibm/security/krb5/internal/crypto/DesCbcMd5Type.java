/*
 * Implements keyed checksum type 5 with the DesCbcMd4Type helpers. The data is zero-padded with no
 * prefix, encrypted in DES-CBC with the first 8 key octets as the IV, and only the last block is
 * kept. Because no random confounder is involved, verification simply recomputes the value and
 * compares.
 */
package com.ibm.security.krb5.internal.crypto;

import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Checksum type 5, DES-MAC-K (RFC 3961, 6.2): the last block of the DES-CBC
 * encryption of the zero-padded data, with the key also used as IV; 8 octets.
 */
public class DesCbcMd5Type extends EncryptionType {

    public int getKeyType() {
        return 1;
    }

    public int getEType() {
        return 5;
    }

    public boolean isKeyed() {
        return true;
    }

    public int getChecksumLength() {
        return 8;
    }

    public int getBlockSize() {
        return 8;
    }

    public int getConfounderSize() {
        return 0;
    }

    public byte[] calculateChecksum(byte[] data, int length) throws KrbCryptoException {
        // Always throws, because this checksum needs a key.
        throw DesCbcMd4Type.keyRequired(getEType());
    }

    public byte[] calculateKeyedChecksum(byte[] data, int length, byte[] key) throws KrbCryptoException {
        // copyOf zero-extends a key shorter than 8 octets.
        byte[] iv = Arrays.copyOf(key, 8);
        return DesCbcMd4Type.lastBlock(DesCbcMd4Type.desCbc(
                DesCbcMd4Type.padded(new byte[0], data, length), iv, key, Cipher.ENCRYPT_MODE));
    }

    public boolean verifyChecksum(byte[] data, int length, byte[] key, byte[] checksum) throws KrbCryptoException {
        // Recomputing works here because equal inputs always give equal checksums.
        return Arrays.equals(calculateKeyedChecksum(data, length, key), checksum);
    }
}
