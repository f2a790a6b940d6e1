/*
 * Decodes the decrypted part of a KDC reply into public fields that callers read directly; it has
 * no encoder. The realm from field 9 is attached to the service name so sname carries its realm.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * The decrypted enc-part of a KDC reply (RFC 4120 5.4.2, EncKDCRepPart):
 * EncTGSRepPart [APPLICATION 26] or EncASRepPart [APPLICATION 25]; either
 * tag is taken for either reply, as RFC 4120 allows.
 */
public class EncKDCRepPart {

    public EncKDCRepPart(byte[] der) throws KrbException {
        // In a one-byte DER identifier the low five bits are the tag number, so 0x79 ([APPLICATION
        // 25]) selects 25; anything else, including an empty array, falls back to 26 and is left
        // to derDecode.
        int app = (der.length > 0 && (der[0] & 0x1f) == 25) ? 25 : 26;
        ASN1Encodable[] f = Ticket.derDecode(der, app, 13);
        key = EncryptionKey.parse(Ticket.derReq(f, 0));
        Ticket.derReq(f, 1);                            // last-req: not used
        nonce = Ticket.derInt(Ticket.derReq(f, 2));
        // Field 3 is skipped here, and of the 13 slots field 12 is never read either.
        flags = TicketFlags.parse(Ticket.derReq(f, 4));
        authtime = KerberosTime.parse(Ticket.derReq(f, 5));
        starttime = (f[6] == null) ? null : KerberosTime.parse(f[6]);
        endtime = KerberosTime.parse(Ticket.derReq(f, 7));
        renewTill = (f[8] == null) ? null : KerberosTime.parse(f[8]);
        srealm = Realm.parse(Ticket.derReq(f, 9));
        sname = PrincipalName.parse(Ticket.derReq(f, 10));
        sname.setRealm(srealm);
        caddr = (f[11] == null) ? null : HostAddresses.parse(f[11]);
    }

    public int nonce;

    public KerberosTime authtime;

    public EncryptionKey key;

    public HostAddresses caddr;

    public KerberosTime endtime;

    public KerberosTime renewTill;

    public KerberosTime starttime;

    public PrincipalName sname;

    public Realm srealm;

    public TicketFlags flags;
}
