/*
 * Round-trips the Kerberos message types through DER, checks the return codes of decoding
 * failures, and talks to the local MIT KDC over UDP port 88. The KDC part confirms that the KDC
 * accepts requests encoded here and that its replies parse. Small helpers build tagged fields,
 * minimal EncryptedData, times from whole seconds and tickets. An RC4-HMAC decryption written in
 * the test reads the AS-REP's encrypted part, so only this library's decoding is under test there.
 * The KDC test reads the client password from a file the realm setup writes, and it is skipped
 * without KRB5_CONFIG.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.*;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * DER of the Kerberos messages: round trips, decoding errors, and the MIT KDC
 * reading what this code encodes (AS-REQ, TGS-REQ) and this code reading its replies.
 */
class MessagesDerTest {

    /**
     * Every message built here uses this one realm, so equality checks can compare against it.
     */
    static final Realm REALM = new Realm("EXAMPLE.COM");

    static DERTaggedObject tag(int n, ASN1Encodable v) {
        return new DERTaggedObject(true, n, v);
    }

    /**
     * Parses an EncryptedData from [0] etype and [2] cipher only, leaving [1] kvno out.
     */
    static EncryptedData enc(int etype, byte[] cipher) throws KrbException {
        return EncryptedData.parse(new DERSequence(new ASN1Encodable[] {
            tag(0, new ASN1Integer(etype)), tag(2, new DEROctetString(cipher)) }));
    }

    static KerberosTime time(long seconds) {
        // Seconds are multiplied by 1000, so the values match what DER keeps, which is whole
        // seconds.
        return new KerberosTime(new Date(seconds * 1000));
    }

    static Ticket ticket(String... sname) throws Exception {
        // Ticket [APPLICATION 1]: tkt-vno 5, the shared realm, an sname of name type 1 from the
        // given components, and an etype-16 enc-part of three bytes.
        ASN1Encodable t = new DERTaggedObject(true, BERTags.APPLICATION, 1, new DERSequence(new ASN1Encodable[] {
            tag(0, new ASN1Integer(5)), tag(1, REALM.toASN1()), tag(2, new PrincipalName(sname, 1).toASN1()),
            tag(3, enc(16, new byte[] {1, 2, 3}).toASN1()) }));
        return new Ticket(t.toASN1Primitive().getEncoded());
    }

    @Test
    void apExchangeRoundTrips() throws Exception {
        APOptions options = new APOptions();
        options.set(2, true);
        // Encoding, parsing and encoding again must give identical bytes, as checked below.
        byte[] req = new APReq(options, ticket("host", "server.example.com"), enc(16, new byte[] {9})).asn1Encode();
        APReq apReq = new APReq(req);
        assertTrue(apReq.getOptions().get(2));
        assertEquals("server.example.com", apReq.getTicket().getServer().getNameStrings()[1]);
        assertEquals(REALM, apReq.getTicket().getRealm());
        assertArrayEquals(req, apReq.asn1Encode());

        // seq-number is a UInt32: 0x80000001 goes out unsigned and comes back as the same int
        EncryptionKey subkey = new EncryptionKey(23, new byte[16]);
        // Authenticator fields: realm, client, a checksum of type 32771 over 24 zero bytes, 123456
        // microseconds, time, RC4 subkey, seq-number and no authorization data.
        Authenticator a = new Authenticator(REALM, new PrincipalName(new String[] {"alice"}, 1),
            Checksum.parse(new DERSequence(new ASN1Encodable[] {
                tag(0, new ASN1Integer(32771)), tag(1, new DEROctetString(new byte[24])) })),
            123456, time(1700000000L), subkey, Integer.valueOf(0x80000001), null);
        byte[] der = a.asn1Encode();
        // In the expected hex the INTEGER has length 5, with a zero byte before 80000001, which
        // keeps the DER value positive.
        assertTrue(Hex.toHexString(der).contains("a70702050080000001"));
        Authenticator b = new Authenticator(der);
        assertEquals(Integer.valueOf(0x80000001), b.getSeqNumber());
        assertEquals(123456, b.getMicroSeconds());
        assertEquals(32771, b.getChecksum().getType());
        assertEquals(23, b.getSubKey().getEType());
        assertEquals(time(1700000000L), b.getTime());
        assertEquals("alice", b.getClient().getNameStrings()[0]);

        // The seq-number and subkey passed as null are absent after decoding, not zero.
        EncAPRepPart part = new EncAPRepPart(new EncAPRepPart(time(1700000000L), 654321, null, null).asn1Encode());
        assertEquals(654321, part.getMicroSeconds());
        assertNull(part.getSeqNumber());
        assertNull(part.getSubKey());
        // An AP-REP parsed back keeps its enc-part etype.
        assertEquals(16, new APRep(new APRep(enc(16, new byte[] {7})).asn1Encode()).encPart.getEType());
    }

