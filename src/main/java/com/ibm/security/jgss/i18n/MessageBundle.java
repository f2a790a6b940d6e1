/*
 * A single shared instance serves every caller, and lookups never fail because no table is
 * consulted.
 */
package com.ibm.security.jgss.i18n;

/**
 * The mechanism's message texts. A message's key is its text: getString gives
 * the key's text and getFormattedString fills the text's {n} arguments.
 */
public class MessageBundle {

    private static final MessageBundle instance = new MessageBundle();

    private MessageBundle() {
    }

    public static MessageBundle getInstance() {
        return instance;
    }

    public String getString(String key) {
        return key;
    }

    /**
     * With null args the text comes back unformatted, since MessageLog.format then skips
     * MessageFormat.
     */
    public String getFormattedString(String key, Object[] args) {
        return MessageLog.format(getString(key), args);
    }
}
