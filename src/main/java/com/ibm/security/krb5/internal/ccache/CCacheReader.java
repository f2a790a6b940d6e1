package com.ibm.security.krb5.internal.ccache;

/**
 * A reader of credential cache files.
 */
public interface CCacheReader {
}
