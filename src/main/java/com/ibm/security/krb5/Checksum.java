/*
 * Holds a checksum type and value, built either from given bytes or by computing over data through
 * EncryptionType, and converts to and from DER through the Ticket helpers. Both the stored array
 * and every getBytes result are copies, so callers cannot alter the value held.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/**
 * A Kerberos checksum (RFC 4120 5.2.9): checksum type and value.
 */
public class Checksum {

    private final int type;

    private final byte[] bytes;

    /**
     * A given checksum value of the given type.
     */
    public Checksum(byte[] checksum, int type) throws KrbException {
        this.bytes = checksum.clone();
        this.type = type;
    }

    /**
     * Computes the checksum of the data through the method the checksum type's
     * class implements: 12 and -138 with the key usage (RFC 3961), other keyed
     * types with the key alone, the rest unkeyed.
     */
    public Checksum(int type, byte[] data, EncryptionKey key, int usage) throws KrbException {
        EncryptionType t = EncryptionType.getInstance(type);
        this.type = type;
        // key.getBytes() runs only on the two keyed branches, so an unkeyed type accepts a null
        // key while the keyed branches dereference it. The whole data array is always checksummed,
        // as data.length is passed as the length.
        this.bytes = type == 12 || type == -138
            ? t.calculateKeyedChecksum(data, data.length, key.getBytes(), usage)
            : t.isKeyed()
            ? t.calculateKeyedChecksum(data, data.length, key.getBytes())
            : t.calculateChecksum(data, data.length);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public int getType() {
        return type;
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static Checksum parse(ASN1Encodable der) throws KrbException {
        try {
            ASN1Encodable[] f = Ticket.derFields(der, 2);
            // intValueExact throws on a type beyond the int range. That failure, like any
            // malformed structure, ends in the catch below as an Asn1Exception.
            int type = ASN1Integer.getInstance(Ticket.derReq(f, 0)).intValueExact();
            return new Checksum(ASN1OctetString.getInstance(Ticket.derReq(f, 1)).getOctets(), type);
        } catch (RuntimeException e) {
            throw new Asn1Exception(906);
        }
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public ASN1Primitive toASN1() {
        return Ticket.derSeq(new ASN1Integer(type), new DEROctetString(bytes));
    }
}
