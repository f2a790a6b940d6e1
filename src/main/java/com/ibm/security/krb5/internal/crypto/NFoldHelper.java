/*
 * Stretches or shrinks a byte string to a requested length by summing rotated copies of it, with
 * end-around carry. The data is set once by a constructor, either from bytes or from a string
 * encoded with a named charset, and nFold may then be called for any output length. A system
 * property read at construction, or the shared debug flag, turns on hex dumps of the input. Only
 * the property also dumps each result.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.MessageLog;

final class NFoldHelper
{
    /**
     * Per-instance debug switch, read from a system property when the object is created.
     */
    private boolean debug = Boolean.getBoolean(decodeString(""));
    private HexDumpEncoder encoder = new HexDumpEncoder();
    private byte[] data;
    private String prefix = decodeString("");

    NFoldHelper(byte[] data)
    {
    	boolean debugEnabled = KrbCryptoException.debugEnabled;
        if (!debugEnabled) {
            if (data == null)
                MessageLog.throwIllegalArgumentException(decodeString(""));
            this.data = data;
        }

        if (debugEnabled || debug) {
            System.out.println(prefix + decodeString("") + encoder.encodeBuffer(this.data));
        }
    }

    NFoldHelper(String data) {
    	boolean debugEnabled = KrbCryptoException.debugEnabled;
        if (!debugEnabled) {
            if (data == null)
                MessageLog.throwIllegalArgumentException(decodeString(""));
            // If getBytes with the named charset throws, the platform default encoding is used
            // instead, so the same string can give different bytes on different platforms.
            try {
                this.data = data.getBytes(decodeString(""));
            } catch (Exception e) {
                this.data = data.getBytes();
            }
        }
        if (debugEnabled || debug) {
            String dataHex = encoder.encodeBuffer(this.data);
            System.out.println(prefix + decodeString("") + data);
            System.out.println(prefix + decodeString("") + dataHex);
        }
    }

    /**
     * Folds the data into the given number of bytes by adding rotated copies
     * of it, with end-around carry.
     */
    byte[] nFold(int resultBytes) {
    	boolean debugEnabled = KrbCryptoException.debugEnabled;

        // inBytes starts as resultBytes only so that it is defined. Outside debug mode, it is
        // replaced by the data length once a negative size has been rejected.
        int inBytes = resultBytes;
        if (!debugEnabled) {
            if (inBytes < 0)
                MessageLog.throwIllegalArgumentException(decodeString(""));
            inBytes = this.data.length;
        }

        int carry = 0;
        // Euclid's algorithm: gcd of the output and input lengths
        int gcd = resultBytes;
        int remainder = inBytes;
        int previous = 0;
        boolean checkRemainder = !debugEnabled;
        // Each pass replaces (gcd, remainder) with (remainder, gcd % remainder) until remainder is
        // zero. For 6 input bytes folded to 8, the pairs run (6,2) then (2,0), giving gcd 2 and
        // lcm 24.
        while (true) {
            if (checkRemainder && remainder == 0) {
                // lcm is the length of the input repeated until it fills whole output blocks.
                // Empty input gives lcm 0 and an all-zero result, while both lengths being zero
                // divides by zero.
                int lcm = resultBytes * inBytes / gcd;

                byte[] result = new byte[resultBytes];

                if (!debugEnabled) {
                    // Walks the repeated input from its last byte to its first so each carry moves
                    // toward lower indices, wrapping through result via i % resultBytes.
                    for (int i = lcm - 1; i >= 0; --i) {
                        // most significant bit of the input byte that lands here
                        int msbit = ((inBytes << 3) - 1 + ((inBytes << 3) + 13) * (i / inBytes)
                                + ((inBytes - i % inBytes) << 3)) % (inBytes << 3);

                        // Treats two neighbouring input bytes as a 16-bit value and shifts it
                        // right by (msbit & 7) + 1 to get 8 rotated bits. For msbit 46 that is
                        // data[0] and data[1] shifted by 7.
                        int sum = carry + ((((this.data[(inBytes - 1 - (msbit >> 3)) % inBytes] & 0xFF) << 8
                                | this.data[(inBytes - (msbit >> 3)) % inBytes] & 0xFF) >> ((msbit & 0x7) + 1)) & 0xFF)
                                + (result[i % resultBytes] & 0xFF);

                        result[i % resultBytes] = (byte)(sum & 0xFF);

                        carry = sum >> 8;
                    }

                    // A carry left after the last byte is added back in, starting from the final
                    // result byte; this is the end-around step.
                    if (carry != 0) {
                        for (int i = resultBytes - 1; i >= 0; --i) {
                            int sum = carry + (result[i] & 0xFF);
                            result[i] = (byte)(sum & 0xFF);
                            carry = sum >> 8;
                        }
                    }

                    // Only the per-instance property prints the result; the shared debug flag does
                    // not.
                    if (!this.debug) {
                        return result;
                    }

                    System.out.println(this.prefix + decodeString("") + this.encoder.encodeBuffer(result));

                    return result;
                }
            } else {
                previous = remainder;
                remainder = gcd % remainder;
            }
            gcd = previous;
            checkRemainder = true;
        }
    }

    // XORs every character with a repeating five-value key.
    private static String decodeString(String scrambledWord)
    {
        char[] charArrayOfScrambled = scrambledWord.toCharArray();
        int length = charArrayOfScrambled.length;
        int index = 0;

        while (index < length) {
            int key;
            switch (index % 5) {
            case 0:
                key = 42;
                break;
            case 1:
                key = 35;
                break;
            case 2:
                key = 77;
                break;
            case 3:
                key = 107;
                break;
            default:
                key = 114;
            }

            charArrayOfScrambled[index] = (char)(charArrayOfScrambled[index] ^ key);
            ++index;
        }

        return new String(charArrayOfScrambled);
    }
}
