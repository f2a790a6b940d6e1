/*
 * Checks KerberosTime: its DER GeneralizedTime holds whole seconds only, microseconds are set
 * separately with a range check, and the clock-skew tests use either a default window or the
 * clockskew value from krb5.conf.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Primitive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KerberosTimeTest {

    @Test
    void derIsWholeSecondsAndMicrosecondsComeSeparately() throws Exception {
        KerberosTime t = new KerberosTime(1700000000123L);
        // Bytes 2 to 16 skip the tag and length byte and hold the 15-character time string; the
        // 123 ms are not in it.
        assertArrayEquals("20231114221320Z".getBytes("US-ASCII"),
            Arrays.copyOfRange(t.toASN1().getEncoded(), 2, 17));
        KerberosTime back = KerberosTime.parse(ASN1Primitive.fromByteArray(t.toASN1().getEncoded()));
        // The parsed time therefore ends in 000 ms.
        assertEquals(1700000000000L, back.getTime());
        // as a reply check does: both sides set the same cusec, then compare
        back.setMicroSeconds(123456);
        t.setMicroSeconds(123456);
        assertEquals(t, back);
        // setMicroSeconds(123456) restores the millisecond part: 123456 microseconds is 123 ms, so
        // the value is the original one again.
        assertEquals(1700000000123L, back.getTime());
        // 1000000 microseconds is a full second and is rejected.
        assertThrows(KrbApErrException.class, () -> back.setMicroSeconds(1000000));
        assertTrue(new KerberosTime(false).isZero());
        assertTrue(back.greaterThan(new KerberosTime(1700000000122L)));
    }

    @Test
    void clockSkewDefaultAndConfigured(@TempDir Path dir) throws Exception {
        long now = System.currentTimeMillis();
        String old = System.getProperty("java.security.krb5.conf");
        Path conf = dir.resolve("krb5.conf");
        Files.writeString(conf, "[libdefaults]\n clockskew = 10\n");
        try {
            // A path to a file that does not exist leaves the default skew in force. 299 s in the
            // past is inside it and 301 s is outside, so the window is 300 s.
            System.setProperty("java.security.krb5.conf", dir.resolve("none.conf").toString());
            assertTrue(new KerberosTime(now - 299000L).inClockSkew());
            assertFalse(new KerberosTime(now - 301000L).inClockSkew());
            // greaterThanWRTClockSkew needs a lead larger than the skew: 301 s ahead counts and
            // 299 s does not.
            assertTrue(new KerberosTime(now + 301000L).greaterThanWRTClockSkew(new KerberosTime(now)));
            assertFalse(new KerberosTime(now + 299000L).greaterThanWRTClockSkew(new KerberosTime(now)));
            System.setProperty("java.security.krb5.conf", conf.toString());
            // With clockskew = 10 in the file, 20 s in the past is outside the window.
            assertFalse(new KerberosTime(now - 20000L).inClockSkew());
        } finally {
            // The earlier property value is restored, or the property is cleared, so later tests
            // see the JVM's previous setting.
            if (old == null)
                System.clearProperty("java.security.krb5.conf");
            else
                System.setProperty("java.security.krb5.conf", old);
        }
    }
}