    @Test
    void krbErrorAndKrbCredRoundTrip() throws Exception {
        // as Krb5Context builds it after a failed accept
        PrincipalName sname = new PrincipalName(new String[] {"host", "server.example.com"}, 3);
        // Most optional fields are null; the error code, realm, service name and e-text must
        // survive the round trip.
        KRBError e = new KRBError(new KRBError(null, null, null, time(1700000000L), Integer.valueOf(5), 41,
            null, null, REALM, sname, "bad", null).asn1Encode());
        assertEquals(41, e.errorCode);
        assertEquals("bad", e.eText);
        assertEquals(REALM, e.realm);
        assertEquals("host", e.sname.getNameStrings()[0]);

        // A KRB-CRED with one ticket and an RC4 enc-part.
        KRBCred cred = new KRBCred(new KRBCred(new Ticket[] {ticket("krbtgt", "EXAMPLE.COM")},
            enc(23, new byte[] {5})).asn1Encode());
        assertEquals(1, cred.tickets.length);
        assertEquals("krbtgt", cred.tickets[0].getServer().getNameStrings()[0]);
        assertEquals(23, cred.encPart.getEType());

        // The start time, renew-till and addresses are left null, and the flag array sets only bit
        // 1.
        KrbCredInfo info = new KrbCredInfo(new EncryptionKey(16, new byte[24]), REALM,
            new PrincipalName(new String[] {"alice"}, 1), new TicketFlags(new boolean[] {false, true}),
            time(1700000000L), null, time(1700003600L), null, REALM, sname, null);
        HostAddress target = new HostAddress(2, new byte[] {127, 0, 0, 1});
        // Encodes the info inside an EncKrbCredPart and decodes it again; the nulls passed for
        // starttime and caddr come back as null.
        EncKrbCredPart part = new EncKrbCredPart(new EncKrbCredPart(new KrbCredInfo[] {info},
            time(1700000000L), Integer.valueOf(7), Integer.valueOf(1700000000), new HostAddress(),
            new HostAddresses(new HostAddress[] {target})).asn1Encode());
        KrbCredInfo got = part.ticketInfo[0];
        assertEquals(16, got.key.getEType());
        assertEquals("alice", got.pname.getNameStrings()[0]);
        assertEquals(REALM, got.srealm);
        assertTrue(got.flags.get(1));
        assertEquals(time(1700003600L), got.endtime);
        assertNull(got.starttime);
        assertNull(got.caddr);
    }

    @Test
    void decodingErrors() throws Exception {
        // An AP-REP is given as input where other message types are expected.
        byte[] apRep = new APRep(enc(16, new byte[] {7})).asn1Encode();
        // wrong APPLICATION tag
        assertEquals(906, assertThrows(Asn1Exception.class, () -> new APReq(apRep)).returnCode());
        assertEquals(906, assertThrows(Asn1Exception.class, () -> new Ticket(apRep)).returnCode());
        // right tag, wrong msg-type (KRB_AP_ERR_MSG_TYPE)
        byte[] wrongType = apRep.clone();
        wrongType[0] = 0x6e;     // [APPLICATION 14] around an AP-REP body
        // The outer tag now reads as AP-REQ, so decoding reaches msg-type, which still says
        // AP-REP.
        assertEquals(40, assertThrows(KrbApErrException.class, () -> new APReq(wrongType)).returnCode());
        // missing required field: a KRB-ERROR without sname
        byte[] noSname = new DERTaggedObject(true, BERTags.APPLICATION, 30, new DERSequence(new ASN1Encodable[] {
            tag(0, new ASN1Integer(5)), tag(1, new ASN1Integer(30)), tag(4, time(1700000000L).toASN1()),
            tag(5, new ASN1Integer(0)), tag(6, new ASN1Integer(6)), tag(9, REALM.toASN1()) })).getEncoded();
        assertEquals(901, assertThrows(Asn1Exception.class, () -> new KRBError(noSname)).returnCode());
        // not DER at all
        assertThrows(Asn1Exception.class, () -> new KRBCred(new byte[] {0x76, 0x05, 0x30}));
    }

