package com.ibm.security.jgss.i18n;

/**
 * Reports an invalid argument to a crypto routine (unchecked).
 */
public class ArgumentCheck {

    private ArgumentCheck() {
    }

    public static void reportInvalid(String message) {
        MessageLog.invalid(message, null);
    }
}
