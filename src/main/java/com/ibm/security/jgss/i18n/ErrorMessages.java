package com.ibm.security.jgss.i18n;

/**
 * Reports errors found in Kerberos files (credential caches); the callers
 * cannot throw GSSException, so these throw an unchecked exception.
 */
public class ErrorMessages {

    private ErrorMessages() {
    }

    public static void reportError(String message) {
        MessageLog.invalid(message, null);
    }

    public static void reportErrorWithArgs(String message, Object[] args) {
        MessageLog.invalid(message, args);
    }
}
