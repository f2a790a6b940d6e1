/*
 * Carries a protocol error code, optionally with a message and its arguments passed on to
 * KrbException. Ticket and KerberosTime throw it when a version, message type or microsecond value
 * is rejected.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos error of this kind, with its protocol error code.
 */
public class KrbApErrException extends KrbException {

    public KrbApErrException(int returnCode) {
        super(returnCode);
    }

    public KrbApErrException(int returnCode, String message, Object[] args) {
        super(returnCode, message, args);
    }
}
