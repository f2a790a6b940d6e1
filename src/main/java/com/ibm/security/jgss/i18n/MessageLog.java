/*
 * Turns the mechanism's error texts into thrown exceptions or printed warnings. Every throwing
 * overload passes through format, which applies MessageFormat only when arguments are given, so
 * plain texts containing braces or apostrophes pass through untouched. None of the throw methods
 * returns normally.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Reports the mechanism's errors. The methods that take a GSS major code, and
 * those whose callers report through GSSException, throw
 * GSSException(major, minor, text); the ones called where no GSSException can
 * be thrown throw an unchecked exception.
 */
public class MessageLog {

    private MessageLog() {
    }

    /** Throws GSSException(major, minor, message formatted with args). */
    public static void throwGSSException(int major, int minor, String message, Object[] args) throws GSSException {
        // Major and minor codes pass straight through, and a null message stays null.
        throw new GSSException(major, minor, format(message, args));
    }

    public static void throwGSSException(int major, int minor, String message) throws GSSException {
        throwGSSException(major, minor, message, null);
    }

    /** Throws GSSException(FAILURE, 0, message formatted with args). */
    public static void throwGSSException(String message, Object[] args) throws GSSException {
        // FAILURE with minor 0 is the code used when the caller gives no more specific major
        // status.
        throwGSSException(GSSException.FAILURE, 0, message, args);
    }

    public static void throwGSSException(String message) throws GSSException {
        throwGSSException(GSSException.FAILURE, 0, message, null);
    }

    /** Throws an unchecked exception for an error outside a GSS call. */
    public static void throwIllegalArgumentException(String message, Object[] args) {
        throw new IllegalArgumentException(format(message, args));
    }

    public static void throwIllegalArgumentException(String message) {
        throwIllegalArgumentException(message, null);
    }

    static String format(String message, Object[] args) {
        // Example: format("bad {0}", new Object[]{"key"}) gives "bad key". With null args the
        // pattern is returned as is, so an apostrophe is kept instead of being taken as a
        // MessageFormat quote.
        return (message == null || args == null) ? message : MessageFormat.format(message, args);
    }

    public static void unsupported(String message) {
        // Unlike the other helpers, the message is used without formatting.
        throw new UnsupportedOperationException(message);
    }

    /** A warning does not stop the caller: it is printed. */
    public static void warning(String message) {
        // Goes to standard error unformatted and returns, so the caller continues after the
        // warning.
        System.err.println(message);
    }
}
