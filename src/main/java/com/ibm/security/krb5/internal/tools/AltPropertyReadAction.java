/*
 * Returns the value of one system property from run, as a PrivilegedAction.
 * KinitOptions.resolveDefaultPrincipal runs it under AccessController.doPrivileged and uses the
 * result as a user name once no principal could be read from a ticket cache. The property name is
 * a literal passed through decodeString.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class AltPropertyReadAction implements PrivilegedAction {

    private final KinitOptions owner;

    AltPropertyReadAction(KinitOptions owner) {
        this.owner = owner;
    }

    public Object run()
    {
       return System.getProperty(decodeString(""));
    }

    /**
     * XORs each character at position i with key character i % 5, so the result is as long as the
     * input, and applying the method twice gives back the input.
     */
    private static String decodeString(String s) {
        final int len = s.length();
        char[] array = s.toCharArray();
        for (int i = 0; i < len; i++)
        {
            // xor with a fixed five-character key
            switch(i % 5) {
                case 0:
                    array[i] = (char) (array[i] ^ (char) 0x28);
                    break;
                case 1:
                    array[i] = (char) (array[i] ^ (char) 0x04);
                    break;
                case 2:
                    array[i] = (char) (array[i] ^ (char) 0x35);
                    break;
                case 3:
                    array[i] = (char) (array[i] ^ (char) 0x62);
                    break;
                default:
                    array[i] = (char) (array[i] ^ (char) 0x01);
                    break;
            }
        }

        return new String(array);
    }
}
