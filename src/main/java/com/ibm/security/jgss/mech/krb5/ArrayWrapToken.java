/*
 * Gives the array-based DES and DES3 wrap token its own type. Every constructor argument goes
 * unchanged to WrapToken3, which does all the work.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The DES and DES3 wrap token made from a byte array (Krb5Token.createToken): WrapToken3.
 */
class ArrayWrapToken extends WrapToken3 {

    ArrayWrapToken(int mode, byte[] data, int offset, int length, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, KrbAlgorithmPair algorithm) throws GSSException {
        super(mode, data, offset, length, prop, seqNumber, initiator, key, algorithm);
    }
}
