/*
 * Holds every field of one cached credential as package-visible finals and converts them into a
 * Credentials object. toCredentials passes the ticket, names, key, flags and addresses straight
 * through and maps unset times to null through nullIfZero. isSkey, authData and secondTicket are
 * kept here but are not passed on to Credentials.
 */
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

    public Credentials2(PrincipalName client, PrincipalName server, EncryptionKey key, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill, boolean isSkey, TicketFlags flags, HostAddresses caddr, AuthorizationData authData, Ticket ticket, Ticket secondTicket) {
        this.client = client;
        this.server = server;
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.isSkey = isSkey;
        this.flags = flags;
        this.caddr = caddr;
        this.authData = authData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }

    /** The Kerberos credentials of this entry; a time of 0 (not set in the cache) becomes null. */
    public Credentials toCredentials() throws KrbException {
        // The argument order follows the Credentials constructor: ticket first, then client,
        // server, key, flags, the four times and the addresses.
        return new Credentials(ticket, client, server, key, flags, nullIfZero(authTime),
            nullIfZero(startTime), nullIfZero(endTime), nullIfZero(renewTill), caddr);
    }

    private static KerberosTime nullIfZero(KerberosTime time) {
        // A null time stays null, so a missing time and a zero time look the same to the caller.
        return (time == null || time.isZero()) ? null : time;
    }
}
