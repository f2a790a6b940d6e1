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

public class Checksum {

    public Checksum(byte[] a0, int a1) throws KrbException {
    }

    public Checksum(int a0, byte[] a1, EncryptionKey a2, int a3) throws KrbException {
    }

    public byte[] getBytes() {
        throw new UnsupportedOperationException();
    }

    public int getType() {
        throw new UnsupportedOperationException();
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static Checksum parse(org.bouncycastle.asn1.ASN1Encodable der) throws KrbException {
        throw new UnsupportedOperationException();
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public org.bouncycastle.asn1.ASN1Primitive toASN1() {
        throw new UnsupportedOperationException();
    }
}
