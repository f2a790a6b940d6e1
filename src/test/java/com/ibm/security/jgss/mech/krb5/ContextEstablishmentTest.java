/*
 * Drives Krb5 context establishment against a live test realm and asserts where each side stops:
 * the initiator in the TGS request's keyed checksum, and the acceptor in ticket decryption. Each
 * test first runs realm(), which skips the test when KRB5_CONFIG is unset and sets
 * useSubjectCredsOnly to false so that credentials come from the ccache and keytab rather than
 * from a Subject. subjectCreds clears that property after every test so it does not leak into
 * other classes. The acceptor test builds its AP-REQ by hand with apReq, because the initiator
 * never gets far enough to send one.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.*;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Context establishment against the MIT test realm (alice's ccache, the KDC, the keytab). */
class ContextEstablishmentTest {

    private final MechanismFactory factory = new Krb5MechFactory();
    /**
     * The service principal, rebuilt before each test; the initiator targets it and the acceptor
     * takes its credential under it.
     */
    private GSSNameSpi service;

    @BeforeEach
    void realm() throws GSSException {
        // assumeTrue aborts the test as skipped, not failed, so machines without the realm report
        // skips.
        assumeTrue(System.getenv("KRB5_CONFIG") != null);
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        service = factory.getNameElement("host/server.example.com@EXAMPLE.COM", GSSName.NT_USER_NAME);
    }

    @AfterEach
    void subjectCreds() {
        System.clearProperty("javax.security.auth.useSubjectCredsOnly");
    }

    @Test
    void initiatorStopsAtTheFirstEncryption() throws Exception {
        GSSNameSpi alice = factory.getNameElement("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
        // The context asks for a 600-second lifetime; the credential comes from alice's ccache and
        // can only initiate.
        Krb5Context initiator = (Krb5Context) factory.getMechanismContext(service,
                factory.getCredentialElement(alice, 0, 0, GSSCredential.INITIATE_ONLY), 600);
        initiator.requestMutualAuth(true);
        // The first initSecContext call, with no input token, must fail with the FAILURE major
        // code.
        assertEquals(GSSException.FAILURE,
                assertThrows(GSSException.class, () -> initiator.initSecContext(null, 0)).getMajor());
        // where: the TGS exchange's first crypto step, the keyed checksum (hmac-sha1-des3-kd) of the
        // request body, before anything is sent: Cipher refuses the blank (hidden) algorithm name
        KrbException stop = assertThrows(KrbException.class, () -> Credentials.acquireServiceCreds(
                "host/server.example.com@EXAMPLE.COM", Credentials.acquireDefaultCreds()));
        // The failure is the crypto subclass of KrbException, and its message names
        // NoSuchAlgorithmException, which places the stop in the JCA lookup rather than in a KDC
        // reply.
        assertInstanceOf(KrbCryptoException.class, stop);
        assertTrue(stop.getMessage().contains(NoSuchAlgorithmException.class.getName()));
        // A failed first step leaves the context unestablished.
        assertFalse(initiator.isEstablished());
    }

    /**
     * Kerberos ASN.1 wraps every field in an explicit context tag [n]; true selects explicit
     * tagging.
     */
    private static ASN1Encodable tag(int n, ASN1Encodable v) {
        return new DERTaggedObject(true, n, v);
    }

    /** An AP-REQ for host/server.example.com: des3 ticket and authenticator with unread cipher text. */
    private static byte[] apReq(boolean mutual) throws Exception {
        // EncryptedData with etype 16, kvno 1 and 64 zero bytes of cipher text; the same value
        // serves as both the ticket's enc-part and the authenticator.
        ASN1Encodable cipher = new DERSequence(new ASN1Encodable[] {
            tag(0, new ASN1Integer(16)), tag(1, new ASN1Integer(1)), tag(2, new DEROctetString(new byte[64])) });
        // PrincipalName with name-type 1 and the two components "host" and "server.example.com".
        ASN1Encodable sname = new DERSequence(new ASN1Encodable[] { tag(0, new ASN1Integer(1)),
            tag(1, new DERSequence(new ASN1Encodable[] {
                new DERGeneralString("host"), new DERGeneralString("server.example.com") })) });
        // A Ticket is APPLICATION 1 around tkt-vno 5, the realm, sname and enc-part; Ticket.parse
        // takes the tagged object directly.
        Ticket ticket = Ticket.parse(new DERTaggedObject(true, BERTags.APPLICATION, 1, new DERSequence(
            new ASN1Encodable[] { tag(0, new ASN1Integer(5)), tag(1, new DERGeneralString("EXAMPLE.COM")),
                tag(2, sname), tag(3, cipher) })));
        APOptions options = new APOptions();
        // Bit 2 of the AP options is mutual-required, which is what makes the acceptor answer with
        // a token instead of throwing.
        options.set(2, mutual);
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        // The token-type id comes before the DER-encoded AP-REQ, the layout the acceptor reads.
        token.writeBytes(Krb5ApToken.AP_REQ_ID);
        token.writeBytes(new APReq(options, ticket, EncryptedData.parse(cipher)).asn1Encode());
        return token.toByteArray();
    }

    @Test
    void acceptorStopsAtTheTicketDecryption() throws Exception {
        // the service key comes from the MIT keytab; decrypting the ticket with it stops in
        // Des3CbcSha1Cipher's key derivation, where Cipher refuses the blank (hidden) name
        Krb5Context acceptor = (Krb5Context) factory.getMechanismContext(
                factory.getCredentialElement(service, 0, 0, GSSCredential.ACCEPT_ONLY));
        // Without mutual authentication, the acceptor's failure reaches the caller as a
        // GSSException and no reply is produced.
        byte[] token = apReq(false);
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
                () -> acceptor.acceptSecContext(new ByteArrayInputStream(token), token.length)).getMajor());

        // with mutual authentication asked for, the acceptor answers with a KRB-ERROR instead
        Krb5Context mutual = (Krb5Context) factory.getMechanismContext(
                factory.getCredentialElement(service, 0, 0, GSSCredential.ACCEPT_ONLY));
        // The same request is built with mutual-required set, so the acceptor has to produce a
        // reply token.
        byte[] request = apReq(true);
        // the token arrives in two reads of the stream
        byte[] reply = mutual.acceptSecContext(new SequenceInputStream(new ByteArrayInputStream(request, 0, 10),
                new ByteArrayInputStream(request, 10, request.length - 10)), request.length);
        // The reply is read as an AP-REP-type token; here it carries a KRB-ERROR instead of an
        // AP-REP.
        Krb5ApToken answer = (Krb5ApToken) new Krb5ApToken(Krb5ApToken.TYPE_AP_REP, reply, 0, reply.length).parse();
        KRBError error = answer.getKrbError();
        // The error names the service the acceptor holds, with principal and realm joined by "@".
        assertEquals("host/server.example.com@EXAMPLE.COM", error.sname.toString() + "@" + error.realm);
        assertEquals(0, error.errorCode);                   // the minor code of the crypto stop
        // Sending the error reply does not establish the context.
        assertFalse(mutual.isEstablished());
    }
}
