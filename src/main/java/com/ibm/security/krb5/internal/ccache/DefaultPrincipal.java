/*
 * Finds the default principal name for a realm. It takes the first principal in the default
 * credentials cache file when that file exists and its realm matches. Otherwise it builds a name
 * from the string returned by DefaultCachePathAction joined with the realm. Any exception along
 * the way makes the result null.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.FileInputStream;
import java.security.AccessController;

public class DefaultPrincipal
{
    public static PrincipalName getDefaultPrincipal(String defaultRealm)
        throws KrbException
    {
        PrincipalName principal = null;

        try
        {
            // Fall back to the configured default realm
            if (defaultRealm == null)
                defaultRealm = Config.getInstance().getDefaultRealm();
            String location = CacheLocator.getDefaultCacheName();
            if (location != null)
            try (FileInputStream fis = new FileInputStream(location))
            {
                // readVersion consumes the version bytes first, and a 0x0504 cache has a header
                // that readHeader must consume before the principal can be read.
                CCacheInputStream cis = new CCacheInputStream(fis);
                // Check to see if a version 4 header is present
                int version = cis.readVersion();
                if (version == 0x0504)
                {
                    cis.readHeader();
                }
                principal = cis.readPrincipal();
                // A cached principal with no realm takes defaultRealm; one with a different realm
                // is discarded so that the fallback below runs.
                String realm = principal.getRealmString();
                if (realm == null)
                {
                    principal.setRealm(defaultRealm);
                }
                else if (!realm.equals(defaultRealm))
                {
                    // specified and cache realms are not the same
                    principal = null;
                }
            }

            if (principal == null)
            {
                // Reached when the cache gave no usable principal; the action's result is cast to
                // String and, if not null, joined with defaultRealm through the literal between
                // them.
                String user = (String)AccessController.doPrivileged(
                    new DefaultCachePathAction());
                if (user != null)
                    principal = new PrincipalName(user + "" +
                        defaultRealm);
            }

            // The system property is read on every call here, not once per class.
            if (Boolean.getBoolean(decodeString("")))
                System.out.println(decodeString("") + principal);
        }
        catch (Exception e)
        {
            principal = null; // any thrown exception indicates that none was found
        }

        return principal;
    }

    /**
     * XORs each character with a key repeating every five positions (106, 69, 99, 29, 8), so
     * applying it twice returns the input.
     */
    private static String decodeString(String s) {
      char[] msg = s.toCharArray();
            int n;

      for (int i = 0; i < msg.length; i++) {
          switch (i % 5) {
          case 0:
              n = 106;
              break;
          case 1:
              n = 69;
              break;
          case 2:
              n = 99;
              break;
          case 3:
              n = 29;
              break;
          default:
              n = 8;
              break;
          }
          msg[i] ^= n;
      }
      return new String(msg);
  }

}
