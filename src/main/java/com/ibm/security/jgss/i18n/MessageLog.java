package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Reports the mechanism's errors. The methods that take a GSS major code, and
 * those whose callers report through GSSException, throw
 * GSSException(major, minor, text); the ones called where no GSSException can
 * be thrown throw an unchecked exception. The name variants are the names the
 * callers use for the same report.
 */
public class MessageLog {

    private MessageLog() {
    }

    /** Throws GSSException(major, minor, message formatted with args). */
    public static void fail(int major, int minor, String message, Object[] args) throws GSSException {
        throw new GSSException(major, minor, format(message, args));
    }

    /** Throws an unchecked exception for an error outside a GSS call. */
    public static void invalid(String message, Object[] args) {
        throw new IllegalArgumentException(format(message, args));
    }

    static String format(String message, Object[] args) {
        return (message == null || args == null) ? message : MessageFormat.format(message, args);
    }

    public static void error(String message) {
        invalid(message, null);
    }

    public static void error(String message, Object[] args) {
        invalid(message, args);
    }

    public static void invalidArgument(String message) {
        invalid(message, null);
    }

    public static void invalidArgument(String message, Object[] args) {
        invalid(message, args);
    }

    public static void log(String message) {
        invalid(message, null);
    }

    public static void reportError(String message) {
        invalid(message, null);
    }

    public static void unsupported(String message) {
        throw new UnsupportedOperationException(message);
    }

    /** A warning does not stop the caller: it is printed. */
    public static void warning(String message) {
        System.err.println(message);
    }

    public static void report(String message, Object[] args) throws GSSException {
        fail(GSSException.FAILURE, 0, message, args);
    }

    public static void reportInternalError(String message) throws GSSException {
        fail(GSSException.FAILURE, 0, message, null);
    }

    public static void raiseNullArgument(String message) throws GSSException {
        fail(GSSException.FAILURE, 0, message, null);
    }

    public static void throwNullArgumentError(String message) throws GSSException {
        fail(GSSException.FAILURE, 0, message, null);
    }

    public static void error(int major, int minor, String message) throws GSSException {
        fail(major, minor, message, null);
    }

    public static void errorWithArgs(int major, int minor, String message, Object[] args) throws GSSException {
        fail(major, minor, message, args);
    }

    public static void log(int major, int minor, String message) throws GSSException {
        fail(major, minor, message, null);
    }

    public static void log(int major, int minor, String message, Object[] args) throws GSSException {
        fail(major, minor, message, args);
    }

    public static void raiseError(int major, int minor, String message) throws GSSException {
        fail(major, minor, message, null);
    }

    public static void raiseErrorWithArgs(int major, int minor, String message, Object[] args) throws GSSException {
        fail(major, minor, message, args);
    }

    public static void raiseGSSException(int major, int minor, String message) throws GSSException {
        fail(major, minor, message, null);
    }

    public static void raiseGSSException(int major, int minor, String message, Object[] args) throws GSSException {
        fail(major, minor, message, args);
    }

    public static void report(int major, int minor, String message) throws GSSException {
        fail(major, minor, message, null);
    }

    public static void report(int major, int minor, String message, Object[] args) throws GSSException {
        fail(major, minor, message, args);
    }

    /** The message is taken as it is, not as a pattern. */
    public static void report(int major, int minor, String message, boolean verbatim) throws GSSException {
        fail(major, minor, message, null);
    }

    public static void reportError(int major, int minor, String message) throws GSSException {
        fail(major, minor, message, null);
    }

    public static void reportError(int major, int minor, String message, Object[] args) throws GSSException {
        fail(major, minor, message, args);
    }

    public static void throwError(int major, int minor, String message) throws GSSException {
        fail(major, minor, message, null);
    }

    public static void throwErrorWithArgs(int major, int minor, String message, Object[] args) throws GSSException {
        fail(major, minor, message, args);
    }

    public static void throwException(int major, int minor, String message) throws GSSException {
        fail(major, minor, message, null);
    }

    public static void throwFormattedException(int major, int minor, String message, Object[] args) throws GSSException {
        fail(major, minor, message, args);
    }

    public static void throwGSSException(int major, int minor, String message) throws GSSException {
        fail(major, minor, message, null);
    }

    public static void throwGSSException(int major, int minor, String message, Object[] args) throws GSSException {
        fail(major, minor, message, args);
    }

    public static void throwGSSExceptionNoArgs(int major, int minor, String message) throws GSSException {
        fail(major, minor, message, null);
    }

    public static void throwGssException(int major, int minor, String message) throws GSSException {
        fail(major, minor, message, null);
    }

    public static void throwGssException(int major, int minor, String message, Object[] args) throws GSSException {
        fail(major, minor, message, args);
    }
}
