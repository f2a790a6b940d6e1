/*
 * Holds the fields of a KDC request body and encodes them as one DER SEQUENCE. KDCReq embeds
 * toASN1 directly, while asn1Encode gives the same value as standalone bytes. Because DER is
 * deterministic, encoding the same object twice gives identical bytes, which keeps a checksum over
 * asn1Encode valid for the body that is sent. The getters return the stored objects unchanged.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * KDC-REQ-BODY (RFC 4120 5.4.1). Its DER (asn1Encode) is what the
 * PA-TGS-REQ authenticator checksum covers.
 */
public class KDCReqBody {

    private KDCOptions kdcOptions;
    private PrincipalName cname;
    private Realm realm;
    private PrincipalName sname;
    private KerberosTime from;
    private KerberosTime till;
    private KerberosTime rtime;
    private int nonce;
    private int[] eType;
    private HostAddresses addresses;
    private EncryptedData encAuthorizationData;
    private Ticket[] additionalTickets;

    /**
     * Fields in message order; null leaves an optional one out (cname is
     * sent when given; RFC 4120 uses it in the AS-REQ only).
     */
    public KDCReqBody(KDCOptions options, PrincipalName cname, Realm realm, PrincipalName sname,
                      KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eType,
                      HostAddresses addresses, EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.kdcOptions = options;
        this.cname = cname;
        this.realm = realm;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        this.eType = eType;
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    /**
     * kdcOptions, realm, till and eType must be non-null for encoding. An empty eType array gives
     * an empty SEQUENCE.
     */
    ASN1Primitive toASN1() {
        ASN1EncodableVector etypes = new ASN1EncodableVector();
        for (int i = 0; i < eType.length; i++) {
            etypes.add(new ASN1Integer(eType[i]));
        }
        // Argument position is the context tag: kdc-options [0], cname [1], realm [2], sname [3],
        // from [4], till [5], rtime [6], nonce [7], etype [8], addresses [9],
        // enc-authorization-data [10] and additional-tickets [11]. A null leaves that tag out.
        // derUInt sends the nonce unsigned, so a nonce of -1 goes out as 4294967295.
        return Ticket.derSeq(kdcOptions.toASN1(),
            (cname == null) ? null : cname.toASN1(),
            realm.toASN1(),
            (sname == null) ? null : sname.toASN1(),
            (from == null) ? null : from.toASN1(),
            till.toASN1(),
            (rtime == null) ? null : rtime.toASN1(),
            Ticket.derUInt(nonce),
            new DERSequence(etypes),
            (addresses == null) ? null : addresses.toASN1(),
            (encAuthorizationData == null) ? null : encAuthorizationData.toASN1(),
            (additionalTickets == null) ? null : Ticket.derTickets(additionalTickets));
    }

    public byte[] asn1Encode() throws KrbException {
        return Ticket.derBytes(toASN1());
    }

    public HostAddresses getAddresses() {
        return addresses;
    }

    public KDCOptions getOptions() {
        return kdcOptions;
    }

    public KerberosTime getEndTime() {
        return till;
    }

    public KerberosTime getRenewableTillTime() {
        return rtime;
    }

    public KerberosTime getStartTime() {
        return from;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public PrincipalName getServer() {
        return sname;
    }

    public Realm getRealm() {
        return realm;
    }
}
