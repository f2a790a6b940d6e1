/*
 * Reads the user.name system property inside a PrivilegedAction, so callers can fetch it with
 * elevated rights.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the user name (system property user.name) that DefaultPrincipal
 * joins with the default realm.
 */
public class DefaultCachePathAction implements PrivilegedAction {

    public DefaultCachePathAction() {
    }

    public Object run() {
        // Returns null if the property is not set.
        return System.getProperty("user.name");
    }
}
