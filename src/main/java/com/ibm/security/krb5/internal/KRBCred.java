package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.*;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

/**
 * KRB_CRED (RFC 4120 5.8.1, [APPLICATION 22]): tickets and their encrypted EncKrbCredPart.
 */
public class KRBCred {

    public KRBCred(Ticket[] a0, EncryptedData a1) {
        tickets = a0;
        encPart = a1;
    }

    public KRBCred(byte[] a0) throws KrbException {
        ASN1Encodable[] f = Ticket.derDecode(a0, 22, 4);
        Ticket.derCheck(Ticket.derReq(f, 0), Ticket.derReq(f, 1), 22);
        tickets = Ticket.derTickets(Ticket.derReq(f, 2));
        encPart = EncryptedData.parse(Ticket.derReq(f, 3));
    }

    public EncryptedData encPart;

    public Ticket[] tickets;

    public byte[] asn1Encode() throws KrbException {
        return Ticket.derBytes(Ticket.derApp(22, new ASN1Integer(5), new ASN1Integer(22),
            Ticket.derTickets(tickets), encPart.toASN1()));
    }
}
