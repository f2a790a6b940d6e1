/*
 * Carries the values read from a version 4 header as package-visible final fields; the two offsets
 * are Integer objects, so a caller may pass null for them.
 */
package com.ibm.security.krb5.internal.ccache;

/**
 * The version 4 header of a credential cache: what remains of its length,
 * the last tag read and the KDC time offset (seconds, microseconds) of tag 1.
 */
public class CCacheHeader {

    final int length;
    final int tag;
    final Integer timeOffset;
    final Integer usecOffset;

    public CCacheHeader(int length, int tag, Integer timeOffset, Integer usecOffset) {
        this.length = length;
        this.tag = tag;
        this.timeOffset = timeOffset;
        this.usecOffset = usecOffset;
    }
}
