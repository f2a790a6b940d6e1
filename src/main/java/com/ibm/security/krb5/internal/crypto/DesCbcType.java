/*
 * Computes keyed checksums for the type that EncryptionType.getInstance maps from 12. It derives a
 * key from the caller's key and the key usage, then takes Des3CbcSha1Cipher.hmacSha1 over the
 * first length bytes of data. verifyChecksum with a key usage recomputes the checksum and compares
 * it. The unkeyed checksum, the three-argument keyed checksum and the verify without a key usage
 * always throw KrbCryptoException. Debug output goes to System.out through debugPrint and
 * debugDump, gated by the static debug flag that is read once at class load.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.MessageLog;

import java.security.MessageDigest;
import java.util.Arrays;

public final class DesCbcType
        extends com.ibm.security.krb5.internal.crypto.EncryptionType {
 private static HexDumpEncoder hexEncoder = null;
 /**
  * Read during class initialisation; the static block below runs after this field, so it sees the
  * final value when deciding whether to create hexEncoder.
  */
 private static boolean debug = Boolean.getBoolean(decodeString(""));

 public DesCbcType() {
 }

 public int getKeyType() {
  return 0;
 }

 public int getEType() {
  return 12;
 }

 public boolean isKeyed() {
  return true;
 }

 public int getChecksumLength() {
  return 20;
 }

 public int getBlockSize() {
  return 16;
 }

 public int getConfounderSize() {
  return 24;
 }

 public final byte[] calculateChecksum(byte[] data, int length)
         throws com.ibm.security.krb5.internal.crypto.KrbCryptoException {
  // Unsupported: always throws, so callers must use the four-argument keyed form.
  throw new KrbCryptoException(decodeString(""), new String[]{decodeString(""), decodeString("")});
 }

 public final byte[] calculateKeyedChecksum(byte[] data, int length, byte[] key)
         throws com.ibm.security.krb5.internal.crypto.KrbCryptoException {
  throw new KrbCryptoException(decodeString(""), new String[]{decodeString(""), decodeString("")});
 }

 public final byte[] calculateKeyedChecksum(byte[] data, int length, byte[] key, int keyUsage)
         throws com.ibm.security.krb5.internal.crypto.KrbCryptoException {
  // With KrbCryptoException.debugEnabled false, data, length and key are all checked; otherwise
  // only data is checked for null.
  if (!KrbCryptoException.debugEnabled) {
   if (null == data) MessageLog.throwIllegalArgumentException(decodeString(""));
   if (data.length < length) MessageLog.throwIllegalArgumentException(decodeString(""), new Integer[]{});
   if (null == key) MessageLog.throwIllegalArgumentException(decodeString(""));
  } else if (null == data) MessageLog.throwIllegalArgumentException(decodeString(""));
  if (!KrbCryptoException.debugEnabled) {
   if (debug) {
    debugPrint(new StringBuffer().append(decodeString("")).append(keyUsage).toString());
    debugDump(data);
    debugDump(key);
   }
  }
  try {
   // Derivation input: the usage written by putIntBigEndian, followed by
   // Des3CbcSha1Cipher.checksumKeyUsage in the fifth byte.
   byte usageBytes[] = new byte[5];
   Des3CbcSha1Cipher.putIntBigEndian(keyUsage, usageBytes);
   usageBytes[4] = Des3CbcSha1Cipher.checksumKeyUsage;
   byte derivedKey[] = Des3CbcSha1Cipher.deriveKey(key, usageBytes);
   // Arrays.copyOf trims data to length bytes; a negative length makes it throw, which the catch
   // turns into KrbCryptoException.
   byte checksum[] = Des3CbcSha1Cipher.hmacSha1(Arrays.copyOf(data, length), derivedKey);
   if (!KrbCryptoException.debugEnabled) {
    if (!debug) {
     return checksum;
    }
    debugPrint(decodeString(""));
   }
   debugDump(checksum);
   return checksum;
  }
  catch (Exception exception) {
   // Any failure, including from key derivation or the HMAC, is rethrown verbatim with the
   // original exception's text.
   throw new KrbCryptoException(exception.toString(), true);
  }
 }

 public final boolean verifyChecksum(byte[] data, int length, byte[] key, int keyUsage, byte checksum[])
         throws KrbCryptoException {
  // Recomputes the checksum with the same key and usage; MessageDigest.isEqual returns false when
  // the two arrays differ in length.
  return MessageDigest.isEqual(calculateKeyedChecksum(data, length, key, keyUsage), checksum);
 }

 public final boolean verifyChecksum(byte[] data, int length, byte[] key, byte checksum[])
         throws KrbCryptoException {
  throw new KrbCryptoException(decodeString(""), new String[]{decodeString(""), decodeString("")});
 }

 static void debugPrint(String message) {
  if (debug) {
   System.out.println(new StringBuffer().append(decodeString("")).append(message).toString());
   System.out.flush();
  }
 }

 static void debugDump(byte[] bytes) {
  if (debug) {
   // hexEncoder is only created when debug is true, and this method only reads it under the same
   // flag.
   System.out.println(new StringBuffer().append(decodeString("")).append(hexEncoder.encodeBuffer(bytes)).toString());
   System.out.flush();
  }
 }

 static {
  if (DesCbcType.debug) hexEncoder = new HexDumpEncoder();
 }

 // XOR-decodes a string with a repeating five-character key
 private static String decodeString(String className) {
  // Each char is XORed with one of five chars chosen by its index mod 5, with the default covering
  // index 4; applying it twice gives back the input.
  char[] mpj = className.toCharArray();
  int mpjlen = mpj.length;
  int key = 0;
  while (key < mpjlen) {
   char c = mpj[key];
   char c1 = 'l';
   switch(key % 5) {
    case 0:
     c1 = '9';
     break;

    case 1:
     c1 = '\001';
     break;

    case 2:
     c1 = '\r';
     break;

    case 3:
     c1 = 'r';
     break;
   }
   mpj[key] = (char)(c ^ c1);
   key++;
  }
  return new String(mpj);
 }
}
