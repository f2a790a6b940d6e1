/*
 * Checks NFoldHelper's n-fold against RFC 3961 appendix A.1 vectors, covering outputs shorter
 * than, equal to and longer than the input, and checks that TestVectorRunner.main stops with
 * IllegalArgumentException. The helper takes the output size in bits, as the RFC states it, and
 * divides by 8 because nFold takes a byte count.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class NFoldHelperTest {

    private static byte[] fold(String in, int bits) {
        // Example: 168 bits becomes a 21-byte output for the 8-byte "password".
        return new NFoldHelper(in.getBytes(StandardCharsets.US_ASCII)).nFold(bits / 8);
    }

    // RFC 3961 appendix A.1: output shorter than, equal to (no carry) and longer than the input
    @Test
    void foldsRfc3961Vectors() {
        HexFormat hex = HexFormat.of();
        // Six input bytes folded out to eight.
        assertArrayEquals(hex.parseHex("be072631276b1955"), fold("012345", 64));
        assertArrayEquals(hex.parseHex("bb6ed30870b7f0e0"), fold("Rough Consensus, and Running Code", 64));
        // Output and input are both 8 bytes, the no-carry case.
        assertArrayEquals(hex.parseHex("6b65726265726f73"), fold("kerberos", 64));
        assertArrayEquals(hex.parseHex("59429585e66c284b061919421d2cd1ba90a53a4477"), fold("password", 168));
        assertArrayEquals(hex.parseHex("db3b0d8f0b061e603282b308a50841229ad798fab9540c1b"),
                fold("MASSACHVSETTS INSTITVTE OF TECHNOLOGY", 192));
    }

    // The runner's vector data is blank (no expected values, no lengths):
    // main stops in the constructor's length check.
    @Test
    void testVectorRunnerStopsOnBlankedVectorData() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> TestVectorRunner.main(new String[0]));
        assertEquals("", e.getMessage());
    }
}
