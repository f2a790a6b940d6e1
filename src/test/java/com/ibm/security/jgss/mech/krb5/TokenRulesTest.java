/*
 * Pins the encoding rules beneath the per-message tokens: header bytes, sign and seal algorithm
 * codes, GSS framing, integer byte order, and sequence-number checks in Krb5Context. Most tests
 * run offline on TokenJobsTest's keys, MSG, received and stopsIn. The last two build alice's
 * context from the realm (skipped without KRB5_CONFIG) and set private Krb5Context fields by
 * reflection, which puts the context in a post-establishment state without a real exchange.
 */
package com.ibm.security.jgss.mech.krb5;

import static com.ibm.security.jgss.mech.krb5.TokenJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.internal.LocalSeqNumber;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HexFormat;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

/** The rules under the per-message tokens: headers, algorithm bytes, framing, field byte order, sequence checks. */
class TokenRulesTest {

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    @Test
    void headersAreBuiltAndParsed() throws Exception {
        Krb5Token sealed = Krb5Token.createToken(1, MSG, 0, MSG.length, new MessageProp(0, true), 1, true, DES3);
        Krb5Token plain = Krb5Token.createToken(1, MSG, 0, MSG.length, new MessageProp(0, false), 1, true, RC4);
        // Reading the bytes with the algorithmBytes table gives token id 0201, sign 0400
        // (algorithm 5), seal 0200 (algorithm 8, because privacy is asked for) and filler ffff.
        assertEquals("020104000200ffff", hex(sealed.buildHeader()));
        // Without privacy the arcfour header has sign 1100 (algorithm 4) and seal ffff (algorithm
        // 9, none).
        assertEquals("02011100ffffffff", hex(plain.buildHeader()));
        // The des MIC header is id 0101 and sign 0000 (algorithm 2), followed by four ffff bytes.
        assertEquals("01010000ffffffff", hex(WrapToken.createFromBytes(1, MSG, 0, 1, new MessageProp(false), 1, true, DES).buildHeader()));

        // a DES3 wrap token without privacy still carries the 20-byte HMAC-SHA1 checksum
        byte[] body = new byte[8 + 8 + 20 + 3];
        System.arraycopy(HexFormat.of().parseHex("02010400ffffffff"), 0, body, 0, 8);
        // Byte 16 is the first checksum byte, and byte 36 is the first data byte.
        body[16] = 7;
        body[36] = 9;
        EncryptedToken et = sealed.parseToken(body);
        assertEquals(5, et.getSignAlg());       // signing algorithm
        assertEquals(9, et.getSealAlg());       // sealing algorithm: none
        assertEquals(7, et.getChecksum()[0]);
        assertEquals(20, et.getChecksum().length);
        assertArrayEquals(new byte[] {9, 0, 0}, et.getEncryptedData());
        body[0] = 1;                            // a MIC token id
        // parseToken checks the token id, so a MIC id in a wrap token is DEFECTIVE_TOKEN.
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class, () -> sealed.parseToken(body)).getMajor());

        // A MIC token is the header, an 8-byte sequence number and an 8-byte checksum, with no
        // data.
        byte[] mic = HexFormat.of().parseHex("01011100ffffffff" + "1111111111111111" + "2222222222222222");
        TokenHeader th = WrapToken.createFromBytes(1, MSG, 0, 1, new MessageProp(false), 1, true, RC4).parseHeader(mic);
        assertEquals(4, th.getSignAlg());
        assertEquals("1111111111111111", hex(th.getSeqNumber()));
        assertEquals("2222222222222222", hex(th.getChecksum()));
    }

    @Test
    void algorithmBytes() throws GSSException {
        // Pairs of algorithm number and the first sign byte; the second sign byte is always 0.
        int[][] sign = {{2, 0x00}, {4, 0x11}, {5, 0x04}};
        for (int[] s : sign) {
            byte[] b = new KrbAlgorithmPair(s[0], 6).toSignAlgBytes();
            assertArrayEquals(new byte[] {(byte) s[1], 0}, b);
            assertEquals(s[0], KrbAlgorithmPair.parseSignAlg(b));
        }
        // Seal codes are two big-endian bytes: algorithm 8 gives 02 00.
        int[][] seal = {{6, 0x0000}, {7, 0x1000}, {8, 0x0200}, {9, 0xffff}};
        for (int[] s : seal) {
            byte[] b = new KrbAlgorithmPair(2, s[0]).toSealAlgBytes();
            assertArrayEquals(new byte[] {(byte) (s[1] >> 8), (byte) s[1]}, b);
            assertEquals(s[0], KrbAlgorithmPair.parseSealAlg(b));
        }
        // A code outside the tables is refused with BAD_QOP in either direction.
        assertEquals(GSSException.BAD_QOP, assertThrows(GSSException.class, () -> KrbAlgorithmPair.parseSignAlg(new byte[] {0x10, 0})).getMajor());
        assertEquals(GSSException.BAD_QOP, assertThrows(GSSException.class, () -> KrbAlgorithmPair.parseSealAlg(new byte[] {0x10, 1})).getMajor());
    }

    @Test
    void framing() throws GSSException {
        // Any token can frame a body; this one is used only through DesKeys' framing methods.
        DesKeys any = Krb5Token.createToken(1, MSG, 0, 1, new MessageProp(false), 1, true, RC4);
        // 300 bytes forces a long-form DER length, and the marked first and last bytes show the
        // body survives intact.
        byte[] body = new byte[300];
        body[0] = 2;
        body[299] = 5;
        byte[] tok = any.encodeToken(body);
        // 0x60, long-form length 2+9+2... = 0x82 01 37, OID 1.2.840.113554.1.2.2, body
        assertEquals("6082013706092a864886f712010202", hex(Arrays.copyOf(tok, 15)));
        // 0x0137 = 311 is the 11-byte OID element plus the 300-byte body; reading from bytes or
        // from a stream strips the framing again.
        assertArrayEquals(body, DesKeys.readTokenFromBytes(tok, 0, tok.length));
        assertArrayEquals(body, DesKeys.readTokenFromStream(new ByteArrayInputStream(tok)));
        byte[] shortTok = any.encodeToken(new byte[] {1, 1});
        // A 2-byte body gets the short form: 0x0d = 13 = 11 + 2.
        assertEquals("600d06092a864886f7120102020101", hex(shortTok));

        byte[] badTag = shortTok.clone();
        badTag[0] = 0x61;
        byte[] badOid = shortTok.clone();
        // Index 12 is the last OID content byte, after the tag, length and the OID's own tag and
        // length at 0 to 3; changing it names another mechanism.
        badOid[12] = 3;
        // The length field still claims 311 bytes but one is missing.
        byte[] truncated = Arrays.copyOf(tok, tok.length - 1);
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class, () -> DesKeys.readTokenFromBytes(badTag, 0, badTag.length)).getMajor());
        assertEquals(GSSException.BAD_MECH, assertThrows(GSSException.class, () -> DesKeys.readTokenFromBytes(badOid, 0, badOid.length)).getMajor());
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class, () -> DesKeys.readTokenFromBytes(truncated, 0, truncated.length)).getMajor());
    }

    @Test
    void fieldByteOrder() {
        // RFC 1964/4121 fields are little-endian; RC4 sequence numbers and key usages big-endian
        assertEquals("04030201", hex(DesKeys.intToBytes(0x01020304)));
        assertEquals(0x01020304, DesKeys.bytesToInt(DesKeys.intToBytes(0x01020304)));
        assertEquals(0x0102, DesKeys.bytesToIntOfLength(DesKeys.intToBytesOfLength(0x0102, 2), 2));
        byte[] b = new byte[5];
        // writeInt is big-endian and fills only the first four of the five bytes.
        DesKeys.writeInt(0x01020304, b);
        assertEquals("0102030400", hex(b));
        assertEquals(0x01020304, DesKeys.readInt(b));
    }

    /** alice's initiator context for the test realm's service, from her ccache. */
    private static Krb5Context aliceContext() throws GSSException {
        assumeTrue(System.getenv("KRB5_CONFIG") != null);
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        Krb5MechFactory factory = new Krb5MechFactory();
        GSSNameSpi service = factory.getNameElement("host/server.example.com@EXAMPLE.COM", GSSName.NT_USER_NAME);
        GSSNameSpi alice = factory.getNameElement("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
        Krb5Context ctx = (Krb5Context) factory.getMechanismContext(service,
                factory.getCredentialElement(alice, 0, 0, GSSCredential.INITIATE_ONLY), 600);
        // The property is cleared right after acquisition, because this class has no AfterEach.
        System.clearProperty("javax.security.auth.useSubjectCredsOnly");
        return ctx;
    }

    /**
     * Overwrites a private Krb5Context field so that a test can start from a state the public API
     * reaches only through an exchange.
     */
    private static void setField(Krb5Context ctx, String name, Object value) throws ReflectiveOperationException {
        Field f = Krb5Context.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(ctx, value);
    }

    @Test
    void streamVerifyMicUnwrapsTheToken() throws Exception {
        Krb5Context ctx = aliceContext();
        // With protReady and an arcfour session key, verifyMIC proceeds as on an established
        // context.
        setField(ctx, "protReady", true);
        setField(ctx, "sessionKey", RC4);
        // the MIC token is unwrapped (its sequence number key is made) rather than only read
        byte[] rc4 = received(new byte[] {1, 1, 17, 0, -1, -1, -1, -1}, 8, 0);
        stopsIn("SeqNumberKey.<init>", () -> ctx.verifyMIC(new ByteArrayInputStream(rc4), new ByteArrayInputStream(MSG), new MessageProp(false)));
    }

    @Test
    void sequenceNumbersAreCheckedFromTheAnnouncedOne() throws Exception {
        Krb5Context ctx = aliceContext();
        ctx.requestSequenceDet(true);
        // the peer announced 1000 in its AP-REQ/AP-REP: the context expects it as the first token's
        LocalSeqNumber expected = new LocalSeqNumber(1000);
        // The context's remote sequence counter is replaced with one starting at 1000.
        setField(ctx, "remoteSeq", expected);
        Method check = Krb5Context.class.getDeclaredMethod("checkSeqNumber", MessageProp.class, Krb5Token.class);
        check.setAccessible(true);
        int[] seqs = {1000, 1001, 1001, 1004};  // in order from the announced one, earlier (again), gap
        MessageProp[] props = new MessageProp[4];
        for (int i = 0; i < 4; i++) {
            props[i] = new MessageProp(false);
            byte[] none = new byte[0];
            try {
                // Each call passes an empty ArrayWrapToken carrying seqs[i]; checkSeqNumber marks
                // the matching MessageProp as unsequenced or gap.
                check.invoke(ctx, props[i], new ArrayWrapToken(3, none, 0, 0, new MessageProp(false), seqs[i], false, DES3, new KrbAlgorithmPair(5, 8)));
            } catch (InvocationTargetException e) {
                // The reflective wrapper is stripped so that the check's own exception reaches the
                // test.
                throw (Exception) e.getCause();
            }
        }
        assertFalse(props[0].isUnseqToken() || props[0].isGapToken());
        assertFalse(props[1].isUnseqToken() || props[1].isGapToken());
        assertTrue(props[2].isUnseqToken() && !props[2].isGapToken());
        assertTrue(props[3].isGapToken() && !props[3].isUnseqToken());
        // 1000 and 1001 each advance the counter; the repeated 1001 and the gap at 1004 leave it
        // at 1002.
        assertEquals(1002, expected.current());
    }
}
