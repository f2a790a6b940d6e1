/*
 * Holds a fixed array of HostAddress values and writes it back as a DER sequence. The array is
 * built from a given array, from DNS lookups for a principal's host, or from DER. Equality and
 * hashing ignore order, so two lists holding the same addresses in different orders are equal and
 * hash alike.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * A list of host addresses (RFC 4120 5.2.5; DER: SEQUENCE OF HostAddress).
 */
public class HostAddresses {

    private final HostAddress[] addresses;

    public HostAddresses(HostAddress[] addresses) {
        // Only the array is copied; the HostAddress objects are shared with the caller.
        this.addresses = addresses.clone();
    }

    /**
     * The addresses of the principal's host: the instance of a service name
     * ("service/host"), else the local host.
     */
    public HostAddresses(PrincipalName principal) throws KrbException {
        String[] names = principal.getNameStrings();
        InetAddress[] inet;
        try {
            // The second name component is taken as the host, so for HTTP/host the addresses of
            // host are used and any later components are ignored. A one-part name falls back to
            // every address of the local host's name.
            inet = names.length > 1 ? InetAddress.getAllByName(names[1])
                : InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            // A failed lookup becomes a KrbException carrying the lookup's message.
            throw new KrbException(60, e.getMessage(), null);
        }
        addresses = new HostAddress[inet.length];
        for (int i = 0; i < inet.length; i++)
            addresses[i] = new HostAddress(inet[i]);
    }

    public boolean inList(HostAddress addr) {
        return Arrays.asList(addresses).contains(addr);
    }

    /**
     * The same addresses, in any order.
     */
    public boolean equals(Object o) {
        if (!(o instanceof HostAddresses))
            return false;
        HostAddresses other = (HostAddresses) o;
        return Arrays.asList(addresses).containsAll(Arrays.asList(other.addresses))
            && Arrays.asList(other.addresses).containsAll(Arrays.asList(addresses));
    }

    public int hashCode() {
        // The sum of the element hashes does not depend on their order.
        int h = 0;
        for (int i = 0; i < addresses.length; i++)
            h += addresses[i].hashCode();
        return h;
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static HostAddresses parse(ASN1Encodable der) throws KrbException {
        ASN1Sequence s;
        try {
            // Only a non-sequence input is turned into an Asn1Exception here; errors in the
            // elements come from HostAddress.parse.
            s = ASN1Sequence.getInstance(der);
        } catch (RuntimeException e) {
            throw new Asn1Exception(906);
        }
        HostAddress[] a = new HostAddress[s.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = HostAddress.parse(s.getObjectAt(i));
        return new HostAddresses(a);
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public ASN1Primitive toASN1() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < addresses.length; i++)
            v.add(addresses[i].toASN1());
        return new DERSequence(v);
    }
}
