/*
 * Acquires Krb5Credential elements through the factory from two sources: the realm's default
 * ccache and keytab, and the private credentials of a javax.security.auth Subject. Tests that call
 * realm() need KRB5_CONFIG and are skipped without it; the Subject tests build their tickets and
 * keys locally and need no realm. Each test asserts the resulting name, lifetimes and usage, or
 * the major code of the refusal. inSubject runs the factory call under Subject.doAs and unwraps
 * PrivilegedActionException so callers see the GSSException itself, and ticket builds a minimal
 * DER ticket for KerberosTicket.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.bouncycastle.asn1.*;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Krb5Credential through the factory, from the ccache/keytab and from a Subject. */
class Krb5CredentialTest {

    /**
     * Set to "false" only by realm() and cleared after every test, so the Subject tests run with
     * the property unset.
     */
    private static final String PROP = "javax.security.auth.useSubjectCredsOnly";
    private static final String SERVICE = "host/server.example.com@EXAMPLE.COM";
    private final MechanismFactory factory = new Krb5MechFactory();

    @AfterEach
    void clear() {
        System.clearProperty(PROP);
    }

    private static void realm() {
        assumeTrue(System.getenv("KRB5_CONFIG") != null);
        System.setProperty(PROP, "false");
    }

    @Test
    void initiatorFromCacheDefaultAndNamed() throws GSSException {
        realm();
        // A null name picks the cache's default principal, which is alice.
        Krb5Credential cred = (Krb5Credential) factory.getCredentialElement(null, 0, 0, GSSCredential.INITIATE_ONLY);
        assertEquals("alice@EXAMPLE.COM", cred.getName().toString());
        // An initiator credential wraps the TGT for the realm.
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", cred.getCredentials().getServer().toString());
        assertTrue(cred.getInitLifetime() > 0);
        // An initiate-only credential reports zero accept lifetime.
        assertEquals(0, cred.getAcceptLifetime());
        Krb5Credential named = (Krb5Credential) factory.getCredentialElement(
            factory.getNameElement("alice@EXAMPLE.COM", GSSName.NT_USER_NAME), 600, 0, GSSCredential.INITIATE_ONLY);
        // Asking for 600 seconds caps the init lifetime; the lower bound of 500 allows for time
        // already elapsed on the TGT.
        assertTrue(named.getInitLifetime() <= 600 && named.getInitLifetime() > 500);
        // bob has no cache: no credentials
        GSSException e = assertThrows(GSSException.class, () -> factory.getCredentialElement(
            factory.getNameElement("bob@EXAMPLE.COM", GSSName.NT_USER_NAME), 0, 0, GSSCredential.INITIATE_ONLY));
        // No cache exists for bob, so acquisition fails with NO_CRED.
        assertEquals(GSSException.NO_CRED, e.getMajor());
    }

    @Test
    void acceptorFromKeytab() throws GSSException {
        realm();
        // A null name with ACCEPT_ONLY picks the service principal from the keytab.
        Krb5Credential cred = (Krb5Credential) factory.getCredentialElement(null, 0, 0, GSSCredential.ACCEPT_ONLY);
        assertEquals(SERVICE, cred.getName().toString());
        // The accept lifetime is unbounded and reported as Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, cred.getAcceptLifetime());
        assertFalse(cred.isInitiatorCredential());
        // The keytab holds two keys for the service.
        assertEquals(2, cred.getCredentials().getServiceKeys().length);
        GSSException e = assertThrows(GSSException.class, () -> factory.getCredentialElement(
            factory.getNameElement("nobody@EXAMPLE.COM", GSSName.NT_USER_NAME), 0, 0, GSSCredential.ACCEPT_ONLY));
        // An acceptor name missing from the keytab gives FAILURE, not the NO_CRED an initiator
        // gets.
        assertEquals(GSSException.FAILURE, e.getMajor());
    }

    @Test
    void bothNeedsTheServicesTgtInTheCache() {
        realm();
        // the keytab's service is found, but the default cache holds alice's TGT, not the service's
        GSSException e = assertThrows(GSSException.class,
            () -> factory.getCredentialElement(null, 0, 0, GSSCredential.INITIATE_AND_ACCEPT));
        assertEquals(GSSException.NO_CRED, e.getMajor());
    }

