/*
 * Converts a KRB_AP_REP between its encrypted part and DER bytes: decoding reads the three fields
 * of application tag 15 and hands pvno and msg-type to Ticket.derCheck with the expected 15, while
 * encoding writes pvno 5, msg-type 15 and enc-part.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

/**
 * KRB_AP_REP (RFC 4120 5.5.2, [APPLICATION 15]).
 */
public class APRep {

    public EncryptedData encPart;

    public APRep(EncryptedData encPart) {
        this.encPart = encPart;
    }

    public APRep(byte[] encoding) throws KrbException {
        ASN1Encodable[] f = Ticket.derDecode(encoding, 15, 3);
        Ticket.derCheck(Ticket.derReq(f, 0), Ticket.derReq(f, 1), 15);
        encPart = EncryptedData.parse(Ticket.derReq(f, 2));
    }

    public byte[] asn1Encode() throws KrbException {
        return Ticket.derBytes(Ticket.derApp(15, new ASN1Integer(5), new ASN1Integer(15), encPart.toASN1()));
    }
}
