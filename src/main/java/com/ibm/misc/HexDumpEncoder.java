/*
 * Renders bytes as text lines of 16: a four-digit hex offset, the bytes in hex, then the same
 * bytes as characters, with non-printable ones shown as dots.
 */
package com.ibm.misc;

/**
 * Formats bytes as a hex dump: lines of 16 bytes, each with its offset, the
 * bytes in hex and their printable characters.
 */
public class HexDumpEncoder {

    public String encodeBuffer(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (int line = 0; line < data.length; line += 16) {
            out.append(String.format("%04X: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < data.length) {
                    out.append(String.format("%02X ", data[i] & 0xff));
                    char c = (char) (data[i] & 0xff);
                    text.append(c >= 0x20 && c < 0x7f ? c : '.');
                } else {
                    // Pads each missing byte of a short last line with three spaces so its
                    // characters line up. For example, 20 bytes give lines at offsets 0000 and
                    // 0010.
                    out.append("   ");
                }
            }
            out.append(' ').append(text).append(System.lineSeparator());
        }
        return out.toString();
    }
}
