/*
 * Holds an OID constant built once when the class loads.
 */
package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framework's name constants that mechanisms read.
 */
public class GSSNameImpl {

    /** The host-based service name type of RFC 2743 (section 4.1). */
    public static final Oid NT_HOSTBASED_SERVICE_RFC2743 = oid("1.3.6.1.5.6.2");

    /**
     * Wraps the checked GSSException of the Oid constructor so a static field can use it; a
     * malformed string makes class initialisation fail.
     */
    private static Oid oid(String s) {
        try {
            return new Oid(s);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }
}
