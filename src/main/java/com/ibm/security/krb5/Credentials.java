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

public class Credentials {

    public Credentials(String a0, EncryptionKey[] a1) throws KrbException {
    }

    public Credentials(Ticket a0, PrincipalName a1, PrincipalName a2, EncryptionKey a3, TicketFlags a4, KerberosTime a5, KerberosTime a6, KerberosTime a7, KerberosTime a8, HostAddresses a9) {
    }

    public Credentials(byte[] a0, String a1, String a2, byte[] a3, int a4, boolean[] a5, Date a6, Date a7, Date a8, Date a9, InetAddress[] a10) throws KrbException {
    }

    public Date getAuthTime() {
        throw new UnsupportedOperationException();
    }

    public Date getEndTime() {
        throw new UnsupportedOperationException();
    }

    public Date getRenewTill() {
        throw new UnsupportedOperationException();
    }

    public Date getStartTime() {
        throw new UnsupportedOperationException();
    }

    public EncryptionKey getServiceKey(int a0) {
        throw new UnsupportedOperationException();
    }

    public EncryptionKey getSessionKey() {
        throw new UnsupportedOperationException();
    }

    public EncryptionKey[] getServiceKeys() {
        throw new UnsupportedOperationException();
    }

    public HostAddress[] getClientAddresses() {
        throw new UnsupportedOperationException();
    }

    public PrincipalName getClient() {
        throw new UnsupportedOperationException();
    }

    public PrincipalName getServer() {
        throw new UnsupportedOperationException();
    }

    public Ticket getTicket() {
        throw new UnsupportedOperationException();
    }

    public TicketFlags getTicketFlags() {
        throw new UnsupportedOperationException();
    }

    public boolean checkDelegate() {
        throw new UnsupportedOperationException();
    }

    public static Credentials acquireCreds(String a0, Object a1) throws KrbException {
        throw new UnsupportedOperationException();
    }

    public static Credentials acquireDefaultCreds() throws KrbException {
        throw new UnsupportedOperationException();
    }

    public static Credentials acquireServiceCreds(ServiceName a0, Credentials a1, KDCOptions a2, HostAddresses a3) throws KrbException {
        throw new UnsupportedOperationException();
    }

    public static Credentials acquireServiceCreds(String a0, Credentials a1) throws KrbException {
        throw new UnsupportedOperationException();
    }

    public static Credentials getServiceCreds(String a0, File a1) throws KrbException {
        throw new UnsupportedOperationException();
    }

    public void setServiceKeys(EncryptionKey[] a0) {
        throw new UnsupportedOperationException();
    }
}
