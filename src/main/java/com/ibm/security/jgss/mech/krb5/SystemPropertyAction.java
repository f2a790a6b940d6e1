/*
 * Reads one system property inside a privileged action; Krb5Name passes it to
 * AccessController.doPrivileged while resolving a realm, and the property name is decoded from a
 * literal at run time.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {
  private final Krb5Name owner;

  SystemPropertyAction(Krb5Name owner) {
    this.owner = owner;
  }

  public Object run() {
    return System.getProperty(decodeString(""));
  }

  // Decodes a masked string literal.
  private static String decodeString(String str) {
    char[] chs = str.toCharArray();
    int len = chs.length;
    int i = 0;
    while (i < len) {
      // Each char is XORed with one of five fixed keys picked by its index mod 5, so applying this
      // pass twice restores the input.
      chs[i] = (char) (chs[i]
          ^ (char) ((i % 5 == 0) ? 37
              : ((i % 5 == 1) ? 82
                  : ((i % 5 == 2) ? 62 : ((i % 5 == 3) ? 52 : 53)))));
      i++;
    }
    return new String(chs);
  }
}
