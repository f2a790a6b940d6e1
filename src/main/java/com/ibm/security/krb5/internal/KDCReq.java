/*
 * Encodes a TGS-REQ from an AP-REQ and a request body. The body is written with the same toASN1
 * that KDCReqBody.asn1Encode uses, so its bytes match what the authenticator checksum covers.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * KRB_TGS_REQ (RFC 4120 5.4.1, [APPLICATION 12]): the request body and a
 * PA-TGS-REQ (padata-type 1) holding the AP-REQ.
 */
public class KDCReq {

    private APReq tgsReq;
    private KDCReqBody body;

    public KDCReq(APReq tgsReq, KDCReqBody body) {
        this.tgsReq = tgsReq;
        this.body = body;
    }

    public KDCReqBody getRequestBody() {
        return body;
    }

    public byte[] asn1Encode() throws KrbException {
        // The leading null shifts derSeq's tags so that padata-type lands at [1] and padata-value
        // at [2]. The outer DERSequence is the SEQUENCE OF PA-DATA holding this one element.
        DERSequence padata = new DERSequence(Ticket.derSeq(null, new ASN1Integer(1),
            new DEROctetString(tgsReq.asn1Encode())));
        // The same shift gives pvno [1], msg-type [2], padata [3] and req-body [4].
        return Ticket.derBytes(Ticket.derApp(12, null, new ASN1Integer(5), new ASN1Integer(12),
            padata, body.toASN1()));
    }
}
