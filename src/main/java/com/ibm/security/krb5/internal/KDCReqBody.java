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

public class KDCReqBody {

    public HostAddresses getAddresses() {
        throw new UnsupportedOperationException();
    }

    public KDCOptions getOptions() {
        throw new UnsupportedOperationException();
    }

    public KerberosTime getEndTime() {
        throw new UnsupportedOperationException();
    }

    public KerberosTime getRenewableTillTime() {
        throw new UnsupportedOperationException();
    }

    public KerberosTime getStartTime() {
        throw new UnsupportedOperationException();
    }

    public PrincipalName getClient() {
        throw new UnsupportedOperationException();
    }

    public PrincipalName getServer() {
        throw new UnsupportedOperationException();
    }

    public Realm getRealm() {
        throw new UnsupportedOperationException();
    }
}
