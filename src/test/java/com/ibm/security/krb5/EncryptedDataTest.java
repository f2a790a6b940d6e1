/*
 * Covers EncryptedData: DER encoding and parsing with and without a key version, the etype-0 form
 * that carries plaintext for KRB-CRED, and reset, which strips a DES-style header and padding
 * after decryption. It also checks the failures when 3DES or RC4 encryption is requested. A
 * private constructor is reached by reflection so that an instance can be built from etype, kvno
 * and raw cipher bytes without encrypting anything.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EncryptedDataTest {

    /**
     * Calls the private (int, Integer, byte[]) constructor with key version 2, so every instance
     * built here has a kvno field in its DER.
     */
    private static EncryptedData data(int etype, byte[] cipher) throws Exception {
        Constructor<EncryptedData> c = EncryptedData.class.getDeclaredConstructor(int.class, Integer.class, byte[].class);
        c.setAccessible(true);
        return c.newInstance(etype, 2, cipher);
    }

    @Test
    void derRoundTripWithAndWithoutKvno() throws Exception {
        EncryptedData d = data(23, new byte[] {1, 2, 3});
        // Parsing the encoding and encoding again must give equal DER, which shows that etype,
        // kvno and cipher all survive.
        EncryptedData back = EncryptedData.parse(d.toASN1());
        assertEquals(23, back.getEType());
        assertArrayEquals(new byte[] {1, 2, 3}, back.getBytes());
        assertEquals(d.toASN1(), back.toASN1());
        // the unencrypted KRB-CRED form has no kvno
        EncryptedData plain = EncryptedData.parse(new EncryptedData(new EncryptionKey(16, new byte[24]), new byte[] {9}).toASN1());
        assertEquals(0, plain.getEType());
        // A sequence of size 2 holds only etype and cipher; a kvno would make it three.
        assertEquals(2, ((org.bouncycastle.asn1.ASN1Sequence) plain.toASN1()).size());
    }

    @Test
    void unencryptedFormOnlyForKrbCred() throws Exception {
        EncryptionKey key = new EncryptionKey(new byte[24], 16, 1);
        EncryptedData plain = new EncryptedData(key, new byte[] {0x30, 0});
        // decrypt(key) returns the etype-0 bytes unchanged, while the overload taking key usage 11
        // refuses them.
        assertArrayEquals(new byte[] {0x30, 0}, plain.decrypt(key));
        // an etype-0 part must not pass as decrypted data elsewhere
        KrbException e = assertThrows(KrbException.class, () -> plain.decrypt(key, 11));
        assertEquals(14, e.returnCode());
    }

    @Test
    void resetStripsDesHeaderAndPadding() throws Exception {
        // The buffer is 32 bytes: a 24-byte header of 0x55, the 5-byte DER value, then 3 zero
        // bytes. For etype 3, reset(buf, true) drops the header and uses the DER length to cut off
        // the padding, leaving exactly those 5 bytes.
        byte[] buf = new byte[24 + 8];
        Arrays.fill(buf, 0, 24, (byte) 0x55);               // confounder and checksum
        byte[] der = {0x30, 0x03, 0x02, 0x01, 0x05};        // SEQUENCE { INTEGER 5 }
        System.arraycopy(der, 0, buf, 24, der.length);      // then 3 bytes padding
        assertArrayEquals(der, data(3, new byte[0]).reset(buf, true));
        // With false the header is still dropped but the padding stays, so 32 - 24 = 8 bytes come
        // back.
        assertEquals(8, data(3, new byte[0]).reset(buf, false).length);
        // a DER length beyond the data
        buf[25] = 0x7f;
        // The length byte 0x7f claims 127 content bytes where only 6 follow, so reset must throw
        // instead of reading past the end.
        assertThrows(Asn1Exception.class, () -> data(3, new byte[0]).reset(buf, true));
        // non-DES data has no header
        assertArrayEquals(der, data(16, new byte[0]).reset(Arrays.copyOf(der, 8), true));
    }

    @Test
    void presentCiphersStopAtHiddenAlgorithmNames() throws Exception {
        // RC4 (23) and 3DES (16) go through HmacCipherEncryption / Des3CbcSha1Cipher,
        // which ask the JCA for blank (hidden) algorithm names: KrbCryptoException
        for (int etype : new int[] {16, 23}) {
            // The key length follows the etype: 24 bytes for 16 and 16 bytes for 23.
            EncryptionKey key = new EncryptionKey(new byte[etype == 16 ? 24 : 16], etype, 1);
            KrbCryptoException e = assertThrows(KrbCryptoException.class,
                () -> new EncryptedData(key, new byte[] {0x30, 0}, 11));
            // The message is passed as the failure text, so a different cause shows up in the test
            // report.
            assertTrue(e.getMessage().contains("NoSuchAlgorithmException"), e.getMessage());
            assertThrows(KrbCryptoException.class, () -> data(etype, new byte[64]).decrypt(key, 11));
        }
        // An etype that is not handled here is refused with KrbException when encrypting.
        assertThrows(KrbException.class, () -> new EncryptedData(new EncryptionKey(new byte[16], 17, 1), new byte[1], 11));
        assertEquals("des3-cbc-sha1-kd", EncryptedData.encTypeToString(16));
        // 24 counts as an RC4-HMAC type and 16 does not.
        assertTrue(EncryptedData.isRc4HMacEncType(24) && !EncryptedData.isRc4HMacEncType(16));
    }
}
