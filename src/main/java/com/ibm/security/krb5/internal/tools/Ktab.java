/*
 * Holds one mutable public static flag, which defaults to false.
 */
package com.ibm.security.krb5.internal.tools;

/**
 * The keytab tool's switch that KinitOptions.printUsage flips; stays false.
 */
public class Ktab {

    public static boolean flowFlag;
}
