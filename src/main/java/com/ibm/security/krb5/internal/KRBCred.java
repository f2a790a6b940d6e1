/*
 * Builds or decodes a KRB-CRED message made of tickets plus an enc-part. The enc-part's ciphertext
 * is kept as EncryptedData and is not opened here.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

/**
 * KRB_CRED (RFC 4120 5.8.1, [APPLICATION 22]): tickets and their encrypted EncKrbCredPart.
 */
public class KRBCred {

    public KRBCred(Ticket[] tickets, EncryptedData encPart) {
        this.tickets = tickets;
        this.encPart = encPart;
    }

    public KRBCred(byte[] encoding) throws KrbException {
        ASN1Encodable[] f = Ticket.derDecode(encoding, 22, 4);
        // pvno must be 5 and msg-type 22; otherwise a KrbApErrException is thrown.
        Ticket.derCheck(Ticket.derReq(f, 0), Ticket.derReq(f, 1), 22);
        tickets = Ticket.derTickets(Ticket.derReq(f, 2));
        encPart = EncryptedData.parse(Ticket.derReq(f, 3));
    }

    public EncryptedData encPart;

    public Ticket[] tickets;

    public byte[] asn1Encode() throws KrbException {
        // Writes pvno [0], msg-type [1], tickets [2] and enc-part [3], which are the tags the byte
        // constructor reads.
        return Ticket.derBytes(Ticket.derApp(22, new ASN1Integer(5), new ASN1Integer(22),
            Ticket.derTickets(tickets), encPart.toASN1()));
    }
}
