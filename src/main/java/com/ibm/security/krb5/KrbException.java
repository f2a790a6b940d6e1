/*
 * Builds exception messages either from a class-name prefix and a MessageFormat pattern or from a
 * numeric return code; only the two int constructors set returnCode, so the others report 0.
 */
package com.ibm.security.krb5;

import java.text.MessageFormat;

/**
 * A Kerberos error: a protocol error code (RFC 4120, 7.5.9) and its text.
 */
public class KrbException extends Exception {

    // Switches of the alternative code paths; false selects the normal path.
    public static boolean alternatePath;
    public static boolean flowFlag;
    public static boolean internalFlag;

    private int returnCode;

    public KrbException(String className, String message, Object[] args) {
        super(format(className, message, args));
    }

    public KrbException(String className, String message, boolean verbatim) {
        super(verbatim ? message : format(className, message, null));
    }

    public KrbException(int returnCode) {
        super("KRB error " + returnCode);
        this.returnCode = returnCode;
    }

    public KrbException(int returnCode, String message, Object[] args) {
        super(format(null, message, args));
        this.returnCode = returnCode;
    }

    public int returnCode() {
        return returnCode;
    }

    private static String format(String prefix, String message, Object[] args) {
        // Formatting runs only when both pattern and args exist, so null args leave placeholders
        // such as {0} untouched; e.g. prefix "X", message "bad {0}", args {"y"} gives "X: bad y",
        // and a null or empty prefix gives just "bad y".
        String text = (args == null || message == null) ? message : MessageFormat.format(message, args);
        return (prefix == null || prefix.length() == 0) ? text : prefix + ": " + text;
    }
}
