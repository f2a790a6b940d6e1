/*
 * Parses kinit command-line switches into option fields and works out which principal, credential
 * cache and keytab the ticket request should use. The argument constructor walks args once,
 * setting flags and taking the following value for the cache and keytab switches; the first
 * unrecognized argument becomes the principal. After the loop, a missing principal (unless a
 * keytab was requested) and a missing cache name are filled from defaults. resolveDefaultPrincipal
 * reads the principal from a ticket cache named by one system property, or else builds it from a
 * second property, using the two PrivilegedAction classes. Switch names, message keys and property
 * names are literals passed through decodeString.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.MessageBundle;
import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CCacheInputStream;
import com.ibm.security.krb5.internal.ccache.CacheLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;

/**
 * This class processes the switches specified on the command line.
 */

class KinitOptions {
    public boolean forwardable = false;
    /**
     * Set to 1 or -1 depending on which of two switches appeared, and left 0 when neither did; the
     * loop just assigns, so the last such switch wins.
     */
    public short forwardableOption = 0;
    public short proxiableOption = 0;
    public boolean renewable = false;
    public String realmName;
    public String credentialCacheName;
    public String keytabName;
    public KerberosTime startTime;
    public KerberosTime endTime;
    public String hostName;
    public boolean verbose;
    private PrincipalName principal;
    /**
     * Holds the first argument found after the principal; a third non-switch argument is reported
     * as an error instead of being stored.
     */
    String extraArg;// For catching illegal numbers of arguments on command line

    /**
     * Read once per instance; Boolean.getBoolean is true only when the named property equals
     * "true", ignoring case, so any other value or an unset property turns debug output off.
     */
    private boolean debugEnabled = Boolean.getBoolean(
             decodeString(""));
    private boolean useCache = true;
    private boolean useKeytab = false;
    private String keytabPath;

    /**
     * Default constructor for the KinitOptions object
     *
     * @exception RuntimeException
     * @exception RealmException
     */


    public KinitOptions()
        throws RuntimeException, RealmException


    {
        // A null default cache name only logs a warning, and construction continues so the
        // principal can still be resolved.
        credentialCacheName = CacheLocator.getDefaultCacheName();
        if (credentialCacheName == null)
            MessageLog.warning(decodeString(""));
        principal = resolveDefaultPrincipal();
    }

    /**
     * This method sets the name of the realm to which the user is connecting.
     *
     * @param   name   The realm name.
     */


    public void setRealmName(String name)
        throws RealmException


    {
        realmName = name;
    }

    /**
     * Returns the realm of the principal, or null if a realm name was set.
     *
     * @return the name of the realm as a String.
     */
    public String getRealm() {
        if (realmName != null) {
            return null;
        }
        if (principal == null) {
            return null;
        }
        return principal.getRealmString();
    }

    /**
     * Constructor for the KinitOptions object.
     *
     * @param   args  The command line arguments.
     *
     * @exception KrbException
     * @exception RuntimeException
     * @exception IOException
     */

    public KinitOptions(String[] args)
        throws KrbException, RuntimeException, IOException


