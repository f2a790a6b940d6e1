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

public class EncAPRepPart {

    public EncAPRepPart(KerberosTime a0, int a1, EncryptionKey a2, Integer a3) {
    }

    public EncAPRepPart(byte[] a0) throws KrbException {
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

    public byte[] asn1Encode() throws KrbException {
        throw new UnsupportedOperationException();
    }
}
