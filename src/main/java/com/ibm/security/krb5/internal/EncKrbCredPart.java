/*
 * Converts the decrypted body of a KRB-CRED to and from DER under application tag 29: a required
 * SEQUENCE of KrbCredInfo, then optional nonce, timestamp, usec, sender address and recipient
 * address, each written as null when absent. Only ticketInfo is public; the rest is set by the
 * constructors.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * The decrypted part of a KRB-CRED (RFC 4120 5.8.1, EncKrbCredPart, [APPLICATION 29]).
 */
public class EncKrbCredPart {

    private Integer nonce;
    private KerberosTime timestamp;
    private Integer usec;
    private HostAddress sAddress;
    private HostAddresses rAddress;

    /**
     * (ticket-info, timestamp, usec, nonce, s-address, r-address); r-address
     * goes out as the first address of the list.
     */
    public EncKrbCredPart(KrbCredInfo[] ticketInfo, KerberosTime timestamp, Integer usec, Integer nonce, HostAddress sAddress, HostAddresses rAddress) {
        // The constructor takes timestamp before nonce, while in the DER field order nonce comes
        // first.
        this.ticketInfo = ticketInfo;
        this.timestamp = timestamp;
        this.usec = usec;
        this.nonce = nonce;
        this.sAddress = sAddress;
        this.rAddress = rAddress;
    }

    public EncKrbCredPart(byte[] encoding) throws KrbException {
        ASN1Encodable[] f = Ticket.derDecode(encoding, 29, 6);
        ASN1Encodable infos = Ticket.derReq(f, 0);
        // ticket-info must be a SEQUENCE; each element is parsed by KrbCredInfo.parse in order,
        // and an empty one gives an empty array.
        if (!(infos instanceof ASN1Sequence)) {
            throw new Asn1Exception(Ticket.ASN1_TYPE_MISMATCH);
        }
        ticketInfo = new KrbCredInfo[((ASN1Sequence) infos).size()];
        for (int i = 0; i < ticketInfo.length; i++) {
            ticketInfo[i] = KrbCredInfo.parse(((ASN1Sequence) infos).getObjectAt(i));
        }
        nonce = Ticket.derInteger(f[1]);
        timestamp = (f[2] == null) ? null : KerberosTime.parse(f[2]);
        usec = Ticket.derInteger(f[3]);
        sAddress = (f[4] == null) ? null : HostAddress.parse(f[4]);
        // The single r-address is wrapped in a one-element HostAddresses to fit the field type.
        rAddress = (f[5] == null) ? null : new HostAddresses(new HostAddress[] {HostAddress.parse(f[5])});
    }

    public KrbCredInfo[] ticketInfo;

    public byte[] asn1Encode() throws KrbException {
        ASN1EncodableVector infos = new ASN1EncodableVector();
        for (int i = 0; i < ticketInfo.length; i++) {
            infos.add(ticketInfo[i].toASN1());
        }
        // The result of rAddress.toASN1 is cast to a SEQUENCE; only its first element is sent and
        // an empty list omits the field, so a list of two addresses loses the second.
        ASN1Sequence r = (rAddress == null) ? null : (ASN1Sequence) rAddress.toASN1();
        // nonce is written with derUInt while usec is a plain ASN1Integer.
        return Ticket.derBytes(Ticket.derApp(29, new DERSequence(infos),
            (nonce == null) ? null : Ticket.derUInt(nonce.intValue()),
            (timestamp == null) ? null : timestamp.toASN1(),
            (usec == null) ? null : new ASN1Integer(usec.intValue()),
            // a HostAddress() whose local address is unknown has none to send
            (sAddress == null || sAddress.address == null) ? null : sAddress.toASN1(),
            (r == null || r.size() == 0) ? null : r.getObjectAt(0)));
    }
}
