/*
 * Checks how KinitOptions reads a principal argument and its defaults, how resolveCacheFile turns
 * a path into a usable cache file, and that both constructors that look up a default principal
 * throw IllegalArgumentException.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.security.krb5.internal.ccache.CacheLocator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** kinit's options. */
class KinitOptionsTest {

    @Test
    void principalArgument() throws Exception {
        // A lone argument is taken as the principal.
        KinitOptions opts = new KinitOptions(new String[] { "alice@EXAMPLE.COM" });
        assertEquals("alice@EXAMPLE.COM", opts.getPrincipal().toString());
        // The realm is the part of the principal after '@'.
        assertEquals("EXAMPLE.COM", opts.getRealm());
        // Defaults with no options: the cache is used and no keytab is named.
        assertTrue(opts.getUseCache());
        assertFalse(opts.getUseKeytab());
        assertNull(opts.getKeytabPath());
        // The cache name defaults to CacheLocator's default.
        assertEquals(CacheLocator.getDefaultCacheName(), opts.credentialCacheName);
        opts.setRealmName("OTHER.ORG");
        assertNull(opts.getRealm()); // as written: null once a realm name is set
        // every option name is hidden (""), so an empty argument is taken as the first option
        assertEquals(1, new KinitOptions(new String[] { "", "alice@EXAMPLE.COM" }).forwardableOption);
        opts.printUsage();
        // printUsage must run without throwing and leave Ktab.flowFlag false.
        assertFalse(Ktab.flowFlag);
    }

    @Test
    void cacheFileIsAnExistingFileOrOneItsFolderCanHold(@TempDir Path dir) throws Exception {
        KinitOptions opts = new KinitOptions(new String[] { "alice@EXAMPLE.COM" });
        File cache = Files.createFile(dir.resolve("ccache")).toFile();
        // An existing file resolves to its canonical path.
        assertEquals(cache.getCanonicalPath(), opts.resolveCacheFile(cache.getPath()));
        // A file that does not exist yet is accepted when its folder exists; the result is the
        // folder's canonical path, the separator, then the name.
        assertEquals(dir.toFile().getCanonicalPath() + File.separator + "new", opts.resolveCacheFile(dir.resolve("new").toString()));
        // A missing folder gives null rather than an exception.
        assertNull(opts.resolveCacheFile(dir.resolve("no/such").toString()));
    }

    @Test
    void defaultPrincipalStopsAtTheHiddenProperty() {
        // Skipped unless KRB5_CONFIG is set, as in the cache tests.
        assumeTrue(System.getenv("KRB5_CONFIG") != null);
        // the cache file comes from System.getProperty(<hidden name>) in PropertyReadAction
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, KinitOptions::new);
        // The message is the one System.getProperty throws when it rejects its key.
        assertEquals("key can't be empty", e.getMessage());
        // An empty argument array also looks up the default principal, so it fails in the same
        // way.
        assertThrows(IllegalArgumentException.class, () -> new KinitOptions(new String[0]));
    }
}
