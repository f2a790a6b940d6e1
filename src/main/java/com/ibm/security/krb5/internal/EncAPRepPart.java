/*
 * Converts the decrypted AP-REP body (client time, microseconds, optional subkey and sequence
 * number) to and from DER under application tag 27; unlike APRep and Authenticator it carries no
 * pvno, so ctime is field 0.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

/**
 * The decrypted part of an AP-REP (RFC 4120 5.5.2, EncAPRepPart, [APPLICATION 27]).
 */
public class EncAPRepPart {

    private KerberosTime ctime;
    private int cusec;
    private EncryptionKey subKey;
    private Integer seqNumber;

    public EncAPRepPart(KerberosTime ctime, int cusec, EncryptionKey subKey, Integer seqNumber) {
        this.ctime = ctime;
        this.cusec = cusec;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
    }

    public EncAPRepPart(byte[] encoding) throws KrbException {
        ASN1Encodable[] f = Ticket.derDecode(encoding, 27, 4);
        ctime = KerberosTime.parse(Ticket.derReq(f, 0));
        cusec = Ticket.derInt(Ticket.derReq(f, 1));
        // Absent optional fields stay null, and asn1Encode turns null back into an omitted field.
        subKey = (f[2] == null) ? null : EncryptionKey.parse(f[2]);
        seqNumber = Ticket.derInteger(f[3]);
    }

    public EncryptionKey getSubKey() {
        return subKey;
    }

    // int, not Integer: Krb5Context compares it with Authenticator.getMicroSeconds() by !=
    public int getMicroSeconds() {
        return cusec;
    }

    public Integer getSeqNumber() {
        return seqNumber;
    }

    public KerberosTime getTime() {
        return ctime;
    }

    public byte[] asn1Encode() throws KrbException {
        // The sequence number is written through Ticket.derUInt, the same as in Authenticator.
        return Ticket.derBytes(Ticket.derApp(27, ctime.toASN1(), new ASN1Integer(cusec),
            (subKey == null) ? null : subKey.toASN1(),
            (seqNumber == null) ? null : Ticket.derUInt(seqNumber.intValue())));
    }
}
