/*
 * Reads credential caches through CCacheInputStream: a real default cache when KRB5_CONFIG is set,
 * and hand-built byte streams for versions 0x0501 and 0x0503. readVersion comes first in each
 * case, because the version it reads decides how later principals and keys are laid out. The
 * real-cache case also checks that DefaultPrincipal takes the cache's principal.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.security.krb5.PrincipalName;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

import org.junit.jupiter.api.Test;

/** Reading the MIT credential cache. */
class CCacheInputStreamTest {

    @Test
    void realCacheAndDefaultPrincipal() throws Exception {
        assumeTrue(System.getenv("KRB5_CONFIG") != null);
        try (CCacheInputStream in = new CCacheInputStream(new FileInputStream(CacheLocator.getDefaultCacheName()))) {
            assertEquals(0x0504, in.readVersion());
            // The header sits between the version and the default principal, so it is read even
            // though its contents go unchecked.
            in.readHeader();
            assertEquals("alice@EXAMPLE.COM", in.readPrincipal().toString());
            // the first entry is MIT's X-CACHECONF: configuration entry, whose "ticket" is no DER
            assertThrows(com.ibm.security.krb5.Asn1Exception.class, in::readCredentials);
        }
        // the cache's principal; the user-name fallback is only for when none is found
        assertEquals("alice@EXAMPLE.COM", DefaultPrincipal.getDefaultPrincipal(null).toString());
    }

    @Test
    void olderVersionsBranch() throws Exception {
        // 0x0501: no name type, the count includes the realm
        CCacheInputStream in = new CCacheInputStream(new ByteArrayInputStream(new byte[] {
            5, 1, 0, 0, 0, 2, 0, 0, 0, 1, 'R', 0, 0, 0, 3, 'b', 'o', 'b' }));
        // Bytes traced: 5,1 is the version; 0,0,0,2 counts two strings, realm included; 0,0,0,1
        // then 'R' is the realm; 0,0,0,3 then "bob" is the one name component.
        assertEquals(0x0501, in.readVersion());
        PrincipalName p = in.readPrincipal();
        assertEquals("bob@R", p.toString());
        // 0x0503: the key type is written twice
        in = new CCacheInputStream(new ByteArrayInputStream(new byte[] {
            5, 3, 0, 23, 0, 23, 0, 0, 0, 2, 7, 8 }));
        // Bytes traced: 5,3 is the version; 0,23 twice is the key type; 0,0,0,2 is the key length;
        // 7,8 are the key bytes.
        in.readVersion();
        assertArrayEquals(new byte[] { 7, 8 }, in.readKey().getBytes());
    }
}
