/*
 * Checks that LocalSeqNumber.step returns the current value and then advances by one with 32-bit
 * wraparound, and that the no-argument constructor starts somewhere in 0 to 2^30 - 1.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LocalSeqNumberTest {

    @Test
    void stepUsesCurrentThenAdvancesAndWraps() {
        LocalSeqNumber s = new LocalSeqNumber(-1);   // 0xffffffff
        // -1 is the largest unsigned 32-bit value, so one step wraps it to 0.
        assertEquals(-1, s.step());
        assertEquals(0, s.current());
        s.init(Integer.MAX_VALUE);
        s.step();
        assertEquals(Integer.MIN_VALUE, s.current());  // 0x80000000, still 32-bit unsigned order
        for (int i = 0; i < 20; i++) {
            int r = new LocalSeqNumber().current();
            assertTrue(r >= 0 && r < (1 << 30));
        }
    }
}