    {
        String principalName = null;
        int i = 0;// index for args
        // Single pass over args; switches that take a value advance i themselves, so the i++ at
        // the end of each round then skips past the consumed value.
        while (i < args.length) {
            {

                if (args[i].equals(decodeString(""))) {
                    forwardableOption = 1;
                } else if (args[i].equals(decodeString(""))) {
                    forwardableOption = -1;
                } else if (args[i].equals(decodeString(""))) {
                    proxiableOption = 1;
                } else if (args[i].equals(decodeString(""))) {
                    proxiableOption = -1;
                } else if (args[i].equals(decodeString(""))) {
                    if (i + 1 < args.length &&
                        	args[i + 1].startsWith(""))
                        MessageLog.throwIllegalArgumentException(decodeString(""));
                    else if (i == args.length - 1)
                    	MessageLog.throwIllegalArgumentException(decodeString(""), new String[] {});
                    else {
                        // The cache value must start with a five-character prefix, matched
                        // ignoring case; the length check keeps substring(0, 5) from throwing on
                        // short values. For a 12-character value, substring(5) keeps the last 7
                        // characters as the cache name, and i++ stops the value from being read as
                        // a principal.
                        if (args[i + 1].length() < 5 || !args[i + 1].substring(0, 5).equalsIgnoreCase(
                        	    decodeString("")))
                            MessageLog.throwIllegalArgumentException(decodeString(""), new String[] {});
                        credentialCacheName = args[i + 1].substring(5);
                        i++;
                    }
                } else if (args[i].equals(decodeString(""))) {
                    // Only clears the flag; nothing else in this class reads it.
                    useCache = false;
                } else if (args[i].equals(decodeString(""))) {
                    useKeytab = true;
                } else if (args[i].equals(decodeString(""))) {
                    // A second keytab switch is an error. A valid one takes the next argument as
                    // the path and implies useKeytab.
                    if (keytabPath != null)
                        MessageLog.throwIllegalArgumentException(decodeString(""), new String[] {});
                    else if (i + 1 < args.length)
                        keytabPath = args[++i];
                    else
                    	MessageLog.throwIllegalArgumentException(decodeString(""), new String[] {});
                    useKeytab = true;
                } else if (args[i].equalsIgnoreCase(decodeString(""))) {
                    // Help prints usage and exits with status 0, so any later arguments are never
                    // parsed.
                    printUsage();
                    System.exit(0);
                } else {
                    if (principalName == null) {
                        principalName = args[i];
                        try {
                            // A name that PrincipalName rejects is reported through MessageLog
                            // rather than passed on as the raw exception.
                            principal = new PrincipalName(principalName);
                        } catch (Exception ex) {
                            MessageLog.throwIllegalArgumentException(decodeString(""), new String[] {});
                        }
                        // A principal without a realm gets the realm from a Config default lookup;
                        // if Config has none, an error is raised.
                        if (principal.getRealm() == null) {
                            String realm = Config.getInstance().getDefault(
                                decodeString(""),
                                decodeString(""));
                            if (realm != null) {
                                principal.setRealm(realm);
                            } else {
                                MessageLog.throwIllegalArgumentException(decodeString(""));
                            }
                        }
                    } else {
                        // Catching illegal numbers of arguments on command line
                        if (extraArg == null) {   // Record the first, report any further ones
                            extraArg = args[i];
                        } else {
                            MessageLog.throwIllegalArgumentException(decodeString(""));
                        }
                    }
                }
            }
            i++;
        }

        // With a keytab requested and no principal given, principal stays null instead of being
        // taken from the cache or a property.
        if (principal == null && !useKeytab) {
            principal = resolveDefaultPrincipal();
        }

        if (credentialCacheName == null) {
            // Filled only when the cache switch did not set a name; a null result is just a
            // warning.
            credentialCacheName = CacheLocator.getDefaultCacheName();
            if (credentialCacheName == null)
                MessageLog.warning(decodeString(""));
        }
    }

