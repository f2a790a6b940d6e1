/*
 * Stores a Kerberos flags bit string as a boolean array in which index n is RFC bit n, always at
 * least 32 entries after construction or decoding. parse turns a DER BIT STRING into such an
 * array, get and set read and widen it, and toASN1 packs it back into octets with the same bit
 * positions, so a decoded value re-encodes to the same bits.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

/**
 * Ticket flags, and the KerberosFlags bit string (RFC 4120 5.2.8) shared with
 * KDCOptions and APOptions: bit n as RFC 4120 numbers it (0 = the most
 * significant bit of the first octet), at least 32 bits.
 */
public class TicketFlags {

    /**
     * Index n is RFC bit n; the constructor and parseBits keep at least 32 entries, and set may
     * grow the array further.
     */
    protected boolean[] bits;

    public TicketFlags(boolean[] flags) {
        // Copying keeps later changes to the caller's array from reaching this object; a 3-element
        // input yields 32 entries, the last 29 false.
        bits = Arrays.copyOf(flags, Math.max(32, flags.length));
    }

    public boolean get(int bit) {
        // Bits past the end of the array read as false instead of throwing.
        return bit < bits.length && bits[bit];
    }

    public void set(int bit, boolean value) {
        // Setting bit 40 on a 32-entry array grows it to 41 entries, so toASN1 then writes 6
        // octets with 7 pad bits.
        if (bit >= bits.length)
            bits = Arrays.copyOf(bits, bit + 1);
        bits[bit] = value;
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static TicketFlags parse(ASN1Encodable der) throws KrbException {
        return new TicketFlags(parseBits(der));
    }

    protected static boolean[] parseBits(ASN1Encodable der) throws KrbException {
        try {
            ASN1BitString bs = ASN1BitString.getInstance(der);
            byte[] b = bs.getBytes();
            // The count leaves out the pad bits, so 4 octets with 0 pad bits give 32 flags; bit i
            // is mask 0x80 >>> (i % 8) of octet i / 8, which puts bit 0 at the top of octet 0.
            boolean[] flags = new boolean[b.length * 8 - bs.getPadBits()];
            for (int i = 0; i < flags.length; i++)
                flags[i] = (b[i / 8] & (0x80 >>> (i % 8))) != 0;
            return Arrays.copyOf(flags, Math.max(32, flags.length));
        } catch (RuntimeException e) {
            // Any runtime failure while reading the value, such as a value that is not a BIT
            // STRING, is reported as this ASN.1 error.
            throw new Asn1Exception(Ticket.ASN1_BAD_ID);
        }
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public ASN1Primitive toASN1() {
        byte[] b = new byte[(bits.length + 7) / 8];
        for (int i = 0; i < bits.length; i++)
            if (bits[i])
                b[i / 8] |= 0x80 >>> (i % 8);
        // The pad count is the number of unused low bits in the last octet: 32 flags fill 4 octets
        // exactly and give 0.
        return new DERBitString(b, b.length * 8 - bits.length);
    }
}
