package com.ibm.security.jgss.mech.krb5;

import java.io.InputStream;
import java.security.Key;

import javax.crypto.SecretKey;

import org.ietf.jgss.GSSException;

abstract class DesKeys {

    DesKeys() {
    }

    DesKeys decode(byte[] token) throws GSSException {
        throw new UnsupportedOperationException();
    }

    DesKeys parse() throws GSSException {
        throw new UnsupportedOperationException();
    }

    DesKeys unwrap() throws GSSException {
        throw new UnsupportedOperationException();
    }

    byte[] computeMic() throws GSSException {
        throw new UnsupportedOperationException();
    }

    byte[] encode() throws GSSException {
        throw new UnsupportedOperationException();
    }

    byte[] encodeToken(byte[] body) throws GSSException {
        throw new UnsupportedOperationException();
    }

    byte[] frameToken(byte[] body) throws GSSException {
        throw new UnsupportedOperationException();
    }

    int getFlags() throws GSSException {
        throw new UnsupportedOperationException();
    }

    int getSeqNumber() throws GSSException {
        throw new UnsupportedOperationException();
    }

    static DesKeys fromStream(InputStream in) throws GSSException {
        throw new UnsupportedOperationException();
    }

    static Key toKey(byte[] key) {
        throw new UnsupportedOperationException();
    }

    static SecretKey createSecretKey(byte[] key) {
        throw new UnsupportedOperationException();
    }

    static SecretKey makeKey(byte[] key) throws GSSException {
        throw new UnsupportedOperationException();
    }

    static byte[] copyToken(byte[] buf, int off, int len) {
        throw new UnsupportedOperationException();
    }

    static byte[] fromBytes(byte[] buf, int off, int len) {
        throw new UnsupportedOperationException();
    }

    static byte[] intToBytes(int value) {
        throw new UnsupportedOperationException();
    }

    static byte[] intToBytesOfLength(int value, int length) {
        throw new UnsupportedOperationException();
    }

    static byte[] readToken(InputStream in) throws GSSException {
        throw new UnsupportedOperationException();
    }

    static byte[] readTokenFromBytes(byte[] buf, int off, int len) {
        throw new UnsupportedOperationException();
    }

    static byte[] readTokenFromStream(InputStream in) throws GSSException {
        throw new UnsupportedOperationException();
    }

    static int bytesToInt(byte[] b) {
        throw new UnsupportedOperationException();
    }

    static int bytesToIntOfLength(byte[] b, int length) {
        throw new UnsupportedOperationException();
    }

    static int readInt(byte[] b) {
        throw new UnsupportedOperationException();
    }

    static void writeInt(int value, byte[] b) {
        throw new UnsupportedOperationException();
    }

    static void writeInt(int value, byte[] b, int off) {
        throw new UnsupportedOperationException();
    }
}