    static byte[] kdc(byte[] request) throws Exception {
        // Sends one datagram to the KDC on the local host and waits up to 10000 ms for a single
        // reply. The reply is copied to its exact length because the receive buffer is 65536
        // bytes.
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(10000);
            s.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), 88));
            DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
            s.receive(p);
            return Arrays.copyOf(p.getData(), p.getLength());
        }
    }

    // RFC 4757 decryption, test-side only, to read the AS-REP enc-part
    static byte[] rc4Decrypt(byte[] key, int usage, byte[] ct) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        // K1 is HMAC-MD5 of the 4-byte little-endian key usage under the base key. The first 16
        // ciphertext bytes are the checksum, and HMAC-MD5 of that checksum under K1 gives the RC4
        // key.
        byte[] k1 = mac.doFinal(new byte[] {(byte) usage, 0, 0, 0});
        mac.init(new SecretKeySpec(k1, "HmacMD5"));
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mac.doFinal(Arrays.copyOf(ct, 16)), "ARCFOUR"));
        byte[] pt = rc4.doFinal(ct, 16, ct.length - 16);
        // The checksum must equal HMAC-MD5 of the plaintext under K1. The first 8 plaintext bytes
        // are the confounder and are dropped.
        assertArrayEquals(Arrays.copyOf(ct, 16), mac.doFinal(pt));
        return Arrays.copyOfRange(pt, 8, pt.length);
    }

    @Test
    void mitKdcReadsRequestsAndRepliesDecode() throws Exception {
        Assumptions.assumeTrue(System.getenv("KRB5_CONFIG") != null);
        PrincipalName alice = new PrincipalName(new String[] {"alice"}, 1);
        PrincipalName krbtgt = new PrincipalName(new String[] {"krbtgt", "EXAMPLE.COM"}, 2);
        // The mask keeps the nonce non-negative in 31 bits.
        int nonce = (int) (System.nanoTime() & 0x7fffffff);
        KDCReqBody body = new KDCReqBody(new KDCOptions(), alice, REALM, krbtgt, null,
            new KerberosTime(new Date(System.currentTimeMillis() + 3600000L)), null, nonce,
            new int[] {23}, null, null, null);
        // [APPLICATION 10] with pvno 5, msg-type 10 and the body as KDCReqBody encodes it.
        byte[] asReq = new DERTaggedObject(true, BERTags.APPLICATION, 10, new DERSequence(new ASN1Encodable[] {
            tag(1, new ASN1Integer(5)), tag(2, new ASN1Integer(10)),
            tag(4, ASN1Primitive.fromByteArray(body.asn1Encode())) })).getEncoded();
        KDCRep rep = new KDCRep(kdc(asReq));
        assertEquals("alice", rep.cname.getNameStrings()[0]);
        assertEquals(REALM, rep.crealm);
        assertEquals("krbtgt", rep.ticket.getServer().getNameStrings()[0]);

        // alice's arcfour-hmac key: MD4 of the UTF-16LE password; AS-REP enc-part usage 3 is 8 in RFC 4757
        byte[] pw = new String(Files.readAllBytes(Paths.get("/tmp/krb5test/alice.pw")),
            StandardCharsets.US_ASCII).trim().getBytes(StandardCharsets.UTF_16LE);
        byte[] key = new byte[16];
        MD4Digest md4 = new MD4Digest();
        md4.update(pw, 0, pw.length);
        md4.doFinal(key, 0);
        // The cipher is taken from the last field of the enc-part sequence, because a kvno may or
        // may not come before it.
        ASN1Sequence encPart = (ASN1Sequence) rep.encPart.toASN1();
        byte[] ct = ((ASN1OctetString) ((ASN1TaggedObject) encPart.getObjectAt(encPart.size() - 1))
            .getExplicitBaseObject()).getOctets();
        // Decrypting with usage 8 yields the EncKDCRepPart, whose nonce must equal the one sent.
        EncKDCRepPart part = new EncKDCRepPart(rc4Decrypt(key, 8, ct));
        assertEquals(nonce, part.nonce);
        assertEquals(23, part.key.getEType());
        assertEquals(REALM, part.srealm);
        assertTrue(krbtgt.match(part.sname));
        assertTrue(part.endtime.greaterThan(part.authtime));

        // TGS-REQ with the new TGT and an authenticator that does not decrypt: the KDC gets as far
        // as decrypting it (KRB_AP_ERR_BAD_INTEGRITY) and answers with a KRB-ERROR
        APReq apReq = new APReq(new APOptions(), rep.ticket, enc(23, new byte[64]));
        KDCReqBody tgsBody = new KDCReqBody(new KDCOptions(), alice, REALM,
            new PrincipalName(new String[] {"host", "server.example.com"}, 3), null,
            part.endtime, null, nonce + 1, new int[] {23, 16}, null, null, null);
        // A KDCReq built from an AP-REQ and a body encodes a TGS-REQ.
        byte[] reply = kdc(new KDCReq(apReq, tgsBody).asn1Encode());
        // KDCRep refuses a KRB-ERROR reply by throwing KdcErrException with the error code, and
        // KRBError then parses the same bytes.
        assertEquals(31, assertThrows(KdcErrException.class, () -> new KDCRep(reply)).returnCode());
        KRBError err = new KRBError(reply);
        assertEquals(31, err.errorCode);
        assertEquals(REALM, err.realm);
    }
}
