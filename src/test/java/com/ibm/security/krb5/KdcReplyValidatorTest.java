/*
 * Builds a TGS-REP by hand whose encrypted part is supplied already decoded, then runs
 * KdcReplyValidator.validateReply against a request for the same client, service, realm, options
 * and end time. Each test changes one field of the reply or the request and expects a
 * KrbApErrException with a given return code. The tests call the @BeforeEach method themselves
 * between cases so that each change starts from a matching reply. The options field is not rebuilt
 * there, so options set earlier in a test stay set.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.*;

import java.util.Date;

import org.bouncycastle.asn1.*;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** KdcReplyValidator: a TGS-REP must answer the request (names, realm, flags, times). */
class KdcReplyValidatorTest {

    private final PrincipalName alice = name("alice@EXAMPLE.COM");
    private final PrincipalName host = name("host/server.example.com@EXAMPLE.COM");
    /**
     * The end time is one hour ahead. The same object serves as the reply's endtime and the
     * request's till, so the two match exactly.
     */
    private final KerberosTime till = new KerberosTime(new Date(System.currentTimeMillis() + 3600_000L));
    private final KDCOptions options = new KDCOptions();
    private KDCRep rep;

    private static PrincipalName name(String s) {
        try {
            return new PrincipalName(s, PrincipalName.KRB5_NT_PRINCIPAL);
        } catch (KrbException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Wraps the fields as an [APPLICATION n] SEQUENCE, tagging each one with its array index. Null
     * entries are skipped, so optional fields are left out while the fields after them keep their
     * tag numbers.
     */
    private static ASN1Primitive app(int n, ASN1Encodable... fields) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                v.add(new DERTaggedObject(true, i, fields[i]));
            }
        }
        return new DERTaggedObject(true, BERTags.APPLICATION, n, new DERSequence(v));
    }

    @BeforeEach
    void reply() throws Exception {
        // a TGS-REP for host/server.example.com whose enc-part is already decrypted
        ASN1Primitive cipher = new EncryptedData(null, new byte[8]).toASN1();
        Realm realm = new Realm("EXAMPLE.COM");
        ASN1Primitive ticket = app(1, new ASN1Integer(5), realm.toASN1(), host.toASN1(), cipher);
        // The KDC-REP fields: pvno 5, msg-type 13, no padata, crealm, cname, ticket and enc-part.
        rep = new KDCRep(app(13, new ASN1Integer(5), new ASN1Integer(13), null, realm.toASN1(),
                alice.toASN1(), ticket, cipher).getEncoded());
        // The decoded part, tagged [APPLICATION 26]: key, empty last-req, nonce 1 to match the
        // request, no key-expiration, all-false flags, authtime now, no starttime, endtime equal
        // to till, no renew-till, then srealm and sname.
        rep.encKDCRepPart = new EncKDCRepPart(app(26, new EncryptionKey(16, new byte[24]).toASN1(),
                new DERSequence(), new ASN1Integer(1), null, new TicketFlags(new boolean[32]).toASN1(),
                new KerberosTime(true).toASN1(), null, till.toASN1(), null, realm.toASN1(),
                host.toASN1()).getEncoded());
    }

    private void check() throws KrbApErrException {
        // The request body has the same client, realm, service, till and nonce 1 as the reply, so
        // any mismatch comes from the field a test changed.
        KDCReqBody body = new KDCReqBody(options, alice, new Realm("EXAMPLE.COM"), host, null, till, null, 1,
                new int[] { 16 }, null, null, null);
        KdcReplyValidator.validateReply(new KDCReq(null, body), rep);
    }

    private void refused(int code) {
        // Passes only when check throws KrbApErrException carrying the expected code.
        assertEquals(code, assertThrows(KrbApErrException.class, this::check).returnCode());
    }

    @Test
    void replyThatAnswersTheRequestPasses() throws Exception {
        check();
    }

    @Test
    void namesAndRealmMustMatch() throws Exception {
        rep.cname = name("bob@EXAMPLE.COM");
        refused(41);
        // reply() is called directly to undo the previous change before the next one is made.
        reply();
        rep.encKDCRepPart.sname = name("host/other.example.com@EXAMPLE.COM");
        refused(41);
        reply();
        rep.encKDCRepPart.srealm = new Realm("OTHER.COM");
        refused(41);
    }

    @Test
    void flagsMustAnswerTheOptions() throws Exception {
        // Flag bit 1 is set in the reply although the request did not ask for it.
        rep.encKDCRepPart.flags.set(1, true);           // forwardable, not asked for
        refused(41);
        reply();
        options.set(8, true);                           // renewable asked for, not given
        refused(41);
    }

    @Test
    void timesMustFitTheRequest() throws Exception {
        // An endtime two hours ahead is later than the requested till of one hour.
        rep.encKDCRepPart.endtime = new KerberosTime(new Date(System.currentTimeMillis() + 7200_000L));
        refused(41);
        reply();
        rep.encKDCRepPart.starttime = new KerberosTime(new Date(System.currentTimeMillis() - 3600_000L));
        refused(37);                                    // no start time asked: must be now
        reply();
        options.set(27, true);                          // renewable-ok: renew-till within till
        rep.encKDCRepPart.flags.set(8, true);
        options.set(8, true);
        // With renewable-ok and renewable both requested and the reply marked renewable, a
        // renew-till two hours ahead still lies past the one-hour till, so the reply is refused.
        rep.encKDCRepPart.renewTill = new KerberosTime(new Date(System.currentTimeMillis() + 7200_000L));
        refused(41);
    }
}
