/*
 * Supplies the layout geometry and an integrity check for the subclasses. The offsets chain from
 * the block size through the confounder and checksum to the data, so overriding getBlockSize or
 * getChecksumLength moves every later offset. isValid and getKeyBytes work on a buffer that is
 * already decrypted and use these offsets. The operations that need a cipher throw unless a
 * subclass overrides them.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

/**
 * Base of the encryption types. The defaults describe the RFC 3961 DES layout
 * (confounder | checksum | data, 8-byte blocks, RSA-MD5 checksum over the whole
 * buffer with the checksum field zeroed); the encryption types override what differs.
 */
public abstract class EncryptionBase {

    // checksum type of the default layout: RSA-MD5 (RFC 3961 des-cbc-md5)
    private static final int LAYOUT_CHECKSUM_TYPE = 7;

    public EncryptionBase() {
    }

    /**
     * The only abstract member: every subclass must give its key length.
     */
    public abstract int getKeyLength();

    public int getBlockSize() {
        return 8;
    }

    public int getConfounderLength() {
        // Defaults to one block, 8 octets.
        return getBlockSize();
    }

    public int getChecksumLength() {
        return 16;
    }

    public int getIvLength() {
        return getBlockSize();
    }

    public int getPadLength() {
        return 0;
    }

    // the checksum follows the confounder
    public int getChecksumOffset() {
        return getConfounderLength();
    }

    // the data follows the checksum
    public int getDataOffset() {
        // With the defaults this is 8 + 16 = 24.
        return getChecksumOffset() + getChecksumLength();
    }

    // the shortest message: confounder and checksum around empty data
    public int getMinimumLength() {
        // 24 octets with the defaults; a shorter buffer has no room for the confounder and
        // checksum.
        return getDataOffset();
    }

    public int getMaximumLength() {
        return -1;
    }

    // the data part of a decrypted buffer
    public byte[] getKeyBytes(byte[] decrypted) {
        // Copies from the data offset to the end; with the defaults, a 40-octet buffer yields its
        // last 16 octets.
        return Arrays.copyOfRange(decrypted, getDataOffset(), decrypted.length);
    }

    // true if the checksum field of a decrypted buffer matches the checksum of the buffer
    public boolean isValid(byte[] decrypted) {
        int off = getChecksumOffset();
        int end = off + getChecksumLength();
        // The checksum was computed with its own field set to zero, so a copy is zeroed before
        // recomputing; the caller's buffer is left as it was.
        byte[] zeroed = decrypted.clone();
        Arrays.fill(zeroed, off, end, (byte) 0);
        try {
            // Checksum type 7 is looked up by number through EncryptionType.getInstance and run
            // over the whole zeroed buffer.
            byte[] sum = EncryptionType.getInstance(LAYOUT_CHECKSUM_TYPE).calculateChecksum(zeroed, zeroed.length);
            return Arrays.equals(sum, Arrays.copyOfRange(decrypted, off, end));
        } catch (KrbException e) {
            // A lookup or checksum failure is rethrown unchecked, because isValid declares no
            // checked exception.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public byte[] encrypt(byte[] data, int usage) throws KrbCryptoException {
        throw unsupported("encrypt");
    }

    public byte[] encryptNoIv(byte[] data, byte[] key) throws KrbCryptoException {
        throw unsupported("encryptNoIv");
    }

    public void decryptAndVerify(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        throw unsupported("decryptAndVerify");
    }

    public void verifyNoIv(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
        throw unsupported("verifyNoIv");
    }

    public void verifyWithIv(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
        throw unsupported("verifyWithIv");
    }

    private KrbCryptoException unsupported(String operation) {
        // The message names the concrete subclass, so it shows which type lacks the operation.
        return new KrbCryptoException(getClass().getName() + " does not support " + operation, true);
    }
}
