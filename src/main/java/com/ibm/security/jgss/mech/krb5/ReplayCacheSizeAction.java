/*
 * Packages the read of the replay cache size property as a PrivilegedAction, so a caller can run
 * it with the mechanism's permissions.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the configured size of the authenticator replay cache: the Integer of
 * the system property, or null when it is unset or not a number.
 */
class ReplayCacheSizeAction implements PrivilegedAction {

    static final String PROPERTY = "jgss.krb5.replayCacheSize";

    public Object run() {
        // The property is read anew on each run.
        return Integer.getInteger(PROPERTY);
    }
}
