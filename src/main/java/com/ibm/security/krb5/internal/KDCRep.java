/*
 * Decodes a KDC reply into crealm, cname, ticket and the still encrypted enc-part. If a KRB-ERROR
 * arrives in its place, its error-code is thrown instead.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * KRB_AS_REP / KRB_TGS_REP (RFC 4120 5.4.2, [APPLICATION 11] / [APPLICATION 13]).
 * encKDCRepPart is filled in by the caller once encPart is decrypted.
 */
public class KDCRep {

    public Realm crealm;

    public Ticket ticket;

    public EncryptedData encPart;

    /**
     * Decodes an AS-REP or TGS-REP; a KRB-ERROR in their place is thrown
     * as a KdcErrException with its error-code.
     */
    public KDCRep(byte[] der) throws KrbException {
        // The low five bits of the first byte give the APPLICATION number: 0x6B gives 11, 0x6D
        // gives 13 and 0x7E gives 30 (KRB-ERROR). Empty input gives 0.
        int app = (der.length > 0) ? (der[0] & 0x1f) : 0;
        if (app == 30) {
            throw new KdcErrException(new KRBError(der).errorCode);
        }
        // Any number other than 11 is tried as a TGS-REP, so derDecode reports the wrong tag; the
        // padata at [2] is not read.
        app = (app == 11) ? 11 : 13;
        ASN1Encodable[] f = Ticket.derDecode(der, app, 7);
        Ticket.derCheck(Ticket.derReq(f, 0), Ticket.derReq(f, 1), app);
        crealm = Realm.parse(Ticket.derReq(f, 3));
        cname = PrincipalName.parse(Ticket.derReq(f, 4));
        cname.setRealm(crealm);
        ticket = Ticket.parse(Ticket.derReq(f, 5));
        encPart = EncryptedData.parse(Ticket.derReq(f, 6));
    }

    public EncKDCRepPart encKDCRepPart;

    public PrincipalName cname;
}
