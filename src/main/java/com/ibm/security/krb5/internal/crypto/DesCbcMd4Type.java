/*
 * Implements keyed checksum type 4 and holds the DES-CBC building blocks that the other DES
 * checksum types call. padded joins inputs and zero-fills them to whole blocks, desCbc runs the
 * cipher without padding, lastBlock takes the final 8 octets, and seal and unseal encrypt with the
 * XOR-F0 key variant. calculateKeyedChecksum draws a random confounder, computes the CBC MAC of
 * confounder and data, and seals the two together. verifyChecksum unseals the value, reuses the
 * recovered confounder and recomputes the MAC.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checksum type 4, DES-MAC (RFC 3961, 6.2): an 8-octet confounder, the DES-CBC MAC
 * (zero IV) of confounder | data, and both encrypted in DES-CBC (zero IV) with the
 * key XOR F0F0F0F0F0F0F0F0; 16 octets. Also holds the DES-CBC helpers of the
 * DES-keyed checksum types.
 */
public class DesCbcMd4Type extends EncryptionType {

    /**
     * Eight zero octets, used as the CBC IV by the MAC and by seal and unseal.
     */
    static final byte[] ZERO_IV = new byte[8];

    public int getKeyType() {
        return 1;
    }

    public int getEType() {
        return 4;
    }

    public boolean isKeyed() {
        return true;
    }

    public int getChecksumLength() {
        return 16;
    }

    public int getBlockSize() {
        return 8;
    }

    public int getConfounderSize() {
        return 8;
    }

    public byte[] calculateChecksum(byte[] data, int length) throws KrbCryptoException {
        throw keyRequired(getEType());
    }

    public byte[] calculateKeyedChecksum(byte[] data, int length, byte[] key) throws KrbCryptoException {
        byte[] conf = Confounder.generate(8);
        // An 8-octet confounder and an 8-octet MAC make 16 octets, two whole blocks for seal.
        return seal(key, conf, mac(key, conf, data, length));
    }

    public boolean verifyChecksum(byte[] data, int length, byte[] key, byte[] checksum) throws KrbCryptoException {
        byte[] plain = unseal(key, checksum);
        byte[] conf = Arrays.copyOf(plain, 8);
        // Octets 8 to the end of the unsealed value hold the MAC, which is recomputed here with
        // the recovered confounder.
        return Arrays.equals(mac(key, conf, data, length), Arrays.copyOfRange(plain, 8, plain.length));
    }

    // the last block of DES-CBC(key, zero IV) over confounder | data, zero-padded
    private static byte[] mac(byte[] key, byte[] conf, byte[] data, int length) throws KrbCryptoException {
        return lastBlock(desCbc(padded(conf, data, length), ZERO_IV, key, Cipher.ENCRYPT_MODE));
    }

    // DES-CBC with the key XOR F0F0F0F0F0F0F0F0 and zero IV over confounder | inner
    static byte[] seal(byte[] key, byte[] conf, byte[] inner) throws KrbCryptoException {
        byte[] buf = new byte[conf.length + inner.length];
        System.arraycopy(conf, 0, buf, 0, conf.length);
        System.arraycopy(inner, 0, buf, conf.length, inner.length);
        // NoPadding needs buf to be a multiple of 8 octets; the 8-octet parts passed in by the
        // callers shown here meet that.
        return desCbc(buf, ZERO_IV, variant(key), Cipher.ENCRYPT_MODE);
    }

    static byte[] unseal(byte[] key, byte[] checksum) throws KrbCryptoException {
        // A checksum whose length is not a multiple of 8 makes the cipher fail, and desCbc reports
        // that as a KrbCryptoException.
        return desCbc(checksum, ZERO_IV, variant(key), Cipher.DECRYPT_MODE);
    }

    /**
     * Works on a copy so the caller's key is left unchanged; each octet has its top four bits
     * flipped, so 0x01 becomes 0xF1.
     */
    private static byte[] variant(byte[] key) {
        byte[] v = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            v[i] = (byte) (key[i] ^ 0xf0);
        }
        return v;
    }

    // prefix | data[0..length), zero-padded to whole DES blocks
    static byte[] padded(byte[] prefix, byte[] data, int length) {
        // Rounds up to a multiple of 8: an 8-octet prefix and 3 data octets give 16 octets, the
        // last 5 of them zero.
        byte[] buf = new byte[(prefix.length + length + 7) / 8 * 8];
        System.arraycopy(prefix, 0, buf, 0, prefix.length);
        System.arraycopy(data, 0, buf, prefix.length, length);
        return buf;
    }

    static byte[] lastBlock(byte[] cipherText) {
        // In CBC mode the last block depends on every block before it, so it serves as the MAC.
        return Arrays.copyOfRange(cipherText, cipherText.length - 8, cipherText.length);
    }

    static byte[] desCbc(byte[] data, byte[] iv, byte[] key, int mode) throws KrbCryptoException {
        try {
            // NoPadding is used because every input here is already a whole number of blocks.
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Any provider, key or block-size failure becomes a KrbCryptoException carrying the
            // original message.
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    static KrbCryptoException keyRequired(int checksumType) {
        return new KrbCryptoException("checksum type " + checksumType + " needs a key", true);
    }
}
