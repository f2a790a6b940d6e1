package com.ibm.security.jgss.i18n;

import com.ibm.security.krb5.*;
import com.ibm.security.krb5.internal.*;
import com.ibm.security.krb5.internal.ccache.*;
import com.ibm.security.krb5.internal.crypto.*;
import com.ibm.security.jgss.spi.*;
import java.util.*;
import java.io.*;
import java.net.*;
import java.security.*;
import javax.crypto.*;
import org.ietf.jgss.*;

public class MessageLog {

    public static void error(String a0) {
        throw new UnsupportedOperationException();
    }

    public static void error(String a0, Object[] a1) {
        throw new UnsupportedOperationException();
    }

    public static void error(int a0, int a1, String a2) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void errorWithArgs(int a0, int a1, String a2, Object[] a3) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void invalidArgument(String a0) {
        throw new UnsupportedOperationException();
    }

    public static void invalidArgument(String a0, Object[] a1) {
        throw new UnsupportedOperationException();
    }

    public static void log(String a0) {
        throw new UnsupportedOperationException();
    }

    public static void log(int a0, int a1, String a2) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void log(int a0, int a1, String a2, Object[] a3) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void raiseError(int a0, int a1, String a2) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void raiseErrorWithArgs(int a0, int a1, String a2, Object[] a3) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void raiseGSSException(int a0, int a1, String a2) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void raiseGSSException(int a0, int a1, String a2, Object[] a3) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void raiseNullArgument(String a0) {
        throw new UnsupportedOperationException();
    }

    public static void report(String a0, Object[] a1) {
        throw new UnsupportedOperationException();
    }

    public static void report(int a0, int a1, String a2) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void report(int a0, int a1, String a2, Object[] a3) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void report(int a0, int a1, String a2, boolean a3) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void reportError(String a0) {
        throw new UnsupportedOperationException();
    }

    public static void reportError(int a0, int a1, String a2) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void reportError(int a0, int a1, String a2, Object[] a3) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void reportInternalError(String a0) {
        throw new UnsupportedOperationException();
    }

    public static void throwError(int a0, int a1, String a2) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void throwErrorWithArgs(int a0, int a1, String a2, Object[] a3) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void throwException(int a0, int a1, String a2) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void throwFormattedException(int a0, int a1, String a2, Object[] a3) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void throwGSSException(int a0, int a1, String a2) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void throwGSSException(int a0, int a1, String a2, Object[] a3) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void throwGSSExceptionNoArgs(int a0, int a1, String a2) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void throwGssException(int a0, int a1, String a2) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void throwGssException(int a0, int a1, String a2, Object[] a3) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public static void throwNullArgumentError(String a0) {
        throw new UnsupportedOperationException();
    }

    public static void unsupported(String a0) {
        throw new UnsupportedOperationException();
    }

    public static void warning(String a0) {
        throw new UnsupportedOperationException();
    }
}
