/*
 * Reads one system property whose name comes from decodeString, as a PrivilegedAction meant to run
 * under the AccessController.
 */
package com.ibm.security.krb5.internal;

import java.security.PrivilegedAction;

/**
 * SystemPropertyAction class is used with the AccessController to read
 * a java.lang.System property value.
 */

class SystemPropertyAction implements PrivilegedAction
{
    private final ServiceName serviceName;/* constructor argument, unused */
    SystemPropertyAction(ServiceName serviceName)
    {
        this.serviceName = serviceName;
    }
    public Object run()
    {
        // Returns the property value, or null when the property is not set. The value is typed as
        // Object because the interface is the raw PrivilegedAction.
        return System.getProperty(decodeString(""));
    }
    
    /**
     * XORs each character with a mask chosen by its index modulo 5. Indices with remainder 1, such
     * as 1 and 6, take the default branch.
     */
    private static String decodeString ( String s ) {
        char[] ca = s.toCharArray();
        int len = ca.length;
        int i = 0;
        while ( i < len ) {
            char c = ca[i];
            int mask;
            switch ( i % 5 ) {
                case 0:
                    mask = 72;
                    break;
                case 2:
                    mask = 59;
                    break;
                case 3:
                    mask = 112;
                    break;
                case 4:
                    mask = 79;
                    break;
                 default:
                    mask = 75;
            }
            ca[i] = (char)( c ^ mask );
            i++;
        }
        return new String( ca );
    }
}
