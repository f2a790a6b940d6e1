/*
 * Prints trace messages and hex dumps to standard error when their level does not exceed one level
 * read from a system property. Each instance puts its own prefix before every line.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;

/**
 * Trace output of the GSS mechanism. The level comes from the system property
 * com.ibm.security.jgss.debug (0, the default, is off); a message is printed
 * to System.err when its level is at most that.
 */
public class Debug {

    /**
     * Read once when the class loads, so later changes to the property have no effect; an unset or
     * non-numeric value gives 0.
     */
    private static final int level = Integer.getInteger("com.ibm.security.jgss.debug", 0).intValue();

    private final String prefix;

    public Debug() {
        this(null);
    }

    public Debug(String prefix) {
        this.prefix = (prefix == null) ? "" : prefix + ": ";
    }

    public boolean on(int messageLevel) {
        return messageLevel <= level;
    }

    public void out(int messageLevel, String message) {
        if (on(messageLevel)) {
            System.err.println(prefix + message);
        }
    }

    public void out(int messageLevel, byte[] data) {
        if (on(messageLevel)) {
            // A null array prints the text null instead of reaching the encoder.
            System.err.println(prefix + (data == null ? "null" : new HexDumpEncoder().encodeBuffer(data)));
        }
    }
}
