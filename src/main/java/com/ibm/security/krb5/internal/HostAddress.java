/*
 * Holds one Kerberos host address as a type number plus raw octets, and converts it to and from
 * java.net.InetAddress. It also decodes and encodes its two-field DER SEQUENCE through the helpers
 * of Ticket. equals and hashCode compare the type and the octet contents, so addresses parsed from
 * different messages can be matched against each other or used as hash keys.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/**
 * A host address (RFC 4120 5.2.5): address type (2 IPv4, 24 IPv6) and the
 * address octets. A null InetAddress gives type 0 and no address.
 */
public class HostAddress {

    public static final int ADDRTYPE_INET = 2;

    public static final int ADDRTYPE_INET6 = 24;

    public byte[] address;

    public int addrType;

    /**
     * The address of the local host (the loopback address if it has no name).
     */
    public HostAddress() {
        this(localHost());
    }

    public HostAddress(InetAddress addr) {
        if (addr != null) {
            // Any InetAddress that is not IPv6 is typed IPv4, and address receives its 4 or 16
            // octets.
            addrType = (addr instanceof Inet6Address) ? ADDRTYPE_INET6 : ADDRTYPE_INET;
            address = addr.getAddress();
        }
    }

    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        this.address = address;
    }

    /**
     * Falls back to the loopback address when the local host name cannot be resolved, so the
     * no-argument constructor does not throw.
     */
    private static InetAddress localHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * @throws UnknownHostException if this is not an IPv4/IPv6 address
     */
    public InetAddress getInetAddress() throws UnknownHostException {
        if (addrType != ADDRTYPE_INET && addrType != ADDRTYPE_INET6)
            throw new UnknownHostException("Address type " + addrType);
        // Only reached for types 2 and 24. getByAddress still rejects an octet count other than 4
        // or 16.
        return InetAddress.getByAddress(address);
    }

    public boolean equals(Object o) {
        return o instanceof HostAddress && addrType == ((HostAddress) o).addrType
            && Arrays.equals(address, ((HostAddress) o).address);
    }

    public int hashCode() {
        return addrType * 31 + Arrays.hashCode(address);
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static HostAddress parse(ASN1Encodable der) throws KrbException {
        try {
            ASN1Encodable[] f = Ticket.derFields(der, 2);
            // intValueExact and the getInstance calls throw runtime exceptions on a too-large or
            // mistyped value. The catch below turns these into ASN1_BAD_ID.
            int type = ASN1Integer.getInstance(Ticket.derReq(f, 0)).intValueExact();
            return new HostAddress(type, ASN1OctetString.getInstance(Ticket.derReq(f, 1)).getOctets());
        } catch (RuntimeException e) {
            throw new Asn1Exception(Ticket.ASN1_BAD_ID);
        }
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public ASN1Primitive toASN1() {
        // A HostAddress built from a null InetAddress encodes as type 0 with an empty octet string
        // instead of failing.
        return Ticket.derSeq(new ASN1Integer(addrType), new DEROctetString(address == null ? new byte[0] : address));
    }
}
