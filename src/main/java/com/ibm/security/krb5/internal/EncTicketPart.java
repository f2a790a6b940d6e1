/*
 * Decodes the plaintext of a ticket's enc-part, given as DER bytes with its [APPLICATION 3] tag,
 * into the session key, client identity, flags and times. All decoding happens once in the
 * constructor through the DER helpers of Ticket, so an instance is either fully built or the
 * constructor has thrown. The getters then only hand back the parsed objects.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * The decrypted part of a ticket (RFC 4120 5.3, EncTicketPart, [APPLICATION 3]).
 */
public class EncTicketPart {

    private TicketFlags flags;
    private EncryptionKey key;
    private Realm crealm;
    private PrincipalName cname;
    private KerberosTime authtime;
    private KerberosTime starttime;
    private KerberosTime endtime;
    private KerberosTime renewTill;
    private HostAddresses caddr;
    private AuthorizationData authorizationData;

    public EncTicketPart(byte[] encoding) throws KrbException {
        // Fields are indexed by their context tag, so f has slots [0] to [10]. An optional field
        // missing from the encoding is null here, which the ternaries below turn into a null
        // member.
        ASN1Encodable[] f = Ticket.derDecode(encoding, 3, 11);
        flags = TicketFlags.parse(Ticket.derReq(f, 0));
        key = EncryptionKey.parse(Ticket.derReq(f, 1));
        crealm = Realm.parse(Ticket.derReq(f, 2));
        cname = PrincipalName.parse(Ticket.derReq(f, 3));
        // The transited encoding is only checked to be a SEQUENCE of context fields [0] and [1]. A
        // malformed one still fails the whole decode even though its value is dropped.
        Ticket.derFields(Ticket.derReq(f, 4), 2);       // transited: not used
        authtime = KerberosTime.parse(Ticket.derReq(f, 5));
        starttime = (f[6] == null) ? null : KerberosTime.parse(f[6]);
        endtime = KerberosTime.parse(Ticket.derReq(f, 7));
        renewTill = (f[8] == null) ? null : KerberosTime.parse(f[8]);
        caddr = (f[9] == null) ? null : HostAddresses.parse(f[9]);
        authorizationData = (f[10] == null) ? null : AuthorizationData.parse(f[10]);
    }

    public EncryptionKey getEncryptionKey() {
        return key;
    }

    public HostAddresses getClientAddresses() {
        return caddr;
    }

    public KerberosTime getAuthTime() {
        return authtime;
    }

    public KerberosTime getEndTime() {
        return endtime;
    }

    public KerberosTime getStartTime() {
        return starttime;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public Realm getClientRealm() {
        return crealm;
    }

    public TicketFlags getTicketFlags() {
        return flags;
    }
}
