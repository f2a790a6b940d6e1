/*
 * Carries a protocol error code, passed unchanged to KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos error of this kind, with its protocol error code.
 */
public class RealmException extends KrbException {

    public RealmException(int returnCode) {
        super(returnCode);
    }
}
