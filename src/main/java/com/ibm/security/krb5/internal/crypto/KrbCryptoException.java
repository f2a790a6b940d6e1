/*
 * Crypto error type thrown by the checksum classes. Both constructors pass the decoded className
 * to KrbException as the first argument, followed by either message arguments or a verbatim flag.
 * The public, mutable debugEnabled flag is read by DesCbcType, HmacMd5Type and EncryptionType to
 * choose between their checking and debug branches.
 */
package com.ibm.security.krb5.internal.crypto;

/*
 *  This exception class from an error in crypto.
 */

public class KrbCryptoException
        extends com.ibm.security.krb5.KrbException {
 private static final String className = "";
 public static boolean debugEnabled = false;

 public KrbCryptoException(java.lang.String message, java.lang.Object[] args) {
  super(decodeString(className), message, args);
 }

 public KrbCryptoException(java.lang.String message, boolean verbatim) {
  super(decodeString(className), message, verbatim);
 }

 // XOR-decodes a string with a repeating five-character key
 private static String decodeString(String className) {
  char[] data = className.toCharArray();
  int datalen = data.length;
  int key = 0;
  while (key < datalen) {
   char c = data[key];
   char c1 = 'A';
   switch(key % 5) {
    case 0:
     c1 = 'e';
     break;

    case 1:
     c1 = '"';
     break;

    case 2:
     c1 = '6';
     break;

    case 3:
     c1 = '\013';
     break;
   }
   data[key] = (char)(c ^ c1);
   key++;
  }
  return new String(data);
 }
}
