package com.ibm.security.krb5;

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

public class EncryptedData {

    public EncryptedData(EncryptionKey a0, byte[] a1) {
    }

    public EncryptedData(EncryptionKey a0, byte[] a1, byte[] a2, int a3) throws KrbException {
    }

    public EncryptedData(EncryptionKey a0, byte[] a1, int a2) throws KrbException {
    }

    public String encTypeToString() {
        throw new UnsupportedOperationException();
    }

    public boolean isDesEncType() {
        throw new UnsupportedOperationException();
    }

    public byte[] decrypt(EncryptionKey a0) throws KrbException {
        throw new UnsupportedOperationException();
    }

    public byte[] decrypt(EncryptionKey a0, int a1) throws KrbException {
        throw new UnsupportedOperationException();
    }

    public byte[] getBytes() {
        throw new UnsupportedOperationException();
    }

    public byte[] reset(byte[] a0, boolean a1) throws KrbException {
        throw new UnsupportedOperationException();
    }

    public int getEType() {
        throw new UnsupportedOperationException();
    }

    public static String encTypeToString(int a0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isDesEncType(int a0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isRc4HMacEncType(int a0) {
        throw new UnsupportedOperationException();
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static EncryptedData parse(org.bouncycastle.asn1.ASN1Encodable der) throws KrbException {
        throw new UnsupportedOperationException();
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public org.bouncycastle.asn1.ASN1Primitive toASN1() {
        throw new UnsupportedOperationException();
    }
}
