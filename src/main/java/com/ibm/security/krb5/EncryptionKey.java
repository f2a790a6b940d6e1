/*
 * Holds a key's type, bytes and optional version, and converts to and from DER through the Ticket
 * helpers. The bytes are copied on the way in and on every getBytes, so destroy zeroes only the
 * held array, not copies already returned.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/**
 * A Kerberos key (RFC 4120 5.2.9): key type (= encryption type), key bytes and,
 * when known, the key version number.
 */
public class EncryptionKey {

    private final int keyType;

    private final byte[] keyValue;

    private final Integer kvno;

    /**
     * A null key (an empty keyblock, as in ccache configuration entries) is empty.
     */
    public EncryptionKey(byte[] key, int keyType, Integer kvno) {
        // A null key becomes an empty array, so getBytes, destroy and toASN1 always have an array
        // to work on.
        this.keyValue = (key == null) ? new byte[0] : key.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    public EncryptionKey(int keyType, byte[] key) {
        this(key, keyType, null);
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    public byte[] getBytes() {
        return keyValue.clone();
    }

    public int getEType() {
        return keyType;
    }

    /**
     * Zeroes the key bytes.
     */
    public void destroy() {
        Arrays.fill(keyValue, (byte) 0);
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static EncryptionKey parse(ASN1Encodable der) throws KrbException {
        try {
            ASN1Encodable[] f = Ticket.derFields(der, 2);
            int type = ASN1Integer.getInstance(Ticket.derReq(f, 0)).intValueExact();
            // The key version is not part of this DER value, so a parsed key has a null kvno and
            // toASN1 writes none.
            return new EncryptionKey(type, ASN1OctetString.getInstance(Ticket.derReq(f, 1)).getOctets());
        } catch (RuntimeException e) {
            throw new Asn1Exception(906);
        }
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public ASN1Primitive toASN1() {
        return Ticket.derSeq(new ASN1Integer(keyType), new DEROctetString(keyValue));
    }
}
