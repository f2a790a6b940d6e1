package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.*;
import com.ibm.security.krb5.internal.*;
import com.ibm.security.krb5.internal.ccache.*;
import com.ibm.security.krb5.internal.crypto.*;
import com.ibm.security.jgss.spi.*;
import java.util.*;
import java.io.*;
import java.net.*;
import java.security.*;
import javax.crypto.*;
import org.ietf.jgss.*;

public abstract class EncryptionBase {

    public EncryptionBase() {
    }

    public boolean isValid(byte[] a0) {
        throw new UnsupportedOperationException();
    }

    public byte[] encrypt(byte[] a0, int a1) throws KrbCryptoException {
        throw new UnsupportedOperationException();
    }

    public byte[] encryptNoIv(byte[] a0, byte[] a1) throws KrbCryptoException {
        throw new UnsupportedOperationException();
    }

    public byte[] getKeyBytes(byte[] a0) {
        throw new UnsupportedOperationException();
    }

    public int getBlockSize() {
        throw new UnsupportedOperationException();
    }

    public int getChecksumLength() {
        throw new UnsupportedOperationException();
    }

    public int getChecksumOffset() {
        throw new UnsupportedOperationException();
    }

    public int getConfounderLength() {
        throw new UnsupportedOperationException();
    }

    public int getDataOffset() {
        throw new UnsupportedOperationException();
    }

    public int getIvLength() {
        throw new UnsupportedOperationException();
    }

    public int getKeyLength() {
        throw new UnsupportedOperationException();
    }

    public int getMaximumLength() {
        throw new UnsupportedOperationException();
    }

    public int getMinimumLength() {
        throw new UnsupportedOperationException();
    }

    public int getPadLength() {
        throw new UnsupportedOperationException();
    }

    public void decryptAndVerify(byte[] a0, byte[] a1, int a2) throws KrbApErrException, KrbCryptoException {
        throw new UnsupportedOperationException();
    }

    public void verifyNoIv(byte[] a0, byte[] a1) throws KrbApErrException, KrbCryptoException {
        throw new UnsupportedOperationException();
    }

    public void verifyWithIv(byte[] a0, byte[] a1, byte[] a2) throws KrbApErrException, KrbCryptoException {
        throw new UnsupportedOperationException();
    }
}
