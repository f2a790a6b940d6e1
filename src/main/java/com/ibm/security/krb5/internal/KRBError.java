/*
 * Represents a KRB-ERROR, either built from values for sending or decoded from DER bytes.
 * asn1Encode writes the same field layout that the byte constructor reads. Optional fields are
 * null when absent and are left out when encoding. errorCode, realm, sname and eText are public
 * for callers such as KDCRep, which only needs the code.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DEROctetString;

/**
 * KRB_ERROR (RFC 4120 5.9.1, [APPLICATION 30]).
 */
public class KRBError {

    private KerberosTime ctime;
    private Integer cusec;
    private KerberosTime stime;
    private Integer susec;
    private Realm crealm;
    private PrincipalName cname;
    private byte[] eData;

    /**
     * Arguments in the order of the message fields: (unused), ctime, cusec,
     * stime, susec, error-code, crealm, cname, realm, sname, e-text, e-data;
     * ctime/stime are KerberosTime, cusec Integer, crealm Realm,
     * cname PrincipalName, e-data byte[]; null leaves an optional field out.
     */
    public KRBError(Object unused, Object ctime, Object cusec, KerberosTime stime, Integer susec, int errorCode, Object crealm, Object cname, Realm realm, PrincipalName sname, String eText, Object eData) {
        // The casts fail with ClassCastException at construction when an Object argument has
        // another type; a null passes through.
        this.ctime = (KerberosTime) ctime;
        this.cusec = (Integer) cusec;
        this.stime = stime;
        this.susec = susec;
        this.errorCode = errorCode;
        this.crealm = (Realm) crealm;
        this.cname = (PrincipalName) cname;
        this.realm = realm;
        this.sname = sname;
        this.eText = eText;
        this.eData = (byte[]) eData;
    }

    public KRBError(byte[] encoding) throws KrbException {
        // Fields by tag: pvno [0], msg-type [1], ctime [2], cusec [3], stime [4], susec [5],
        // error-code [6], crealm [7], cname [8], realm [9], sname [10], e-text [11] and e-data
        // [12].
        ASN1Encodable[] f = Ticket.derDecode(encoding, 30, 13);
        Ticket.derCheck(Ticket.derReq(f, 0), Ticket.derReq(f, 1), 30);
        ctime = (f[2] == null) ? null : KerberosTime.parse(f[2]);
        cusec = Ticket.derInteger(f[3]);
        stime = KerberosTime.parse(Ticket.derReq(f, 4));
        // stime, susec, error-code, realm and sname are required, and derReq throws a
        // missing-field Asn1Exception when one is absent.
        susec = Integer.valueOf(Ticket.derInt(Ticket.derReq(f, 5)));
        errorCode = Ticket.derInt(Ticket.derReq(f, 6));
        crealm = (f[7] == null) ? null : Realm.parse(f[7]);
        cname = (f[8] == null) ? null : PrincipalName.parse(f[8]);
        realm = Realm.parse(Ticket.derReq(f, 9));
        sname = PrincipalName.parse(Ticket.derReq(f, 10));
        eText = (f[11] == null) ? null : Ticket.derString(f[11]);
        if (f[12] != null) {
            // e-data must be an OCTET STRING. Any other type is a type-mismatch error rather than
            // being skipped.
            if (!(f[12] instanceof ASN1OctetString)) {
                throw new Asn1Exception(Ticket.ASN1_TYPE_MISMATCH);
            }
            eData = ((ASN1OctetString) f[12]).getOctets();
        }
    }

    public PrincipalName sname;

    public Realm realm;

    public String eText;

    public int errorCode;

    public byte[] asn1Encode() throws KrbException {
        // stime, susec, realm and sname must be set, because they are written unconditionally. The
        // optional fields are written only when non-null.
        return Ticket.derBytes(Ticket.derApp(30, new ASN1Integer(5), new ASN1Integer(30),
            (ctime == null) ? null : ctime.toASN1(),
            (cusec == null) ? null : new ASN1Integer(cusec.intValue()),
            stime.toASN1(), new ASN1Integer(susec.intValue()), new ASN1Integer(errorCode),
            (crealm == null) ? null : crealm.toASN1(),
            (cname == null) ? null : cname.toASN1(),
            realm.toASN1(), sname.toASN1(),
            (eText == null) ? null : new DERGeneralString(eText),
            (eData == null) ? null : new DEROctetString(eData)));
    }
}
