/*
 * Sends raw requests to the KDC of the test realm through KdcTgsClient.exchange and checks three
 * outcomes: a KRB-ERROR reply, a KrbException for a realm without a KDC or for nothing to send,
 * and a timeout when the KDC stays silent. The AS-REQ is built by hand from Bouncy Castle DER
 * objects, so the test does not rely on this library's request encoders.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.security.krb5.internal.KRBError;

import java.io.InterruptedIOException;

import org.bouncycastle.asn1.*;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** KdcClient.send to the realm's KDC over UDP (needs the MIT test realm). */
class KdcClientTest {

    @BeforeEach
    void realm() {
        // Tests are skipped when no realm configuration is present.
        assumeTrue(System.getenv("KRB5_CONFIG") != null);
    }

    @Test
    void kdcOfTheRealmAnswers() throws Exception {
        // an AS-REQ for a client the KDC does not know: KRB-ERROR 6 (client not found)
        byte[] reply = new KdcTgsClient(asReq("nobody")).exchange("EXAMPLE.COM");
        assertEquals(6, new KRBError(reply).errorCode);
    }

    @Test
    void realmWithoutKdcOrNothingToSendIsRefused() {
        // An unknown realm and a null request both end in KrbException with return code 60.
        assertEquals(60, assertThrows(KrbException.class,
                () -> new KdcTgsClient(asReq("alice")).exchange("NO.SUCH.REALM")).returnCode());
        assertEquals(60, assertThrows(KrbException.class,
                () -> new KdcTgsClient(null).exchange("EXAMPLE.COM")).returnCode());
    }

    @Test
    void silentKdcTimesOut() {
        // the MIT KDC does not answer what is not a KDC request
        int saved = KdcClient.defaultTimeout;
        KdcClient.defaultTimeout = 500;
        try {
            assertThrows(InterruptedIOException.class,
                    () -> new KdcTgsClient(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x05 }).exchange("EXAMPLE.COM"));
        } finally {
            KdcClient.defaultTimeout = saved;
        }
    }

    private static ASN1Encodable tag(int n, ASN1Encodable value) {
        // An explicit context tag [n], as the Kerberos ASN.1 types use for each field.
        return new DERTaggedObject(true, n, value);
    }

    private static ASN1Encodable name(int type, String... parts) {
        ASN1EncodableVector strings = new ASN1EncodableVector();
        for (String part : parts) {
            strings.add(new DERGeneralString(part));
        }
        // The PrincipalName structure: [0] name-type and [1] a sequence of GeneralString
        // components.
        return new DERSequence(new ASN1Encodable[] { tag(0, new ASN1Integer(type)), tag(1, new DERSequence(strings)) });
    }

    private static byte[] asReq(String client) throws Exception {
        // The body fields are [0] options (32 zero bits), [1] cname, [2] realm, [3] sname
        // krbtgt/EXAMPLE.COM, [5] till, [7] nonce 4711 and [8] an etype list holding only 16.
        DERSequence body = new DERSequence(new ASN1Encodable[] {
            tag(0, new DERBitString(new byte[4])), tag(1, name(1, client)),
            tag(2, new DERGeneralString("EXAMPLE.COM")), tag(3, name(2, "krbtgt", "EXAMPLE.COM")),
            tag(5, new DERGeneralizedTime("20370101000000Z")), tag(7, new ASN1Integer(4711)),
            tag(8, new DERSequence(new ASN1Integer(16))) });
        DERSequence req = new DERSequence(new ASN1Encodable[] {
            tag(1, new ASN1Integer(5)), tag(2, new ASN1Integer(10)), tag(4, body) });
        // Wraps pvno 5, msg-type 10 and the body as [APPLICATION 10], the AS-REQ tag.
        return new DERTaggedObject(true, BERTags.APPLICATION, 10, req).getEncoded();
    }
}
