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

public class HostAddresses {

    public HostAddresses(HostAddress[] a0) {
    }

    public HostAddresses(PrincipalName a0) throws KrbException {
    }

    public boolean inList(HostAddress a0) {
        throw new UnsupportedOperationException();
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static HostAddresses parse(org.bouncycastle.asn1.ASN1Encodable der) throws KrbException {
        throw new UnsupportedOperationException();
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public org.bouncycastle.asn1.ASN1Primitive toASN1() {
        throw new UnsupportedOperationException();
    }
}
