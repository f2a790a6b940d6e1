package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.EncryptionType;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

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
     * Computes the checksum of the data through the checksum type's class:
     * keyed types with the key and key usage (RFC 3961), others unkeyed.
     */
    public Checksum(int type, byte[] data, EncryptionKey key, int usage) throws KrbException {
        EncryptionType t = EncryptionType.getInstance(type);
        this.type = type;
        this.bytes = t.isKeyed()
            ? t.encrypt(data, data.length, key.getBytes(), usage)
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
            ASN1Sequence s = ASN1Sequence.getInstance(der);
            int type = ASN1Integer.getInstance(field(s, 0)).intValueExact();
            return new Checksum(ASN1OctetString.getInstance(field(s, 1)).getOctets(), type);
        } catch (RuntimeException e) {
            throw new Asn1Exception(906);
        }
    }

    private static ASN1Encodable field(ASN1Sequence s, int tag) {
        return ASN1TaggedObject.getInstance(s.getObjectAt(tag), BERTags.CONTEXT_SPECIFIC, tag).getExplicitBaseObject();
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public ASN1Primitive toASN1() {
        return new DERSequence(new ASN1Encodable[] {
            new DERTaggedObject(true, 0, new ASN1Integer(type)),
            new DERTaggedObject(true, 1, new DEROctetString(bytes)) });
    }
}
