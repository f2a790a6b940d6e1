/*
 * Converts one authorization entry, an int type and raw bytes, to and from a two-field DER
 * SEQUENCE.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/**
 * One element of AuthorizationData (RFC 4120 5.2.6): ad-type and ad-data.
 */
public class AuthorizationDataEntry {

    private int adType;
    private byte[] adData;

    public AuthorizationDataEntry(int adType, byte[] adData) {
        this.adType = adType;
        // The constructor stores adData without copying it.
        this.adData = adData;
    }

    static AuthorizationDataEntry parse(ASN1Encodable der) throws Asn1Exception {
        ASN1Encodable[] f = Ticket.derFields(der, 2);
        ASN1Encodable data = Ticket.derReq(f, 1);
        // ad-data must decode as an OCTET STRING; any other type is a type mismatch rather than
        // being converted.
        if (!(data instanceof ASN1OctetString)) {
            throw new Asn1Exception(Ticket.ASN1_TYPE_MISMATCH);
        }
        return new AuthorizationDataEntry(Ticket.derInt(Ticket.derReq(f, 0)),
                                          ((ASN1OctetString) data).getOctets());
    }

    ASN1Primitive toASN1() {
        return Ticket.derSeq(new ASN1Integer(adType), new DEROctetString(adData));
    }
}
