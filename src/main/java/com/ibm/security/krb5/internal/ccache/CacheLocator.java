/*
 * Picks the default cache path from the environment, falling back to a per-user path under /tmp
 * built from the numeric uid.
 */
package com.ibm.security.krb5.internal.ccache;

import com.sun.security.auth.module.UnixSystem;

/**
 * Finds the default credential cache file: KRB5CCNAME (with or without
 * its FILE: prefix), else /tmp/krb5cc_<uid>.
 */
public class CacheLocator {

    public static String getDefaultCacheName() {
        String name = System.getenv("KRB5CCNAME");
        if (name == null)
            return "/tmp/krb5cc_" + new UnixSystem().getUid();
        // The prefix test ignores case, so "file:/x" yields "/x"; any other value is returned
        // unchanged.
        return name.regionMatches(true, 0, "FILE:", 0, 5) ? name.substring(5) : name;
    }
}