    @Test
    void initiatorFromSubjectTicketAndExpiry() throws Exception {
        long now = System.currentTimeMillis();
        // A TGT ending one hour from now, placed alone in the Subject.
        Krb5Credential cred = inSubject(ticket("alice@EXAMPLE.COM", new Date(now + 3600000L)), GSSCredential.INITIATE_ONLY);
        assertEquals("alice@EXAMPLE.COM", cred.getName().toString());
        // The lifetime is in seconds; any value above 3500 out of the 3600 available allows for
        // test run time.
        assertTrue(cred.getInitLifetime() > 3500);
        assertEquals("", cred.toString()); // its format text is hidden ("")
        GSSException e = assertThrows(GSSException.class,
            () -> inSubject(ticket("alice@EXAMPLE.COM", new Date(now - 60000L)), GSSCredential.INITIATE_ONLY));
        assertEquals(GSSException.CREDENTIALS_EXPIRED, e.getMajor());
    }

    @Test
    void acceptorFromSubjectKeysAndBothStop() throws Exception {
        // A key of 16 zero bytes with key type 23 and version 2, for the service principal.
        KerberosKey key = new KerberosKey(new KerberosPrincipal(SERVICE), new byte[16], 23, 2);
        Krb5Credential cred = inSubject(key, GSSCredential.ACCEPT_ONLY);
        assertEquals(SERVICE, cred.getName().toString());
        assertTrue(cred.isAcceptorCredential() && !cred.isInitiatorCredential());
        // BOTH looks for the service's TGT by a server name built from hidden literals
        // ("" + realm + "" + realm), which no ticket's server name equals: NO_CRED
        GSSException e = assertThrows(GSSException.class,
            () -> inSubject(key, GSSCredential.INITIATE_AND_ACCEPT, ticket(SERVICE, new Date(System.currentTimeMillis() + 3600000L))));
        assertEquals(GSSException.NO_CRED, e.getMajor());
    }

    /**
     * The first credential is required; any in more are added to the same Subject, which lets a
     * test pair a key with a ticket.
     */
    private Krb5Credential inSubject(Object credential, int usage, Object... more) throws Exception {
        Subject subject = new Subject();
        subject.getPrivateCredentials().add(credential);
        for (Object o : more)
            subject.getPrivateCredentials().add(o);
        try {
            // A null name with zero lifetimes makes the factory take whatever principal the
            // Subject's credentials name.
            return (Krb5Credential) Subject.doAs(subject, (PrivilegedExceptionAction<GSSCredentialSpi>)
                () -> factory.getCredentialElement(null, 0, 0, usage));
        } catch (PrivilegedActionException e) {
            // Rethrows the underlying GSSException so that assertThrows sees its major code.
            throw e.getException();
        }
    }

    private static KerberosTicket ticket(String client, Date end) throws Exception {
        ASN1EncodableVector sname = new ASN1EncodableVector();
        // sname is name-type 2 with the components krbtgt and EXAMPLE.COM; this DERTaggedObject
        // constructor tags explicitly.
        sname.add(new DERTaggedObject(0, new ASN1Integer(2)));
        sname.add(new DERTaggedObject(1, new DERSequence(new ASN1Encodable[] {
            new DERGeneralString("krbtgt"), new DERGeneralString("EXAMPLE.COM") })));
        ASN1EncodableVector enc = new ASN1EncodableVector();
        // The enc-part has etype 16 and 48 zero bytes of cipher text, with no kvno.
        enc.add(new DERTaggedObject(0, new ASN1Integer(16)));
        enc.add(new DERTaggedObject(2, new DEROctetString(new byte[48])));
        ASN1EncodableVector t = new ASN1EncodableVector();
        t.add(new DERTaggedObject(0, new ASN1Integer(5)));
        t.add(new DERTaggedObject(1, new DERGeneralString("EXAMPLE.COM")));
        t.add(new DERTaggedObject(2, new DERSequence(sname)));
        t.add(new DERTaggedObject(3, new DERSequence(enc)));
        // Like apReq in the establishment test, the ticket is APPLICATION 1 around vno 5, realm,
        // sname and enc-part.
        byte[] der = new DERTaggedObject(true, BERTags.APPLICATION, 1, new DERSequence(t)).getEncoded();
        // The start time is two hours before end: an hour ago for the valid ticket, and 2 h 1 min
        // ago for the expired one.
        Date start = new Date(end.getTime() - 7200000L);
        // The session key is 24 zero bytes of type 16, and only flag index 1 (forwardable) is set.
        // The auth, start and end times are set, while renew-till and client addresses are null.
        return new KerberosTicket(der, new KerberosPrincipal(client),
            new KerberosPrincipal("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), new byte[24], 16,
            new boolean[] { false, true }, start, start, end, null, null);
    }
}
