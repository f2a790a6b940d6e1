/*
 * Gives the mechanism one framework setting taken from the system properties.
 */
package com.ibm.security.jgss;

/**
 * The GSS framework's settings that the mechanism reads.
 */
public class GSSManagerImpl {

    /**
     * Whether credentials come only from the current Subject: the system property
     * javax.security.auth.useSubjectCredsOnly, true unless it is "false".
     */
    public static boolean useSubjectCredsOnly() {
        // Compared without regard to case and read on every call, so FALSE also turns it off and
        // later changes take effect.
        return !"false".equalsIgnoreCase(System.getProperty("javax.security.auth.useSubjectCredsOnly"));
    }
}
