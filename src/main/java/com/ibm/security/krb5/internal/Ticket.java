/*
 * Decodes and encodes Kerberos tickets and provides the DER helpers that every message class here
 * uses. Decoding runs through derDecode, which parses the bytes and strips the APPLICATION tag
 * through derUnwrap. derFields then lays the SEQUENCE's context-tagged fields into an array
 * indexed by tag, and derReq, derInt and similar helpers pull typed values out. Encoding mirrors
 * this: derSeq tags each argument with its position, derApp wraps the sequence, and derBytes
 * yields DER bytes.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.ASN1GeneralString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * A Kerberos ticket (RFC 4120 5.3, [APPLICATION 1]). The class also holds
 * the DER helpers that the message classes of this package share.
 */
public class Ticket {

    // ASN.1 error codes of the decoders
    static final int ASN1_MISSING_FIELD = 901;
    static final int ASN1_TYPE_MISMATCH = 903;
    static final int ASN1_BAD_ID = 906;
    static final int ASN1_PARSE_ERROR = 909;
    // protocol errors: bad version, wrong message type
    static final int KRB_AP_ERR_BADVERSION = 39;
    static final int KRB_AP_ERR_MSG_TYPE = 40;

    private Realm realm;
    private PrincipalName sname;
    private EncryptedData encPart;

    public Ticket(byte[] encoding) throws Asn1Exception {
        try {
            init(derDecode(encoding, 1, 4));
        } catch (Asn1Exception e) {
            throw e;
        } catch (KrbException e) {
            throw new Asn1Exception(e.returnCode());
        }
    }

    private Ticket(ASN1Encodable[] f) throws KrbException {
        init(f);
    }

    private void init(ASN1Encodable[] f) throws KrbException {
        if (derInt(derReq(f, 0)) != 5) {
            throw new KrbApErrException(KRB_AP_ERR_BADVERSION);
        }
        realm = Realm.parse(derReq(f, 1));
        sname = PrincipalName.parse(derReq(f, 2));
        encPart = EncryptedData.parse(derReq(f, 3));
    }

    /**
     * Decodes a Ticket embedded in another message (with its APPLICATION tag).
     */
    public static Ticket parse(ASN1Encodable der) throws KrbException {
        // The value must keep its [APPLICATION 1] tag, which toASN1 also writes, so tickets nested
        // in other messages round-trip.
        return new Ticket(derFields(derUnwrap(der, 1), 4));
    }

    /**
     * The DER of this ticket, with its APPLICATION tag.
     */
    public ASN1Primitive toASN1() {
        return derApp(1, new ASN1Integer(5), realm.toASN1(), sname.toASN1(), encPart.toASN1());
    }

    public EncryptedData getEncryptedPart() {
        return encPart;
    }

    public PrincipalName getServer() {
        return sname;
    }

    public Realm getRealm() {
        return realm;
    }

    // ---- DER helpers shared by the messages ----

    /** Decodes DER bytes holding [APPLICATION app] SEQUENCE; returns its fields by context tag. */
    static ASN1Encodable[] derDecode(byte[] der, int app, int n) throws Asn1Exception {
        ASN1Primitive p;
        try {
            p = ASN1Primitive.fromByteArray(der);
        } catch (IOException | RuntimeException e) {
            throw new Asn1Exception(ASN1_PARSE_ERROR);
        }
        return derFields(derUnwrap(p, app), n);
    }

    /** The content of an [APPLICATION app] tagged value. */
    static ASN1Encodable derUnwrap(ASN1Encodable der, int app) throws Asn1Exception {
        // Both the tag class and the number must match. For example, a KRB-ERROR handed to
        // derDecode with app 13 fails here with ASN1_BAD_ID.
        if (!(der instanceof ASN1TaggedObject)
            || !((ASN1TaggedObject) der).hasTag(BERTags.APPLICATION, app)) {
            throw new Asn1Exception(ASN1_BAD_ID);
        }
        try {
            return ((ASN1TaggedObject) der).getExplicitBaseObject();
        } catch (RuntimeException e) {
            throw new Asn1Exception(ASN1_PARSE_ERROR);
        }
    }

    /** The fields [0]..[n-1] of a SEQUENCE of EXPLICIT context-tagged values (null where absent). */
    public static ASN1Encodable[] derFields(ASN1Encodable der, int n) throws Asn1Exception {
        if (!(der instanceof ASN1Sequence)) {
            throw new Asn1Exception(ASN1_TYPE_MISMATCH);
        }
        ASN1Encodable[] f = new ASN1Encodable[n];
        int last = -1;
        // Each element must be an explicit context tag below n, in strictly increasing order. With
        // n 4, tags [0],[2],[3] leave f[1] null, while [1],[0] or a repeated [2] are rejected.
        // Higher, unknown tags are rejected too rather than skipped.
        for (ASN1Encodable e : (ASN1Sequence) der) {
            if (!(e instanceof ASN1TaggedObject) || !((ASN1TaggedObject) e).hasContextTag()) {
                throw new Asn1Exception(ASN1_BAD_ID);
            }
            ASN1TaggedObject t = (ASN1TaggedObject) e;
            int tag = t.getTagNo();
            if (tag <= last || tag >= n || !t.isExplicit()) {
                throw new Asn1Exception(ASN1_BAD_ID);
            }
            f[tag] = t.getExplicitBaseObject();
            last = tag;
        }
        return f;
    }

