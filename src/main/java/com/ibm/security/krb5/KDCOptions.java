/*
 * Holds KDC options as a 32-entry boolean bit array inherited from TicketFlags; the no-argument
 * constructor starts with every option off, and parse replaces that array with the bits parseBits
 * decodes from DER.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.TicketFlags;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * KDC options (RFC 4120 5.4.1), e.g. 1 forwardable, 2 forwarded, 8 renewable,
 * 27 renewable-ok; the bit string of TicketFlags.
 */
public class KDCOptions extends TicketFlags {

    public KDCOptions() {
        super(new boolean[32]);
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static KDCOptions parse(ASN1Encodable der) throws KrbException {
        KDCOptions o = new KDCOptions();
        o.bits = parseBits(der);
        return o;
    }
}
