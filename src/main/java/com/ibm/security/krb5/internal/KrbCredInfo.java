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

public class KrbCredInfo {

    public KrbCredInfo(EncryptionKey a0, Realm a1, PrincipalName a2, TicketFlags a3, KerberosTime a4, KerberosTime a5, KerberosTime a6, KerberosTime a7, Realm a8, PrincipalName a9, HostAddresses a10) {
    }

    public EncryptionKey key;

    public HostAddresses caddr;

    public KerberosTime authtime;

    public KerberosTime endtime;

    public KerberosTime renewTill;

    public KerberosTime starttime;

    public PrincipalName pname;

    public PrincipalName sname;

    public Realm prealm;

    public Realm srealm;

    public TicketFlags flags;
}
