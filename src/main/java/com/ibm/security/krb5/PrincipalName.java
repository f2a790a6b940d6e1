/*
 * Parses, compares, prints and DER-encodes Kerberos principal names. parseName turns the escaped
 * string form into components plus an optional Realm, toString writes that form back, and
 * parse/toASN1 convert name type and components to and from ASN.1, leaving the realm to the
 * caller. The component array is copied by the array constructor and by getNameStrings, so callers
 * cannot change a name through them; the realm can still be replaced with setRealm.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.RealmException;

import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralString;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERSequence;

/**
 * A Kerberos principal name (RFC 4120 5.2.2): a name type, the name components
 * and, when known, the realm. The string form is "comp1/comp2@REALM" where a
 * backslash escapes '/', '@' and '\' (and gives \n, \t, \b, \0).
 */
public class PrincipalName {

    public static final int KRB5_NT_PRINCIPAL = 1;

    public static final int KRB5_NT_SRV_HST = 3;

    public static final int KRB5_NT_UNKNOWN = 0;

    public static final int KRB5_NT_SRV_INST = 2;

    private String[] nameStrings;

    private int nameType;

    protected Realm realm;

    /**
     * Parses a principal name of type KRB5_NT_PRINCIPAL.
     * @throws RealmException if the name or its realm is malformed
     */
    public PrincipalName(String name) throws RealmException {
        parseName(name, KRB5_NT_PRINCIPAL);
    }

    public PrincipalName(String name, int type) throws KrbException {
        parseName(name, type);
    }

    public PrincipalName(String[] names, int type) {
        nameStrings = names.clone();
        nameType = type;
    }

    /**
     * Scans the string once: an unescaped '/' ends a component until a realm has begun, and the
     * first unescaped '@' ends the last component and switches cur to collecting realm text;
     * realmName is only a marker (set to "") that a realm started. For "a/b@R" this gives
     * components ["a","b"] and realm "R"; for "a@R/x" the '/' goes into the realm, giving "R/x".
     */
    private void parseName(String name, int type) throws RealmException {
        if (name == null)
            throw new RealmException(60);
        ArrayList<String> comps = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        String realmName = null;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\\') {
                // A backslash as the last character has nothing to escape and is rejected.
                if (++i == name.length())
                    throw new RealmException(60);
                c = name.charAt(i);
                // Only n, t, b and 0 get a special meaning; any other escaped character, including
                // '/', '@' and '\', is kept literally.
                cur.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'b' ? '\b' : c == '0' ? '\0' : c);
            } else if (c == '/' && realmName == null) {
                comps.add(cur.toString());
                cur.setLength(0);
            } else if (c == '@') {
                // a second unescaped '@' is malformed
                if (realmName != null)
                    throw new RealmException(60);
                comps.add(cur.toString());
                cur.setLength(0);
                realmName = "";
            } else {
                cur.append(c);
            }
        }
        // Without a realm the text after the last '/' is still pending in cur; with a realm that
        // text is the realm and is kept out of comps.
        if (realmName == null)
            comps.add(cur.toString());
        // An empty first component is refused, which rejects "", "@R" and "/a"; later components
        // may be empty, as in "a//b".
        if (comps.get(0).length() == 0)
            throw new RealmException(60);
        nameStrings = comps.toArray(new String[comps.size()]);
        nameType = type;
        // A trailing '@' leaves empty realm text, which setRealm turns into RealmException(60)
        // through Realm's empty-name check.
        if (realmName != null)
            setRealm(cur.toString());
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    public int getNameType() {
        return nameType;
    }

    public Realm getRealm() {
        return realm;
    }

    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    public void setRealm(Realm r) throws RealmException {
        realm = r;
    }

    /**
     * @throws RealmException if the realm name is null or empty
     */
    public void setRealm(String r) throws RealmException {
        try {
            realm = new Realm(r);
        } catch (IllegalArgumentException e) {
            throw new RealmException(60);
        }
    }

    /**
     * True if the name components are the same and, where both names know
     * their realm, the realms too (the name type is only a hint, RFC 4120 6.2).
     */
    public boolean match(PrincipalName other) {
        return other != null && Arrays.equals(nameStrings, other.nameStrings)
            && (realm == null || other.realm == null || realm.equals(other.realm));
    }

    public boolean equals(Object o) {
        if (!(o instanceof PrincipalName))
            return false;
        PrincipalName other = (PrincipalName) o;
        // Unlike match, equals demands both realms be null or both equal; like match it ignores
        // nameType, and hashCode mixes the same two parts so equal names hash alike.
        return Arrays.equals(nameStrings, other.nameStrings)
            && (realm == null ? other.realm == null : realm.equals(other.realm));
    }

    public int hashCode() {
        return Arrays.hashCode(nameStrings) ^ (realm == null ? 0 : realm.hashCode());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nameStrings.length; i++) {
            if (i > 0)
                sb.append('/');
            // Components escape '/', '@' and '\' so parseName splits them back the same way; the
            // realm needs no '/' escape because parseName never splits after '@'. Control
            // characters are written raw and parseName reads them back raw.
            escape(sb, nameStrings[i], "/@\\");
        }
        if (realm != null)
            escape(sb.append('@'), realm.toString(), "@\\");
        return sb.toString();
    }

    private static void escape(StringBuilder sb, String s, String special) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (special.indexOf(c) >= 0)
                sb.append('\\');
            sb.append(c);
        }
    }

    /**
     * Decodes the DER value of this type (without its context tag); the realm
     * travels separately.
     */
    public static PrincipalName parse(ASN1Encodable der) throws KrbException {
        // Any RuntimeException from the BouncyCastle getInstance casts, or from intValueExact on a
        // name type outside int range, is reported as Asn1Exception(906). The result has no realm;
        // EncKDCRepPart, for one, attaches it with setRealm.
        try {
            ASN1Encodable[] f = Ticket.derFields(der, 2);
            int type = ASN1Integer.getInstance(Ticket.derReq(f, 0)).intValueExact();
            ASN1Sequence names = ASN1Sequence.getInstance(Ticket.derReq(f, 1));
            String[] strings = new String[names.size()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = ASN1GeneralString.getInstance(names.getObjectAt(i)).getString();
            return new PrincipalName(strings, type);
        } catch (RuntimeException e) {
            throw new Asn1Exception(906);
        }
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public ASN1Primitive toASN1() {
        // Writes nameType and the components as GeneralStrings in order; the realm is not part of
        // this encoding.
        ASN1EncodableVector names = new ASN1EncodableVector();
        for (int i = 0; i < nameStrings.length; i++)
            names.add(new DERGeneralString(nameStrings[i]));
        return Ticket.derSeq(new ASN1Integer(nameType), new DERSequence(names));
    }
}
