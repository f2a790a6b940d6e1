package com.ibm.security.krb5.internal.ccache;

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

public class Credentials2 {

    public Credentials2(PrincipalName a0, PrincipalName a1, EncryptionKey a2, KerberosTime a3, KerberosTime a4, KerberosTime a5, KerberosTime a6, boolean a7, TicketFlags a8, HostAddresses a9, AuthorizationData a10, Ticket a11, Ticket a12) {
    }
}
