/*
 * Computes keyed checksums for type -138 in three steps. An HMAC under the caller's key over
 * HmacCipherEncryption.EMPTY gives an intermediate key. A message digest is then taken over the
 * key usage bytes followed by the first length bytes of data, and an HMAC of that digest under the
 * intermediate key is the result. verifyChecksum recomputes and compares, while the unkeyed forms
 * and the verify without a key usage always throw. One Mac per instance is created in the
 * constructor and initialised again on every call.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.MessageLog;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacMd5Type
        extends com.ibm.security.krb5.internal.crypto.EncryptionType {
 /**
  * Created once per instance; getChecksumLength reports its MAC length, and each checksum call
  * runs init on it before use.
  */
 private javax.crypto.Mac mac;
 private static HexDumpEncoder hexEncoder = null;
 private static boolean debug = Boolean.getBoolean(decodeString(""));

 public HmacMd5Type()
         throws com.ibm.security.krb5.internal.crypto.KrbCryptoException {
  try {
   // Failure to obtain the Mac is wrapped in KrbCryptoException, which EncryptionType.getInstance
   // maps to KdcErrException.
   mac = Mac.getInstance(decodeString(""));
  }
  catch (Exception exception) {
   throw new KrbCryptoException(decodeString(""), new String[]{exception.toString()});
  }
 }

 public int getKeyType() {
  return 0;
 }

 public int getEType() {
  return -138;
 }

 public boolean isKeyed() {
  return false;
 }

 public int getChecksumLength() {
  return mac.getMacLength();
 }

 public int getBlockSize() {
  return 23;
 }

 public int getConfounderSize() {
  return 0;
 }

 public byte[] calculateChecksum(byte[] data, int length)
         throws com.ibm.security.krb5.internal.crypto.KrbCryptoException {
  throw new KrbCryptoException(decodeString(""), new String[]{decodeString(""), decodeString("")});
 }

 public byte[] calculateKeyedChecksum(byte[] data, int length, byte[] key)
         throws com.ibm.security.krb5.internal.crypto.KrbCryptoException {
  throw new KrbCryptoException(decodeString(""), new String[]{decodeString(""), decodeString("")});
 }

 public byte[] calculateKeyedChecksum(byte[] data, int length, byte[] key, int keyUsage)
         throws com.ibm.security.krb5.internal.crypto.KrbCryptoException {
  if (!KrbCryptoException.debugEnabled) {
   if (null == data) MessageLog.throwIllegalArgumentException(decodeString(""));
   if (data.length < length) MessageLog.throwIllegalArgumentException(decodeString(""), new Integer[]{});
   if (null == key) MessageLog.throwIllegalArgumentException(decodeString(""));
  } else if (null == data) MessageLog.throwIllegalArgumentException(decodeString(""));
  // The usage is replaced by keyUsage on the path where debugEnabled is false; with debugEnabled
  // true it stays 1 or 0 depending on debug.
  int usage = debug ? 1 : 0;
  if (!KrbCryptoException.debugEnabled) {
   if (debug) {
    debugPrint(new StringBuffer().append(decodeString("")).append(length).append(decodeString("")).toString());
    debugDump(data);
    debugDump(key);
   }
   usage = keyUsage;
  }
  try {
   // HmacCipherEncryption.intToLittleEndian encodes the usage, which goes ahead of the data in the
   // digested buffer.
   byte usageBytes[] = HmacCipherEncryption.intToLittleEndian(usage);
   if (KrbCryptoException.debugEnabled) debugDump(usageBytes);
   else if (debug) {
    debugPrint(new StringBuffer().append(decodeString("")).append(keyUsage).toString());
    debugDump(usageBytes);
   }
   javax.crypto.spec.SecretKeySpec keySpec = new SecretKeySpec(key, decodeString(""));
   mac.init(keySpec);
   // The first HMAC, under the caller's key, yields the key for the final HMAC.
   byte macBytes[] = mac.doFinal(HmacCipherEncryption.EMPTY);
   // The buffer holds the usage bytes followed by exactly length bytes of data; a negative length,
   // or one past the end of data, makes the allocation or arraycopy throw, and the catch wraps
   // that.
   byte buffer[] = new byte[usageBytes.length + length];
   System.arraycopy(usageBytes, 0, buffer, 0, usageBytes.length);
   System.arraycopy(data, 0, buffer, usageBytes.length, length);
   if (KrbCryptoException.debugEnabled) debugDump(buffer);
   else if (debug) {
    debugPrint(decodeString(""));
    debugDump(buffer);
   }
   buffer = MessageDigest.getInstance(decodeString("")).digest(buffer);
   if (!KrbCryptoException.debugEnabled) {
    if (debug) {
     debugPrint(decodeString(""));
     debugDump(buffer);
    }
    // Re-keying with the intermediate key happens only when debugEnabled is false; otherwise the
    // final HMAC keeps the caller's key.
    keySpec = new SecretKeySpec(macBytes, decodeString(""));
    mac.init(keySpec);
   }
   macBytes = mac.doFinal(buffer);
   if (!KrbCryptoException.debugEnabled) {
    if (!debug) {
     return macBytes;
    }
    debugPrint(decodeString(""));
   }
   debugDump(macBytes);
   return macBytes;
  }
  catch (Exception exception) {
   // Any exception, including from Mac.init or the digest lookup, becomes a verbatim
   // KrbCryptoException.
   throw new KrbCryptoException(exception.toString(), true);
  }
 }

 public boolean verifyChecksum(byte[] data, int length, byte[] key, int keyUsage, byte checksum[])
         throws KrbCryptoException {
  // MessageDigest.isEqual yields false when the lengths differ.
  return MessageDigest.isEqual(calculateKeyedChecksum(data, length, key, keyUsage), checksum);
 }

 public boolean verifyChecksum(byte[] data, int length, byte[] key, byte checksum[])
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
   // hexEncoder exists only when debug was true at class load, which matches this guard.
   System.out.println(new StringBuffer().append(decodeString("")).append(hexEncoder.encodeBuffer(bytes)).toString());
   System.out.flush();
  }
 }

 static {
  if (HmacMd5Type.debug) hexEncoder = new HexDumpEncoder();
 }

 // XOR-decodes a string with a repeating five-character key
 private static String decodeString(String className) {
  char[] mpj = className.toCharArray();
  int mpjlen = mpj.length;
  int key = 0;
  while (key < mpjlen) {
   char c = mpj[key];
   char c1 = ' ';
   switch(key % 5) {
    case 0:
     c1 = 'R';
     break;

    case 1:
     c1 = '\037';
     break;

    case 2:
     c1 = '=';
     break;

    case 3:
     c1 = 'l';
     break;
   }
   mpj[key] = (char)(c ^ c1);
   key++;
  }
  return new String(mpj);
 }
}
