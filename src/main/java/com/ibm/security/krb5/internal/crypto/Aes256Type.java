package com.ibm.security.krb5.internal.crypto;

public class Aes256Type extends EncryptionType {

    public int getKeyType() {
        throw new UnsupportedOperationException();
    }

    public int getEType() {
        throw new UnsupportedOperationException();
    }

    public boolean isKeyed() {
        throw new UnsupportedOperationException();
    }

    public int getChecksumLength() {
        throw new UnsupportedOperationException();
    }

    public int getBlockSize() {
        throw new UnsupportedOperationException();
    }

    public int getConfounderSize() {
        throw new UnsupportedOperationException();
    }

    public byte[] calculateChecksum(byte[] data, int length) throws KrbCryptoException {
        throw new UnsupportedOperationException();
    }

    public byte[] calculateKeyedChecksum(byte[] data, int length, byte[] key) throws KrbCryptoException {
        throw new UnsupportedOperationException();
    }

    public boolean verifyChecksum(byte[] data, int length, byte[] key, byte[] checksum) throws KrbCryptoException {
        throw new UnsupportedOperationException();
    }
}
