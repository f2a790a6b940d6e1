/*
 * Fills new byte arrays of the requested length from one SecureRandom.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounders (RFC 3961, 5.3) and other random bytes.
 */
public class Confounder {

    /**
     * One static instance is reused by every call instead of being created each time.
     */
    private static final SecureRandom random = new SecureRandom();

    public static byte[] generate(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
