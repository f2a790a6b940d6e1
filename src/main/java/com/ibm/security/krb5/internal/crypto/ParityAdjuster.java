/*
 * Sets DES odd parity in place on the 8 key octets that start at offset.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * DES key parity: the low bit of each key byte makes the byte's bit count odd.
 */
class ParityAdjuster {

    static void adjustParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xfe;
            // For example, 0x06 has two high bits set and becomes 0x07, while 0x03 becomes 0x02.
            key[i] = (byte) ((Integer.bitCount(high) & 1) == 0 ? high | 1 : high);
        }
    }
}
