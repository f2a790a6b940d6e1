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
        PrincipalName dp = null;

        try
        {
            // Fall back to the configured default realm
            if (defaultRealm == null)
                defaultRealm = Config.getInstance().getDefaultRealm();
            String location = CacheLocator.getDefaultCacheName();
            if (location != null)
            try (FileInputStream fis = new FileInputStream(location))
            {
                CCacheInputStream cis = new CCacheInputStream(fis);
                // Check to see if a version 4 header is present
                int two = cis.readVersion();
                if (two == 0x0504)
                {
                    cis.readHeader();
                }
                dp = cis.readPrincipal();
                String realm = dp.getRealmString();
                if (realm == null)
                {
                    dp.setRealm(defaultRealm);
                }
                else if (!realm.equals(defaultRealm))
                {
                    // specified and cache realms are not the same
                    dp = null;
                }
            }

            if (dp == null)
            {
                location = (String)AccessController.doPrivileged(
                    new DefaultCachePathAction());
                if (location != null)
                    dp = new PrincipalName(location + "" +
                        defaultRealm);
            }
            location = unscrambleText("");

            if (Boolean.getBoolean(location))
                System.out.println(unscrambleText("") + dp);
        }
        catch (Exception e)
        {
            dp = null; // any thrown exception indicates that none was found
        }

        return dp;
    }

    private static String unscrambleText(String s) {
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
