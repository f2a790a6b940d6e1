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

public class EncryptionKey {

    public EncryptionKey(byte[] a0, int a1, Integer a2) {
    }

    public EncryptionKey(int a0, byte[] a1) {
    }

    public Integer getKeyVersionNumber() {
        throw new UnsupportedOperationException();
    }

    public byte[] getBytes() {
        throw new UnsupportedOperationException();
    }

    public int getEType() {
        throw new UnsupportedOperationException();
    }

    public int getKeyType() {
        throw new UnsupportedOperationException();
    }

    public void destroy() {
        throw new UnsupportedOperationException();
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static EncryptionKey parse(org.bouncycastle.asn1.ASN1Encodable der) throws KrbException {
        throw new UnsupportedOperationException();
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public org.bouncycastle.asn1.ASN1Primitive toASN1() {
        throw new UnsupportedOperationException();
    }
}
