package com.ibm.security.jgss.i18n;

/**
 * Reports a missing argument to a crypto routine (unchecked).
 */
public class Messages {

    private Messages() {
    }

    public static void reportNullArgument(String name) {
        MessageLog.invalid(name, null);
    }
}
