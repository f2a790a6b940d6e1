/*
 * Reads real credentials from the MIT test realm that the environment names: the ticket-granting
 * ticket from the default credential cache and the service keys from the default keytab. It also
 * checks how lookups end for unknown principals, missing files and unreadable files. Every test is
 * skipped unless KRB5_CONFIG is set, and the error test also reads KRB5CCNAME.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TGT from the MIT ccache, the service keys from the MIT keytab. */
class CredentialsTest {

    /**
     * JUnit creates this directory for each test and removes it afterwards, so the broken cache
     * and keytab files written here touch nothing outside it.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void realm() {
        // assumeTrue skips each test instead of failing it when no realm configuration is present,
        // because every test reads files that the realm setup provides.
        assumeTrue(System.getenv("KRB5_CONFIG") != null);
    }

    @Test
    void tgtFromTheCache() throws Exception {
        // the cache starts with an X-CACHECONF: entry, which holds no ticket
        Credentials tgt = Credentials.acquireDefaultCreds();
        assertEquals("alice@EXAMPLE.COM", tgt.getClient().toString());
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", tgt.getServer().toString());
        assertEquals("EXAMPLE.COM", tgt.getTicket().getRealm().toString());
        // The etype-16 session key is 24 bytes long, the same size the keytab test expects for an
        // etype-16 service key.
        assertEquals(16, tgt.getSessionKey().getEType());
        assertEquals(24, tgt.getSessionKey().getBytes().length);
        assertTrue(tgt.getEndTime().after(tgt.getStartTime()));
        assertTrue(tgt.getTicketFlags().get(1)); // forwardable
        assertNull(tgt.getClientAddresses());
    }

    @Test
    void serviceKeysFromTheKeytab() throws Exception {
        Credentials creds = Credentials.getServiceCreds(null, null); // krb5.conf default_keytab_name
        assertEquals("host/server.example.com@EXAMPLE.COM", creds.getClient().toString());
        // The principal has one key per etype: 24 bytes for etype 16, and 16 bytes at key version
        // 2 for etype 23. Asking for etype 1, which the keytab lacks, gives null rather than an
        // exception.
        assertEquals(24, creds.getServiceKey(16).getBytes().length);
        assertEquals(16, creds.getServiceKey(23).getBytes().length);
        assertEquals(Integer.valueOf(2), creds.getServiceKey(23).getKeyVersionNumber());
        assertNull(creds.getServiceKey(1));
    }

    @Test
    void errorPaths() throws Exception {
        // The cache path comes from KRB5CCNAME with any leading FILE: removed, because
        // acquireCreds takes a plain file path.
        String cache = System.getenv("KRB5CCNAME").replaceFirst("^FILE:", "");
        // A missing cache file and a principal absent from an existing cache both give null; only
        // bytes that cannot be parsed as a cache throw KrbException.
        assertNull(Credentials.acquireCreds("alice@EXAMPLE.COM", dir.resolve("missing").toString()));
        assertNull(Credentials.acquireCreds("bob@EXAMPLE.COM", cache));
        // Two short files whose bytes do not form a usable cache; each must fail with KrbException
        // rather than return null.
        Path bad = Files.write(dir.resolve("bad"), new byte[] { 5, 9, 0, 0 });
        assertThrows(KrbException.class, () -> Credentials.acquireCreds(null, bad.toString()));
        Path cut = Files.write(dir.resolve("cut"), new byte[] { 5, 4, 0, 0, 0, 0, 0, 1, 0 });
        assertThrows(KrbException.class, () -> Credentials.acquireCreds(null, cut.toString()));
        File keytab = new File(new File(System.getenv("KRB5_CONFIG")).getParent(), "service.keytab");
        // The keytab lies next to krb5.conf. A principal it lacks gives null, while an unparsable
        // or absent keytab file throws.
        assertNull(Credentials.getServiceCreds("nobody@EXAMPLE.COM", keytab));
        assertThrows(KrbException.class, () -> Credentials.getServiceCreds(null, bad.toFile()));
        assertThrows(KrbException.class, () -> Credentials.getServiceCreds(null, dir.resolve("none").toFile()));
    }
}
