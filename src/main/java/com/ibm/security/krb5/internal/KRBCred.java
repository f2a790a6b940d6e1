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

public class KRBCred {

    public KRBCred(Ticket[] a0, EncryptedData a1) {
    }

    public KRBCred(byte[] a0) throws KrbException {
    }

    public EncryptedData encPart;

    public Ticket[] tickets;

    public byte[] asn1Encode() throws KrbException {
        throw new UnsupportedOperationException();
    }
}
