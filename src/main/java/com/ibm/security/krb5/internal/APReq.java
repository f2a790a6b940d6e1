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

public class APReq {

    public APReq(APOptions a0, Ticket a1, EncryptedData a2) {
    }

    public APReq(byte[] a0) throws KrbException {
    }

    public APOptions getOptions() {
        throw new UnsupportedOperationException();
    }

    public EncryptedData getEncryptedAuthenticator() {
        throw new UnsupportedOperationException();
    }

    public Ticket getTicket() {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws KrbException {
        throw new UnsupportedOperationException();
    }
}
