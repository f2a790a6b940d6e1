/*
 * Converts a KRB_AP_REQ between its options, ticket and encrypted authenticator and DER bytes
 * under application tag 14. Decoding takes five fields, lets Ticket.derCheck vet pvno and
 * msg-type, then parses the rest with APOptions, Ticket and EncryptedData; asn1Encode writes them
 * back in the same field order with pvno 5 and msg-type 14.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

/**
 * KRB_AP_REQ (RFC 4120 5.5.1, [APPLICATION 14]).
 */
public class APReq {

    private APOptions apOptions;
    private Ticket ticket;
    private EncryptedData authenticator;

    public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
        this.apOptions = apOptions;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] encoding) throws KrbException {
        ASN1Encodable[] f = Ticket.derDecode(encoding, 14, 5);
        Ticket.derCheck(Ticket.derReq(f, 0), Ticket.derReq(f, 1), 14);
        apOptions = APOptions.parse(Ticket.derReq(f, 2));
        ticket = Ticket.parse(Ticket.derReq(f, 3));
        authenticator = EncryptedData.parse(Ticket.derReq(f, 4));
    }

    /**
     * Getters return the held objects themselves, so changes to them show up in a later
     * asn1Encode.
     */
    public APOptions getOptions() {
        return apOptions;
    }

    public EncryptedData getEncryptedAuthenticator() {
        return authenticator;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public byte[] asn1Encode() throws KrbException {
        return Ticket.derBytes(Ticket.derApp(14, new ASN1Integer(5), new ASN1Integer(14),
            apOptions.toASN1(), ticket.toASN1(), authenticator.toASN1()));
    }
}
