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

public class EncKrbCredPart {

    public EncKrbCredPart(KrbCredInfo[] a0, KerberosTime a1, Integer a2, Integer a3, HostAddress a4, HostAddresses a5) {
    }

    public EncKrbCredPart(byte[] a0) throws KrbException {
    }

    public KrbCredInfo[] ticketInfo;

    public byte[] asn1Encode() throws KrbException {
        throw new UnsupportedOperationException();
    }
}
