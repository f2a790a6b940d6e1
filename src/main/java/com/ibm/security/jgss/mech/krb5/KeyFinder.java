/*
 * Collects, for one principal, the Kerberos keys held as private credentials of the Subject bound
 * to an access control context. The search runs as a PrivilegedExceptionAction, and its result is
 * an array of KerberosKey or null. When no principal name was given, run adopts the name of the
 * first key it meets and keeps it in the field, so later runs on the same object use that name.
 * The owning credential only supplies debug output.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptedData;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

import org.ietf.jgss.GSSException;

import com.ibm.security.jgss.i18n.MessageLog;

class KeyFinder
  implements PrivilegedExceptionAction
{
  private AccessControlContext context;
  private String principalName;
  private final Krb5Credential owner;

  public KeyFinder(Krb5Credential credential, AccessControlContext accessContext, String principal)
  {
    this.owner = credential;
    this.context = accessContext;
    this.principalName = principal;
  }

  public Object run()
    throws GSSException
  {
    Subject subject = Subject.getSubject(this.context);
    if (subject == null)
      MessageLog.throwGSSException(GSSException.NO_CRED, 0, decodeString(""));
    Vector keyList = new Vector();

    Iterator iterator = subject.getPrivateCredentials().iterator();
    while (iterator.hasNext())
    {
      Object credential = iterator.next();
      if (!(credential instanceof KerberosKey))
        continue;
      KerberosKey kerberosKey = (KerberosKey)credential;
      // Without a principal name the first key's principal is adopted
      if (this.principalName == null)
      {
        // The adopted name also filters the rest of this loop. If a key's principal has a null
        // name, that key is only logged, and the next key gets the chance to set the name.
        this.principalName = kerberosKey.getPrincipal().getName();
        if (this.principalName != null)
          keyList.add(kerberosKey);
        else
          Krb5Credential.getDebug(this.owner).out(5, decodeString(""));
        continue;
      }
      // Names are compared exactly. For example, with keys for A, A and B met in that order and no
      // name given, the result holds both A keys.
      if (kerberosKey.getPrincipal().getName().equals(this.principalName))
        keyList.add(kerberosKey);
    }

    // No match gives null rather than an empty array, so callers must test for null.
    if (keyList.size() <= 0)
    {
      Krb5Credential.getDebug(this.owner).out(5, decodeString(""));
      return null;
    }

    KerberosKey[] keys = (KerberosKey[])keyList.toArray(new KerberosKey[0]);
    // The listing of key types is built only when debug level 5 is on.
    if (Krb5Credential.getDebug(this.owner).on(5)) {
      String message = decodeString("") + keys.length + decodeString("");
      for (int k = 0; k < keys.length; k++) {
        message = message + decodeString("") + (k + 1) + decodeString("") + EncryptedData.encTypeToString(keys[k].getKeyType());
      }
      Krb5Credential.getDebug(this.owner).out(5, message);
    }

    return keys;
  }

  // XORs each character with a repeating five-value key
  private static String decodeString(String encoded) {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int k = 0;
    while (k < length) {
      switch (k % 5) {
      case 0:
        chars[k] = (char)(chars[k] ^ '9');
        break;
      case 1:
        chars[k] = (char)(chars[k] ^ 0x10);
        break;
      case 2:
        chars[k] = (char)(chars[k] ^ 0x8);
        break;
      case 3:
        chars[k] = (char)(chars[k] ^ '\'');
        break;
      default:
        chars[k] = (char)(chars[k] ^ 0x3);
      }
      k++;
    }
    return new String(chars);
  }
}
