/*
 * Reads one JVM system property inside a PrivilegedAction, so callers can run the read through
 * AccessController.doPrivileged. The property key comes from decodeString.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class SystemPropertyAction2
        implements PrivilegedAction {

	public Object run()
	{
		return System.getProperty(decodeString(""));
	}
	 // XOR-decodes an encoded string constant
	 private static String decodeString(String s){ char[] cs = s.toCharArray();
		 // This uses the same index-mod-5 XOR scheme as the other class, but with its own five
		 // keys, so encoded constants cannot be shared between the two classes.
		 int len = cs.length; boolean l = true; int n = 0; while (true) { if (l) { if (n >= len) { return new String(cs); } l =
		 false; continue; } char[] t = cs; int i = n; while (true) { char c = t[i]; int k; switch (n % 5) {
		 	case 0: k = 25; break; case 1: k = 36; break; case 2: k = 12; break; case 3: k = 94; break;
		 	default: k = 118;} cs[i] =(char) (c ^ k); n += 1; if (len != 0) { l = true; break; }t = cs; i =len;  } } }

}
