/*
 * Holds AP options in the bit array of TicketFlags; a new instance has 32 cleared bits, and parse
 * swaps in the array that parseBits decodes from DER.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * AP options (RFC 4120 5.5.1): 1 use-session-key, 2 mutual-required; the bit
 * string of TicketFlags.
 */
public class APOptions extends TicketFlags {

    public APOptions() {
        super(new boolean[32]);
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static APOptions parse(ASN1Encodable der) throws KrbException {
        APOptions o = new APOptions();
        o.bits = parseBits(der);
        return o;
    }
}
