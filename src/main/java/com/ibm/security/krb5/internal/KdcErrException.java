/*
 * Carries an error code from a KDC reply; KDCRep throws it with a KRB-ERROR's error-code.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos error of this kind, with its protocol error code.
 */
public class KdcErrException extends KrbException {

    public KdcErrException(int returnCode) {
        super(returnCode);
    }
}