    /** A field that RFC 4120 requires. */
    public static ASN1Encodable derReq(ASN1Encodable[] f, int i) throws Asn1Exception {
        // Absent optional fields are null in the array, so this check is where a missing required
        // field is caught.
        if (f[i] == null) {
            throw new Asn1Exception(ASN1_MISSING_FIELD);
        }
        return f[i];
    }

    /** Checks pvno and msg-type of a message. */
    static void derCheck(ASN1Encodable pvno, ASN1Encodable msgType, int type) throws KrbException {
        // The version is checked before the message type, so a message wrong in both reports the
        // bad version.
        if (derInt(pvno) != 5) {
            throw new KrbApErrException(KRB_AP_ERR_BADVERSION);
        }
        if (derInt(msgType) != type) {
            throw new KrbApErrException(KRB_AP_ERR_MSG_TYPE);
        }
    }

    /** An INTEGER (Int32, UInt32 as its low 32 bits, Microseconds). */
    static int derInt(ASN1Encodable e) throws Asn1Exception {
        if (!(e instanceof ASN1Integer)) {
            throw new Asn1Exception(ASN1_TYPE_MISMATCH);
        }
        // intValue keeps the low 32 bits, so a UInt32 of 4294967295 reads as -1 and large values
        // never raise an error.
        return ((ASN1Integer) e).getValue().intValue();
    }

    /** An INTEGER for an optional field (null stays null). */
    static Integer derInteger(ASN1Encodable e) throws Asn1Exception {
        return (e == null) ? null : Integer.valueOf(derInt(e));
    }

    /** A UInt32 value (nonce, seq-number) from a Java int. */
    static ASN1Integer derUInt(int v) {
        // Masking to an unsigned long makes a negative int encode as its unsigned value, so -1
        // becomes 4294967295. This is the inverse of derInt.
        return new ASN1Integer(BigInteger.valueOf(v & 0xffffffffL));
    }

    /** A KerberosString (GeneralString). */
    static String derString(ASN1Encodable e) throws Asn1Exception {
        if (!(e instanceof ASN1GeneralString)) {
            throw new Asn1Exception(ASN1_TYPE_MISMATCH);
        }
        return ((ASN1GeneralString) e).getString();
    }

    /** SEQUENCE of the values, each under its EXPLICIT context tag [index]; null values are left out. */
    public static DERSequence derSeq(ASN1Encodable... fields) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                // The array index becomes the tag, so a leading null shifts every later field up
                // by one, which KDCReq uses to start at [1]. Nulls in the middle leave gaps.
                v.add(new DERTaggedObject(true, i, fields[i]));
            }
        }
        return new DERSequence(v);
    }

    /** [APPLICATION app] SEQUENCE of the fields, as derSeq. */
    static ASN1Primitive derApp(int app, ASN1Encodable... fields) {
        // The APPLICATION tag is explicit and wraps the whole SEQUENCE, which is what derUnwrap
        // expects when decoding.
        return new DERTaggedObject(true, BERTags.APPLICATION, app, derSeq(fields));
    }

    /** DER bytes of a value. */
    static byte[] derBytes(ASN1Encodable e) throws Asn1Exception {
        try {
            // Encoding errors surface as ASN1_PARSE_ERROR, the same code that decoding failures
            // use.
            return e.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new Asn1Exception(ASN1_PARSE_ERROR);
        }
    }

    /** SEQUENCE OF the tickets. */
    static DERSequence derTickets(Ticket[] tickets) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < tickets.length; i++) {
            // Each ticket keeps its [APPLICATION 1] tag inside the SEQUENCE OF, as the decoding
            // overload below requires.
            v.add(tickets[i].toASN1());
        }
        return new DERSequence(v);
    }

    /** The tickets of a SEQUENCE OF Ticket. */
    static Ticket[] derTickets(ASN1Encodable der) throws KrbException {
        if (!(der instanceof ASN1Sequence)) {
            throw new Asn1Exception(ASN1_TYPE_MISMATCH);
        }
        ASN1Sequence s = (ASN1Sequence) der;
        Ticket[] t = new Ticket[s.size()];
        for (int i = 0; i < t.length; i++) {
            // Each element goes through parse, so one bad ticket fails the whole list. An empty
            // SEQUENCE gives an empty array.
            t[i] = parse(s.getObjectAt(i));
        }
        return t;
    }
}
