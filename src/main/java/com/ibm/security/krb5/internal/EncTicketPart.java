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

public class EncTicketPart {

    public EncTicketPart(byte[] a0) throws KrbException {
    }

    public EncryptionKey getEncryptionKey() {
        throw new UnsupportedOperationException();
    }

    public HostAddresses getClientAddresses() {
        throw new UnsupportedOperationException();
    }

    public KerberosTime getAuthTime() {
        throw new UnsupportedOperationException();
    }

    public KerberosTime getEndTime() {
        throw new UnsupportedOperationException();
    }

    public KerberosTime getStartTime() {
        throw new UnsupportedOperationException();
    }

    public PrincipalName getClient() {
        throw new UnsupportedOperationException();
    }

    public Realm getClientRealm() {
        throw new UnsupportedOperationException();
    }

    public TicketFlags getTicketFlags() {
        throw new UnsupportedOperationException();
    }
}
