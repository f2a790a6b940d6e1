/*
 * Checks EncryptionKey and Checksum: their DER round trips, destroy zeroing key bytes in place,
 * and how keyed checksums are computed both for a type that derives a key from the key usage and
 * for one that uses the key directly.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.crypto.DesCbcMd5Type;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import org.junit.jupiter.api.Test;

class EncryptionKeyTest {

    @Test
    void derRoundTripAndDestroy() throws Exception {
        EncryptionKey k = new EncryptionKey(new byte[] {1, 2, 3}, 23, 4);
        EncryptionKey back = EncryptionKey.parse(k.toASN1());
        assertEquals(23, back.getEType());
        assertArrayEquals(new byte[] {1, 2, 3}, back.getBytes());
        // destroy overwrites the key array with zeros but keeps its length, so getBytes still
        // returns three bytes.
        k.destroy();
        assertArrayEquals(new byte[3], k.getBytes());
    }

    @Test
    void checksumDerAndKeyedChecksumThroughPresentType() throws Exception {
        Checksum c = Checksum.parse(new Checksum(new byte[] {7, 7}, 0x8003).toASN1());
        assertEquals(0x8003, c.getType());
        assertArrayEquals(new byte[] {7, 7}, c.getBytes());
        // type 12 (hmac-sha1-des3-kd) is computed by DesCbcType, whose key derivation
        // asks the JCA for a blank (hidden) cipher name
        assertThrows(KrbCryptoException.class,
            () -> new Checksum(12, new byte[5], new EncryptionKey(new byte[24], 16, null), 23));
    }

    @Test
    void keyedChecksumWithoutKeyUsageGoesThroughItsKeyedMethod() throws Exception {
        // Computes the checksum once through DesCbcMd5Type directly and once through the Checksum
        // constructor with type 5 and key usage 7. Equal bytes show that the constructor reaches
        // the same keyed method.
        byte[] key = java.util.HexFormat.of().parseHex("0123456789abcdef");
        byte[] data = "checksummed data".getBytes();
        assertArrayEquals(new DesCbcMd5Type().calculateKeyedChecksum(data, data.length, key),
            new Checksum(5, data, new EncryptionKey(key, 1, null), 7).getBytes());
    }
}
