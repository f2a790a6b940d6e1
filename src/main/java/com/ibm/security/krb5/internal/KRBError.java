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

public class KRBError {

    public KRBError(Object a0, Object a1, Object a2, KerberosTime a3, Integer a4, int a5, Object a6, Object a7, Realm a8, PrincipalName a9, String a10, Object a11) {
    }

    public KRBError(byte[] a0) throws KrbException {
    }

    public PrincipalName sname;

    public Realm realm;

    public String eText;

    public int errorCode;

    public byte[] asn1Encode() throws KrbException {
        throw new UnsupportedOperationException();
    }
}
