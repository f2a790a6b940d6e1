/*
 * Unkeyed checksum type 7, the fallback of EncryptionType.getDefault. calculateChecksum hashes the
 * first length bytes of data with a MessageDigest obtained fresh on each call. The keyed forms
 * return null and false, and the key-usage forms inherit the throwing versions from
 * EncryptionType.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.MessageDigest;

public final class Md5Type
        extends com.ibm.security.krb5.internal.crypto.EncryptionType {

 public Md5Type() {
 }


 public int getKeyType() {
  return 0;
 }

 public int getEType() {
  return 7;
 }

 public boolean isKeyed() {
  return false;
 }

 public int getChecksumLength() {
  return 16;
 }

 public int getBlockSize() {
  return 0;
 }

 public int getConfounderSize() {
  return 0;
 }

 public byte[] calculateChecksum(byte[] data, int length)
         throws com.ibm.security.krb5.internal.crypto.KrbCryptoException {
  MessageDigest messageDigest = null;
  try {
   messageDigest = MessageDigest.getInstance(decodeString(""));
  }
  catch (Exception exception) {
   // A failed digest lookup passes the underlying message as the exception's argument.
   throw new KrbCryptoException(decodeString(""), new String[]{exception.getMessage()});
  }
  try {
   // Errors from update or digest, such as a length beyond data, are rethrown verbatim with their
   // message.
   messageDigest.update(data, 0, length);
   return messageDigest.digest();
  }
  catch (Exception exception) {
   throw new KrbCryptoException(exception.getMessage(), true);
  }
 }

 public byte[] calculateKeyedChecksum(byte[] data, int length, byte[] key)
         throws com.ibm.security.krb5.internal.crypto.KrbCryptoException {

  return null;
 }

 public boolean verifyChecksum(byte[] data, int length, byte[] key, byte checksum[])
         throws com.ibm.security.krb5.internal.crypto.KrbCryptoException {

  return false;
 }

 // XOR-decodes a string with a repeating five-character key
 private static String decodeString(String className) {
  char[] mpj = className.toCharArray();
  int mpjlen = mpj.length;
  int key = 0;
  while (key < mpjlen) {
   char c = mpj[key];
   char c1 = 'c';
   switch(key % 5) {
    case 0:
     c1 = 'Y';
     break;

    case 1:
     c1 = 'R';
     break;

    case 2:
     c1 = '\003';
     break;

    case 3:
     c1 = '/';
     break;
   }
   mpj[key] = (char)(c ^ c1);
   key++;
  }
  return new String(mpj);
 }
}
