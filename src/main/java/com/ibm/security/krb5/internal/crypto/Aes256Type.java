/*
 * Implements keyed checksum type 8 with the DES helpers of DesCbcMd4Type. calculateKeyedChecksum
 * draws a fresh 8-octet confounder, hashes it together with the data through Md5Type, and seals
 * both with DesCbcMd4Type.seal. verifyChecksum unseals, takes the confounder back from the first 8
 * octets and recomputes the hash over it.
 */
package com.ibm.security.krb5.internal.crypto;

import java.util.Arrays;

/**
 * Checksum type 8, RSA-MD5-DES (RFC 3961, 6.2): an 8-octet confounder and the
 * RSA-MD5 checksum (type 7) of confounder | data, encrypted in DES-CBC (zero IV)
 * with the key XOR F0F0F0F0F0F0F0F0; 24 octets.
 */
public class Aes256Type extends EncryptionType {

    public int getKeyType() {
        return 1;
    }

    public int getEType() {
        return 8;
    }

    public boolean isKeyed() {
        return true;
    }

    public int getChecksumLength() {
        return 24;
    }

    public int getBlockSize() {
        return 8;
    }

    public int getConfounderSize() {
        return 8;
    }

    public byte[] calculateChecksum(byte[] data, int length) throws KrbCryptoException {
        // The unkeyed form always throws, because this checksum type needs a key.
        throw DesCbcMd4Type.keyRequired(getEType());
    }

    public byte[] calculateKeyedChecksum(byte[] data, int length, byte[] key) throws KrbCryptoException {
        byte[] conf = Confounder.generate(8);
        // An 8-octet confounder and a 16-octet hash make 24 octets, three whole DES blocks, so
        // seal needs no padding.
        return DesCbcMd4Type.seal(key, conf, md5(conf, data, length));
    }

    public boolean verifyChecksum(byte[] data, int length, byte[] key, byte[] checksum) throws KrbCryptoException {
        byte[] plain = DesCbcMd4Type.unseal(key, checksum);
        byte[] conf = Arrays.copyOf(plain, 8);
        // Octets 8 to the end of the unsealed value are compared with the hash recomputed over the
        // recovered confounder.
        return Arrays.equals(md5(conf, data, length), Arrays.copyOfRange(plain, 8, plain.length));
    }

    private static byte[] md5(byte[] conf, byte[] data, int length) throws KrbCryptoException {
        byte[] buf = new byte[conf.length + length];
        System.arraycopy(conf, 0, buf, 0, conf.length);
        System.arraycopy(data, 0, buf, conf.length, length);
        // Only the first length bytes of data are hashed, after the confounder.
        return new Md5Type().calculateChecksum(buf, buf.length);
    }
}
