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

public class PrincipalName {

    public PrincipalName(String a0) throws RealmException {
    }

    public PrincipalName(String a0, int a1) throws KrbException {
    }

    public PrincipalName(String[] a0, int a1) {
    }

    public static final int KRB5_NT_PRINCIPAL = 1;

    public static final int KRB5_NT_SRV_HST = 3;

    public static final int KRB5_NT_UNKNOWN = 0;

    public Realm getRealm() {
        throw new UnsupportedOperationException();
    }

    public String getRealmString() {
        throw new UnsupportedOperationException();
    }

    public boolean match(PrincipalName a0) {
        throw new UnsupportedOperationException();
    }

    public int getNameType() {
        throw new UnsupportedOperationException();
    }

    public void setRealm(Realm a0) throws RealmException {
        throw new UnsupportedOperationException();
    }

    public void setRealm(String a0) throws RealmException {
        throw new UnsupportedOperationException();
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static PrincipalName parse(org.bouncycastle.asn1.ASN1Encodable der) throws KrbException {
        throw new UnsupportedOperationException();
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public org.bouncycastle.asn1.ASN1Primitive toASN1() {
        throw new UnsupportedOperationException();
    }
}
