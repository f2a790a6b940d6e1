/*
 * Decodes credential-cache primitives from a wrapped stream. readIntOfSize builds big-endian
 * integers byte by byte, and readByteArray and readString build on it for counted data.
 * readVersion must be called before fileVersion is read, and readTag consumes the version 4 header
 * that follows the version. Every reader throws EOFException instead of returning partial data
 * when the stream ends early.
 */
package com.ibm.security.krb5.internal.util;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the big-endian integers, counted strings and byte arrays of
 * credential cache files, and the file version that selects their layout.
 */
public class KrbDataInputStream extends FilterInputStream {

    /**
     * Zero until readVersion sets it; it is public so that readers can choose a layout.
     */
    public int fileVersion;

    public KrbDataInputStream(InputStream in) {
        super(in);
    }

    /** Reads the two-byte file version (0x0501 .. 0x0504) and keeps it in fileVersion. */
    public int readVersion() throws IOException {
        fileVersion = readIntOfSize(2);
        return fileVersion;
    }

    /** Skips the version 4 header (length, then tag/length/value fields); returns its last tag, or -1. */
    public int readTag() throws IOException {
        int len = readIntOfSize(2);
        int tag = -1;
        while (len > 0) {
            tag = readIntOfSize(2);
            int tlen = readIntOfSize(2);
            readFully(new byte[tlen]);
            // Each field costs a 4-octet tag and length pair plus its value, so a header length of
            // 12 holding one 8-octet field runs the loop once; the loop stops once len drops to
            // zero or below.
            len -= 4 + tlen;
        }
        return tag;
    }

    public int readIntOfSize(int size) throws IOException {
        int value = 0;
        for (int i = 0; i < size; i++) {
            int b = read();
            if (b < 0)
                throw new EOFException();
            // For example, the octets 05 04 with size 2 give 0x0504; with size 4, a first octet of
            // 0x80 or more makes the value negative.
            value = (value << 8) | b;
        }
        return value;
    }

    public int readInt16() throws IOException {
        return readIntOfSize(2);
    }

    public int readInt32() throws IOException {
        return readIntOfSize(4);
    }

    /** Reads a 32-bit length and that many bytes; null for length 0. */
    public byte[] readByteArray() throws IOException {
        int len = readInt32();
        // A 32-bit length with the top bit set reads as negative and is refused before any
        // allocation.
        if (len < 0)
            throw new IOException("bad length " + len);
        // An empty field reads as null, not as an empty array.
        if (len == 0)
            return null;
        byte[] data = new byte[len];
        readFully(data);
        return data;
    }

    /** Reads a counted string; null for length 0. */
    public String readString() throws IOException {
        byte[] data = readByteArray();
        // The bytes are decoded as UTF-8.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private void readFully(byte[] data) throws IOException {
        for (int off = 0, n; off < data.length; off += n) {
            // read may return fewer bytes than requested, so the loop continues until the array is
            // full.
            n = read(data, off, data.length - off);
            if (n < 0)
                throw new EOFException();
        }
    }
}
