/*
 * Empty abstract base class with only a no-argument constructor; the subclasses supply all
 * behaviour.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * Base of the plain digest checksums.
 */
public abstract class ChecksumBase {

    public ChecksumBase() {
    }
}