    /**
     * Returns null when Config cannot supply a default realm. Otherwise it tries, in order, the
     * principal stored in a ticket cache file and then a name read from a system property; any
     * IOException or RealmException while reading the cache falls through to the second source.
     */
    PrincipalName resolveDefaultPrincipal() {
        String defaultRealm = null;
        try {
            defaultRealm = Config.getInstance().getDefaultRealm();
        } catch (KrbException e) {
            return null;
        }
        // The property read runs with this code's own privileges, so callers up the stack need no
        // permission to read it.
        String cacheFile = (String) AccessController.doPrivileged(
                new PropertyReadAction(this));
        if (cacheFile != null) {
            // Strips the same five-character prefix that the cache switch requires, but here the
            // prefix is optional.
            if (cacheFile.length() >= 5 &&
                cacheFile.substring(0, 5).equalsIgnoreCase(decodeString(""))) {
                cacheFile = cacheFile.substring(5);
            }
            // A path that resolves to nothing becomes null, which skips the cache read below.
            cacheFile = resolveCacheFile(cacheFile);
        }
        if (cacheFile != null) {
            // try-with-resources closes the file on every path, including the early returns inside
            // it.
            try (FileInputStream in = new FileInputStream(cacheFile)) {
                // Get default ticket cache
                CCacheInputStream cis = new CCacheInputStream(in);
                int version = cis.readVersion();
                // The tag section is read only for version 1284; for other versions the principal
                // follows the version directly.
                if (version == 1284) {
                    cis.readTag();
                }
                PrincipalName principal = cis.readPrincipal();
                String cacheRealm = principal.getRealmString();
                // if the realm is missing in principal.getRealmString
                if (cacheRealm == null) {
                    // A cached principal without a realm gets the configured default realm.
                    principal.setRealm(defaultRealm);
                    return principal;
                }
                if (!cacheRealm.equals(defaultRealm)) {
                    // Make the realm from the ccache the default realm
                    try {
                        // A cache realm that differs from Config's default replaces that default,
                        // so later lookups use the cache's realm; a failed reset is ignored and
                        // the cached principal is still returned.
                        Config.getInstance().resetDefaultRealm(cacheRealm);
                    } catch (KrbException e) {
                        // if can not reset, then use the given realm name
                    }
                }
                return principal;
            } catch (IOException e) {
            } catch (RealmException re) {
            }
        }

        String user = (String) AccessController.doPrivileged(
                new AltPropertyReadAction(this));
        if (debugEnabled)
            System.out.println(decodeString("") + user);
        // The realm check comes after the debug print, so the user value is printed even when null
        // is returned.
        if (defaultRealm == null)
            return null;

        try {
            PrincipalName principal = new PrincipalName(user);
            // A name that already carries a realm keeps it; only realm-less names receive
            // defaultRealm.
            if (principal.getRealm() == null)
                    principal.setRealm(defaultRealm);
            return principal;
        } catch (RealmException re) {
            return null;
        }
    }

    /**
     * Returns the canonical path when that path or its parent directory exists, else null. For
     * example, a file about to be created in an existing directory is accepted. An IOException
     * from canonicalization also yields null.
     */
    String resolveCacheFile(String file) {
        String result = null;

        if (file != null) {
            try {
                file = new File(file).getCanonicalPath();
                File f = new File(file);
                if (!f.exists()) {
                    // The parent of the canonical path is checked, so a relative argument is
                    // judged by its absolute directory.
                    f = new File(new File(file).getParent());
                }

                if (f.exists()) {
                    result = file;
                }
            } catch (IOException ioe) {}
        }
        return result;
    }

    void printUsage() {
        MessageBundle mb = MessageBundle.getInstance();
        // Builds the usage text from two formatted messages, each filled with nine decoded
        // arguments, and prints them joined.
        String usage = mb.getFormattedString(
                decodeString(""),
                new String[] {
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    decodeString("")
                });
        usage = usage + mb.getFormattedString(
                decodeString(""),
                new String[] {
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    decodeString("")
                });
        System.out.println(usage);
        if (KrbException.flowFlag){
            Ktab.flowFlag = !Ktab.flowFlag;
        }
    }

    public boolean getUseCache() {
        return useCache;
    }

    public boolean getUseKeytab() {
        return useKeytab;
    }

    public String getKeytabPath() {
        return keytabPath;
    }

    /**
     * May be null: when a keytab was requested without a principal, or when
     * resolveDefaultPrincipal found none.
     */
    public PrincipalName getPrincipal() {
        return principal;
    }

    /**
     * Same scheme as in the two action classes, with its own five key values: position i is XORed
     * with key i % 5.
     */
    private static String decodeString(String s) {
        final int len = s.length();
        char[] array = s.toCharArray();
        for (int i = 0; i < len; i++)
        {
            // xor with a fixed five-character key
            switch(i % 5) {
                case 0:
                    array[i] = (char) (array[i] ^ (char) 0x10);
                    break;
                case 1:
                    array[i] = (char) (array[i] ^ (char) 0x1e);
                    break;
                case 2:
                    array[i] = (char) (array[i] ^ (char) 0x45);
                    break;
                case 3:
                    array[i] = (char) (array[i] ^ (char) 0x4a);
                    break;
                default:
                    array[i] = (char) (array[i] ^ (char) 0x25);
                    break;
            }
        }

        return new String(array);
    }
}
