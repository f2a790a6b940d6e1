package com.ibm.security.krb5.internal;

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

public class KerberosTime {

    public KerberosTime(Date a0) {
    }

    public KerberosTime(boolean a0) {
    }

    public KerberosTime(long a0) {
    }

    public Date toDate() {
        throw new UnsupportedOperationException();
    }

    public boolean greaterThan(KerberosTime a0) {
        throw new UnsupportedOperationException();
    }

    public boolean greaterThanWRTClockSkew(KerberosTime a0) {
        throw new UnsupportedOperationException();
    }

    public boolean inClockSkew() {
        throw new UnsupportedOperationException();
    }

    public boolean isZero() {
        throw new UnsupportedOperationException();
    }

    public int getMicroSeconds() {
        throw new UnsupportedOperationException();
    }

    public long getTime() {
        throw new UnsupportedOperationException();
    }

    public void setMicroSeconds(Integer a0) throws KrbApErrException {
        throw new UnsupportedOperationException();
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static KerberosTime parse(org.bouncycastle.asn1.ASN1Encodable der) throws KrbException {
        throw new UnsupportedOperationException();
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public org.bouncycastle.asn1.ASN1Primitive toASN1() {
        throw new UnsupportedOperationException();
    }
}
