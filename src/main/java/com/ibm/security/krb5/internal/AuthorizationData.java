/*
 * Holds a list of authorization entries and converts it to and from a DER SEQUENCE, delegating
 * each element to AuthorizationDataEntry in order.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * AuthorizationData (RFC 4120 5.2.6): a SEQUENCE OF AuthorizationDataEntry.
 */
public class AuthorizationData {

    private AuthorizationDataEntry[] entries;

    public AuthorizationData(AuthorizationDataEntry[] entries) {
        // The array is kept as passed, not copied, so later changes to it alter what toASN1
        // writes.
        this.entries = entries;
    }

    static AuthorizationData parse(ASN1Encodable der) throws Asn1Exception {
        // Anything other than a SEQUENCE is a type mismatch; an empty SEQUENCE yields zero
        // entries.
        if (!(der instanceof ASN1Sequence)) {
            throw new Asn1Exception(Ticket.ASN1_TYPE_MISMATCH);
        }
        ASN1Sequence s = (ASN1Sequence) der;
        AuthorizationDataEntry[] e = new AuthorizationDataEntry[s.size()];
        for (int i = 0; i < e.length; i++) {
            e[i] = AuthorizationDataEntry.parse(s.getObjectAt(i));
        }
        return new AuthorizationData(e);
    }

    ASN1Primitive toASN1() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < entries.length; i++) {
            v.add(entries[i].toASN1());
        }
        return new DERSequence(v);
    }
}
