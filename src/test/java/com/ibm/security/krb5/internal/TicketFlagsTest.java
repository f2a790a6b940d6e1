/*
 * Checks that TicketFlags, KDCOptions and APOptions write their flags as a 32-bit DER BIT STRING,
 * where flag 0 is the most significant bit of the first content byte, and read them back with
 * parse.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.KDCOptions;

import org.junit.jupiter.api.Test;

class TicketFlagsTest {

    @Test
    void bitsNumberedAsRfc4120InA32BitString() throws Exception {
        // ccache flags: 12 booleans, index = RFC bit (1 forwardable, 7 invalid)
        boolean[] f = new boolean[12];
        f[1] = true;
        f[7] = true;
        byte[] der = new TicketFlags(f).toASN1().getEncoded();
        // Tag 0x03, length 5, zero unused bits, then four flag bytes; flags 1 and 7 give 0x40 |
        // 0x01 = 0x41 in the first byte and leave the rest zero.
        assertArrayEquals(new byte[] {0x03, 0x05, 0x00, 0x41, 0x00, 0x00, 0x00}, der);
        TicketFlags back = TicketFlags.parse(new TicketFlags(f).toASN1());
        // Flag 40 lies past the 32 encoded bits and still reads as false rather than throwing.
        assertTrue(back.get(1) && back.get(7) && !back.get(8) && !back.get(40));

        KDCOptions k = new KDCOptions();
        k.set(2, true);   // forwarded
        k.set(27, true);  // renewable-ok
        // Flag 2 gives 0x20 in byte 0; flag 27 falls in byte 3 (flags 24 to 31), fourth from its
        // top bit, giving 0x10.
        assertArrayEquals(new byte[] {0x03, 0x05, 0x00, 0x20, 0x00, 0x00, 0x10}, k.toASN1().getEncoded());
        assertTrue(KDCOptions.parse(k.toASN1()).get(27));

        APOptions a = new APOptions();
        a.set(2, true);   // mutual-required
        APOptions ab = APOptions.parse(a.toASN1());
        assertTrue(ab.get(2) && !ab.get(1));
    }
}
