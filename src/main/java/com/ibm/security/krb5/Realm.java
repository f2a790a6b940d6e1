/*
 * Wraps a non-empty realm name, compared case-sensitively by exact string, and converts it to and
 * from a DER GeneralString.
 */
package com.ibm.security.krb5;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERGeneralString;

/**
 * A Kerberos realm name (RFC 4120 5.2.2; DER: GeneralString).
 */
public class Realm {

    private final String name;

    /**
     * @throws IllegalArgumentException if the name is null or empty
     */
    public Realm(String name) {
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("Empty realm name");
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof Realm && name.equals(((Realm) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static Realm parse(ASN1Encodable der) throws KrbException {
        try {
            // Both a value that is not a GeneralString (from getInstance) and an empty string
            // (from the constructor) throw IllegalArgumentException, so both end up as
            // Asn1Exception(906).
            return new Realm(ASN1GeneralString.getInstance(der).getString());
        } catch (IllegalArgumentException e) {
            throw new Asn1Exception(906);
        }
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public ASN1Primitive toASN1() {
        return new DERGeneralString(name);
    }
}
