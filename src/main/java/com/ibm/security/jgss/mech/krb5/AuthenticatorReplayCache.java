/*
 * Keeps per-identifier tables of received Kerberos authenticators so that repeats can be detected.
 * Each table is a Hashtable keyed by an AuthenticatorKey built from the table and the
 * authenticator. A static registry maps each identifier to its table: getInstance returns the
 * registered table or creates and registers one, and destroy empties and unregisters it. Once a
 * table holds more than MAX entries, each add first runs a pass that drops authenticators whose
 * time has left the clock-skew window.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.krb5.internal.Authenticator;

import java.security.AccessController;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ietf.jgss.GSSException;

class AuthenticatorReplayCache
  extends Hashtable
{
  /**
   * Size above which eviction is tried. The value -1 only lasts until the static block sets a
   * value of at least 1.
   */
  private static int MAX = -1;

  /**
   * Registry from identifier to cache. The constructor adds to it and destroy removes from it.
   */
  private static final Hashtable masterCache = new Hashtable();
  private String id = null;
  private Debug debug = new Debug();

  // Reads the configured cache size; falls back to 32 when unset or below 1
  static {
    Integer configuredMax = null;
    try {
      // An exception from the privileged lookup counts as an unset value, so a failing lookup also
      // ends with 32.
      configuredMax = (Integer)AccessController.doPrivileged(new ReplayCacheSizeAction());
    } catch (Exception e) {
      configuredMax = null;
    }

    if (configuredMax != null) {
      MAX = configuredMax.intValue();
    }

    if (MAX < 1) {
      MAX = 32;
    }
  }

  private AuthenticatorReplayCache(String cacheId) {
    this.id = cacheId;
    // The cache registers itself here, so callers must create caches through getInstance, whose
    // class-level lock keeps one cache per identifier.
    masterCache.put(cacheId, this);
  }

  static synchronized AuthenticatorReplayCache getInstance(String cacheId) throws GSSException
  {
    if (cacheId == null) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
    }

    AuthenticatorReplayCache cache = (AuthenticatorReplayCache)masterCache.get(cacheId);

    if (cache == null) {
      cache = new AuthenticatorReplayCache(cacheId);
    }

    return cache;
  }

  synchronized void addAuthenticator(Authenticator authenticator)
    throws GSSException
  {
    if (authenticator == null) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
    }

    // Eviction is tried only when the table is already above MAX, and it may remove nothing, so a
    // table whose entries are all within skew keeps growing past MAX. With MAX 32, the 34th add is
    // the first to trigger a pass, because the size is then 33 and 33 > 32.
    if (size() > MAX) {
      evictExpired();
    }
    try {
      // The same kind of key is built in containsAuthenticator, so whether a later lookup finds
      // this entry depends on how AuthenticatorKey compares.
      AuthenticatorKey key = new AuthenticatorKey(this, authenticator);

      put(key, authenticator);
    } catch (Exception e) {
      // Any failure while building the key or storing the entry is reported as a FAILURE
      // GSSException.
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    }
  }

  synchronized boolean containsAuthenticator(Authenticator authenticator)
    throws GSSException
  {
    try
    {
      AuthenticatorKey key = new AuthenticatorKey(this, authenticator);

      return containsKey(key);
    } catch (Exception e) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    }
    return false;
  }

  synchronized void destroy() throws GSSException
  {
    try {
      clear();
      // After unregistering, a later getInstance with the same identifier creates a new, empty
      // cache.
      masterCache.remove(this.id);
    } catch (Exception e) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    } }

  String getId() {
    return this.id;
  }

  // Removes authenticators whose time is outside the allowed clock skew
  private void evictExpired()
    throws GSSException
  {
    AuthenticatorKey key = null;
    Authenticator authenticator = null;
    try {
      int removed = 0;

      int oldSize = size();

      // Entries are removed while this key enumeration is still being walked. The count of
      // removals decides whether the size change is logged.
      Enumeration enumeration = keys();
      while (enumeration.hasMoreElements()) {
        key = (AuthenticatorKey)enumeration.nextElement();
        authenticator = (Authenticator)get(key);

        if (!authenticator.getTime().inClockSkew()) {
          this.debug.out(4, decodeString(""));
          remove(key);
          removed++; }
      }
      if (removed > 0) {
        this.debug.out(4, decodeString("") + oldSize + decodeString("") + size());
      }
    }
    catch (Exception e) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    }
  }

  // Undoes the per-character XOR applied to the string constants
  private static String decodeString(String encoded) {
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int key;
      switch (index % 5) {
      case 0:
        key = 0x4C;
        break;
      case 1:
        key = 0x52;
        break;
      case 2:
        key = 0x72;
        break;
      case 3:
        key = 0x38;
        break;
      default:
        key = 5;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    return new String(chars);
  }
}
