package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * One credential as a credential cache stores it.
 */
public class Credentials2 {

    final PrincipalName client;
    final PrincipalName server;
    final EncryptionKey key;
    final KerberosTime authTime;
    final KerberosTime startTime;
    final KerberosTime endTime;
    final KerberosTime renewTill;
    final boolean isSkey;
    final TicketFlags flags;
    final HostAddresses caddr;
    final AuthorizationData authData;
    final Ticket ticket;
    final Ticket secondTicket;

    public Credentials2(PrincipalName a0, PrincipalName a1, EncryptionKey a2, KerberosTime a3, KerberosTime a4, KerberosTime a5, KerberosTime a6, boolean a7, TicketFlags a8, HostAddresses a9, AuthorizationData a10, Ticket a11, Ticket a12) {
        client = a0;
        server = a1;
        key = a2;
        authTime = a3;
        startTime = a4;
        endTime = a5;
        renewTill = a6;
        isSkey = a7;
        flags = a8;
        caddr = a9;
        authData = a10;
        ticket = a11;
        secondTicket = a12;
    }

    /** The Kerberos credentials of this entry; a time of 0 (not set in the cache) becomes null. */
    public Credentials toCredentials() throws KrbException {
        return new Credentials(ticket, client, server, key, flags, set(authTime),
            set(startTime), set(endTime), set(renewTill), caddr);
    }

    private static KerberosTime set(KerberosTime t) {
        return (t == null || t.isZero()) ? null : t;
    }
}
