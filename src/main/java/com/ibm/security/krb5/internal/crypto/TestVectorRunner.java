/*
 * Checks the fold routine against known answers: each named string is folded to its listed length
 * and compared byte for byte with the expected output. The constructor stores three parallel
 * arrays after checking that they are non-null and, outside debug mode, of equal length. runTests
 * then walks them in order, printing a line per vector, a hex dump of the expected bytes on a
 * mismatch, and a summary when none fail. main builds the arrays and runs the check.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.KrbException;

import java.util.Arrays;

class TestVectorRunner
{
    String[] vectorNames;
    byte[][] expectedChecksums;
    int[] lengths;

    TestVectorRunner(String[] vectorNames, byte[][] expectedChecksums, int[] lengths)
    {
        // Any null array, or outside debug mode any difference among the three lengths, ends in
        // IllegalArgumentException.
        if ((vectorNames != null) && (expectedChecksums != null) && (lengths != null)) {
            int vectorLen = vectorNames.length;
            int otherLen = expectedChecksums.length;
            // The lengths array is compared only after the names and expected checksums match, so
            // all three must agree.
            if (!KrbCryptoException.debugEnabled && vectorLen == otherLen) {
                otherLen = lengths.length;
            }
            if (vectorLen == otherLen) {
                this.vectorNames = vectorNames;
                this.expectedChecksums = expectedChecksums;
                this.lengths = lengths;
                return;
            }
            throw new IllegalArgumentException(decodeString(""));
        }
        throw new IllegalArgumentException(decodeString(""));
    }

    void runTests() {
        boolean debugEnabled = KrbCryptoException.debugEnabled;

        // failures counts mismatches; the closing message prints only when it is still zero after
        // the last vector.
        int failures = 0;
        int i = 0;
        // checkBounds starts false only in debug mode, which skips the end test on the first pass.
        boolean checkBounds = !debugEnabled;
        while (true) {
            if (checkBounds && i >= vectorNames.length) {
                if (!debugEnabled) {
                    if (failures == 0)
                        System.out.println(decodeString(""));
                }
                return;
            } else {
                System.out.println(decodeString(""));
            }
            // Each string goes through the String constructor, so it is encoded with the named
            // charset before being folded to lengths[i] bytes.
            byte[] actualChecksum = new NFoldHelper(vectorNames[i]).nFold(lengths[i]);
            if (!debugEnabled) {
                if (Arrays.equals(actualChecksum, expectedChecksums[i])) {
                    System.out.println(decodeString(""));
                } else {
                    failures++;

                    System.out.println(decodeString("") + new HexDumpEncoder().encodeBuffer(expectedChecksums[i]));
                    System.out.println(decodeString(""));
                }
            } else {
                System.out.println(decodeString(""));
            }
            ++i;
            checkBounds = true;
        }
    }

    public static void main(String[] args)
        throws Exception
    {
        boolean debugEnabled = KrbCryptoException.debugEnabled;

        String[] vectorNames = { decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("") };

        byte[][] expectedChecksums = {};

        int[] lengths = {};

        TestVectorRunner testRunner = new TestVectorRunner(vectorNames, expectedChecksums, lengths);
        testRunner.runTests();
        // In debug mode the static KrbException.internalFlag is inverted after the run, so
        // repeated runs alternate its value.
        if (debugEnabled)
            KrbException.internalFlag = !KrbException.internalFlag;
    }

    // XORs every character with a repeating five-value key.
    private static String decodeString(String scrambledWord) {
      char[] charArrayOfScrambled = scrambledWord.toCharArray();
      int length = charArrayOfScrambled.length;
      int index = 0;

      while (index < length) {
        int key;
        switch (index % 5) {
        case 0:
          key = 82;
          break;
        case 1:
          key = 87;
          break;
        case 2:
          key = 39;
          break;
        case 3:
          key = 102;
          break;
        default:
          key = 119;
        }

        charArrayOfScrambled[index] = (char)(charArrayOfScrambled[index] ^ key);
        ++index;
      }

      return new String(charArrayOfScrambled);
    }
}
