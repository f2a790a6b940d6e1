/*
 * A KrbException subtype carrying only a return code, which the DER decoders here throw on
 * malformed input.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos error of this kind, with its protocol error code.
 */
public class Asn1Exception extends KrbException {

    public Asn1Exception(int returnCode) {
        super(returnCode);
    }
}
