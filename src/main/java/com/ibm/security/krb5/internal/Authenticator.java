/*
 * Carries the client fields of an AP-REQ authenticator and converts them to and from DER under
 * application tag 2. The byte constructor reads nine fields by number and the encoder writes them
 * in the same order, putting null for each absent optional field (checksum, subkey, sequence
 * number, authorization data) so field numbers stay aligned.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

/**
 * The Authenticator of an AP-REQ (RFC 4120 5.5.1, [APPLICATION 2]).
 */
public class Authenticator {

    private Realm crealm;
    private PrincipalName cname;
    private Checksum cksum;
    private int cusec;
    private KerberosTime ctime;
    private EncryptionKey subKey;
    private Integer seqNumber;
    private AuthorizationData authorizationData;

    /**
     * The last argument is the authorization-data (an AuthorizationData) or null.
     */
    public Authenticator(Realm crealm, PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime, EncryptionKey subKey, Integer seqNumber, Object authorizationData) {
        this.crealm = crealm;
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        // The cast fails with ClassCastException if anything other than an AuthorizationData or
        // null is passed.
        this.authorizationData = (AuthorizationData) authorizationData;
    }

    public Authenticator(byte[] encoding) throws KrbException {
        ASN1Encodable[] f = Ticket.derDecode(encoding, 2, 9);
        // Only authenticator-vno is checked here; unlike APReq there is no msg-type field to
        // compare.
        if (Ticket.derInt(Ticket.derReq(f, 0)) != 5) {
            throw new KrbApErrException(Ticket.KRB_AP_ERR_BADVERSION);
        }
        crealm = Realm.parse(Ticket.derReq(f, 1));
        cname = PrincipalName.parse(Ticket.derReq(f, 2));
        // Optional fields are tested by their slot in f being null, while required ones are
        // fetched with Ticket.derReq.
        cksum = (f[3] == null) ? null : Checksum.parse(f[3]);
        cusec = Ticket.derInt(Ticket.derReq(f, 4));
        ctime = KerberosTime.parse(Ticket.derReq(f, 5));
        subKey = (f[6] == null) ? null : EncryptionKey.parse(f[6]);
        // The sequence number is read with derInteger but written with derUInt, the only field of
        // this encoding written that way.
        seqNumber = Ticket.derInteger(f[7]);
        authorizationData = (f[8] == null) ? null : AuthorizationData.parse(f[8]);
    }

    public Checksum getChecksum() {
        return cksum;
    }

    public EncryptionKey getSubKey() {
        return subKey;
    }

    // int, not Integer: Krb5Context compares it with EncAPRepPart.getMicroSeconds() by !=
    public int getMicroSeconds() {
        return cusec;
    }

    public Integer getSeqNumber() {
        return seqNumber;
    }

    public KerberosTime getTime() {
        return ctime;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public Realm getRealm() {
        return crealm;
    }

    public byte[] asn1Encode() throws KrbException {
        // pvno is always written as 5, the value the decoding constructor demands.
        return Ticket.derBytes(Ticket.derApp(2, new ASN1Integer(5), crealm.toASN1(), cname.toASN1(),
            (cksum == null) ? null : cksum.toASN1(), new ASN1Integer(cusec), ctime.toASN1(),
            (subKey == null) ? null : subKey.toASN1(),
            (seqNumber == null) ? null : Ticket.derUInt(seqNumber.intValue()),
            (authorizationData == null) ? null : authorizationData.toASN1()));
    }
}
