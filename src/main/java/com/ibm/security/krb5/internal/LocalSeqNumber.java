/*
 * Supplies Kerberos sequence numbers from an int counter with a random or given start.
 */
package com.ibm.security.krb5.internal;

import java.security.SecureRandom;

/**
 * A local sequence number: current() is the next number to use, step() uses
 * it and advances (32-bit, wrapping). The random initial value is below 2^30.
 */
public class LocalSeqNumber implements SeqNumber {

    private int seq;

    public LocalSeqNumber() {
        // The mask keeps the low 30 bits, giving a start between 0 and 1073741823.
        this(new SecureRandom().nextInt() & 0x3fffffff);
    }

    public LocalSeqNumber(int start) {
        seq = start;
    }

    public int current() {
        return seq;
    }

    public int step() {
        // Returns the number in use and then advances. Past Integer.MAX_VALUE the counter wraps to
        // Integer.MIN_VALUE.
        return seq++;
    }

    public void init(int start) {
        seq = start;
    }
}
