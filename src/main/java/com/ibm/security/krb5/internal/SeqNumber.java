/*
 * Lets callers read the next sequence number, or consume it and advance.
 */
package com.ibm.security.krb5.internal;

/**
 * A Kerberos message sequence number.
 */
public interface SeqNumber {

    public int current();

    public int step();
}
