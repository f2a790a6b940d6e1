/*
 * Holds the per-ticket credential details of a KRB-CRED encrypted part and converts them to and
 * from a DER SEQUENCE. parse and toASN1 use the same tag order, so an object survives a round trip
 * with its null optional fields intact. The only loss is that times drop their sub-second part.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * One KrbCredInfo of an EncKrbCredPart (RFC 4120 5.8.1); all but key are optional.
 */
public class KrbCredInfo {

    public KrbCredInfo(EncryptionKey key, Realm prealm, PrincipalName pname, TicketFlags flags, KerberosTime authtime, KerberosTime starttime, KerberosTime endtime, KerberosTime renewTill, Realm srealm, PrincipalName sname, HostAddresses caddr) {
        this.key = key;
        this.prealm = prealm;
        this.pname = pname;
        this.flags = flags;
        this.authtime = authtime;
        this.starttime = starttime;
        this.endtime = endtime;
        this.renewTill = renewTill;
        this.srealm = srealm;
        this.sname = sname;
        this.caddr = caddr;
    }

    static KrbCredInfo parse(ASN1Encodable der) throws KrbException {
        // Tags are key [0], prealm [1], pname [2], flags [3], authtime [4], starttime [5], endtime
        // [6], renew-till [7], srealm [8], sname [9] and caddr [10]. Only key is required; the
        // rest stay null when absent.
        ASN1Encodable[] f = Ticket.derFields(der, 11);
        return new KrbCredInfo(EncryptionKey.parse(Ticket.derReq(f, 0)),
            (f[1] == null) ? null : Realm.parse(f[1]),
            (f[2] == null) ? null : PrincipalName.parse(f[2]),
            (f[3] == null) ? null : TicketFlags.parse(f[3]),
            (f[4] == null) ? null : KerberosTime.parse(f[4]),
            (f[5] == null) ? null : KerberosTime.parse(f[5]),
            (f[6] == null) ? null : KerberosTime.parse(f[6]),
            (f[7] == null) ? null : KerberosTime.parse(f[7]),
            (f[8] == null) ? null : Realm.parse(f[8]),
            (f[9] == null) ? null : PrincipalName.parse(f[9]),
            (f[10] == null) ? null : HostAddresses.parse(f[10]));
    }

    ASN1Primitive toASN1() {
        // Argument position is the context tag, matching the slots that parse reads. key must be
        // non-null.
        return Ticket.derSeq(key.toASN1(),
            (prealm == null) ? null : prealm.toASN1(),
            (pname == null) ? null : pname.toASN1(),
            (flags == null) ? null : flags.toASN1(),
            (authtime == null) ? null : authtime.toASN1(),
            (starttime == null) ? null : starttime.toASN1(),
            (endtime == null) ? null : endtime.toASN1(),
            (renewTill == null) ? null : renewTill.toASN1(),
            (srealm == null) ? null : srealm.toASN1(),
            (sname == null) ? null : sname.toASN1(),
            (caddr == null) ? null : caddr.toASN1());
    }

    /**
     * The public fields hold the references passed to the constructor, with no copies made, and
     * callers read or change them directly.
     */
    public EncryptionKey key;

    public HostAddresses caddr;

    public KerberosTime authtime;

    public KerberosTime endtime;

    public KerberosTime renewTill;

    public KerberosTime starttime;

    public PrincipalName pname;

    public PrincipalName sname;

    public Realm prealm;

    public Realm srealm;

    public TicketFlags flags;
}
