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

public class Authenticator {

    public Authenticator(Realm a0, PrincipalName a1, Checksum a2, int a3, KerberosTime a4, EncryptionKey a5, Integer a6, Object a7) {
    }

    public Authenticator(byte[] a0) throws KrbException {
    }

    public Checksum getChecksum() {
        throw new UnsupportedOperationException();
    }

    public EncryptionKey getSubKey() {
        throw new UnsupportedOperationException();
    }

    public Integer getMicroSeconds() {
        throw new UnsupportedOperationException();
    }

    public Integer getSeqNumber() {
        throw new UnsupportedOperationException();
    }

    public KerberosTime getTime() {
        throw new UnsupportedOperationException();
    }

    public PrincipalName getClient() {
        throw new UnsupportedOperationException();
    }

    public Realm getRealm() {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws KrbException {
        throw new UnsupportedOperationException();
    }
}
