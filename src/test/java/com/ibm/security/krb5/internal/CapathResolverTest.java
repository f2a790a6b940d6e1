/*
 * Writes krb5.conf text to temporary files, points the java.security.krb5.conf system property at
 * them and loads them with Config.getInstance. It then checks the cross-realm paths from
 * CapathResolver and Config's lookups of sections, values and encryption type names. Each
 * configuration is obtained through config() right after the property is set, and the property is
 * cleared after every test.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.KrbException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cross-realm paths; and the krb5.conf reading they rest on. */
class CapathResolverTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        // The property is global to the JVM, so it is removed to keep later tests from reading a
        // temporary file that has been deleted.
        System.clearProperty("java.security.krb5.conf");
    }

    private Config config(String text) throws Exception {
        // A new file per call lets one test load several configurations one after another.
        Path file = Files.createTempFile(dir, "krb5", ".conf");
        System.setProperty("java.security.krb5.conf", Files.writeString(file, text).toString());
        return Config.getInstance();
    }

    @Test
    void pathsFromCapathsAndFromNames() throws Exception {
        config("[capaths]\n  A.EXAMPLE.COM = {\n    C.EXAMPLE.ORG = B.EXAMPLE.COM\n  }\n");
        // The [capaths] entry from A to C names B as the intermediate realm, so the path is the
        // source and then B; the target itself is not listed.
        assertArrayEquals(new String[] { "A.EXAMPLE.COM", "B.EXAMPLE.COM" },
            CapathResolver.getRealmPaths("A.EXAMPLE.COM", "C.EXAMPLE.ORG"));
        // Identical source and target give a one-element path.
        assertArrayEquals(new String[] { "A.EXAMPLE.COM" },
            CapathResolver.getRealmPaths("A.EXAMPLE.COM", "A.EXAMPLE.COM"));
        // Without [capaths] the path is built from the realm names, split at a hidden
        // separator (""): each name stays one component, so the path is the source alone.
        assertArrayEquals(new String[] { "SALES.EXAMPLE.COM" },
            CapathResolver.getRealmPaths("SALES.EXAMPLE.COM", "DEV.EXAMPLE.COM"));
        // A null source realm throws KrbException.
        assertThrows(KrbException.class, () -> CapathResolver.getRealmPaths(null, "A"));
    }

    @Test
    void configSectionsAndValues() throws Exception {
        Config cfg = config("# comment\n[libdefaults]\n default_realm = EXAMPLE.COM\n ; other\n"
            + " kdc_timeout = 3000\n[realms]\n EXAMPLE.COM = {\n  kdc = kdc1\n  kdc = kdc2\n }\n");
        assertEquals("EXAMPLE.COM", cfg.getDefaultRealm());
        // Repeated kdc entries are joined with a single space.
        assertEquals("kdc1 kdc2", cfg.getMasterKDC("EXAMPLE.COM"));
        assertNull(cfg.getMasterKDC("OTHER.ORG"));
        // Empty section and key names find nothing and give null.
        assertNull(cfg.getDefault("", ""));
        assertEquals(3000, cfg.getDefaultIntValue("kdc_timeout", "libdefaults"));
        // A value that is not a number gives -1 from getDefaultIntValue.
        assertEquals(-1, cfg.getDefaultIntValue("default_realm", "libdefaults"));
        assertEquals(16, cfg.getType("des3-cbc-sha1"));
        // The upper-case encryption type name is accepted, and an unknown name gives -1.
        assertEquals(23, cfg.getType("ARCFOUR-HMAC"));
        assertEquals(-1, cfg.getType("none"));
        cfg.resetDefaultRealm("OTHER.ORG");
        assertEquals("OTHER.ORG", cfg.getDefaultRealm());
        // A key outside any [section] makes the file invalid, and a missing file also throws
        // KrbException.
        assertThrows(KrbException.class, () -> config("kdc = x\n"));
        System.setProperty("java.security.krb5.conf", dir.resolve("missing").toString());
        assertThrows(KrbException.class, Config::getInstance);
    }
}
