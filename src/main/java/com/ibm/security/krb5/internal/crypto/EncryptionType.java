/*
 * Base type for checksum types: subclasses report their type numbers and sizes and compute or
 * verify checksums. The static getInstance maps a checksum type number to a new subclass instance.
 * getDefault reads a type from Config, falls back on 7 when none is configured, and then goes
 * through getInstance. The key-usage forms of calculateKeyedChecksum and verifyChecksum throw
 * here, so only subclasses that override them support key usage.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KdcErrException;

import java.util.Arrays;

public abstract class EncryptionType {
 private static boolean debugEnabled = Boolean.getBoolean(decodeString(""));

 public EncryptionType() {
 }


 public abstract int getKeyType();


 public abstract int getEType();


 public abstract boolean isKeyed();


 public abstract int getChecksumLength();


 public abstract int getBlockSize();


 public abstract int getConfounderSize();


 public abstract byte[] calculateChecksum(byte[] data, int length)
         throws com.ibm.security.krb5.internal.crypto.KrbCryptoException;


 public abstract byte[] calculateKeyedChecksum(byte[] data, int length, byte[] key)
         throws com.ibm.security.krb5.internal.crypto.KrbCryptoException;


 public abstract boolean verifyChecksum(byte[] data, int length, byte[] key, byte[] checksum)
         throws com.ibm.security.krb5.internal.crypto.KrbCryptoException;

 public static EncryptionType getInstance(int checksumType)
         throws com.ibm.security.krb5.internal.KdcErrException {
  // Each call returns a fresh instance; any number not listed, e.g. 3, falls out of the switch to
  // KdcErrException(15).
  switch (checksumType) {
   case 1:
    return new DesCbcCrcType();

   case 4:
    return new DesCbcMd4Type();

   case 5:
    return new DesCbcMd5Type();

   case 12:
    return new DesCbcType();

   case 7:
    return new Md5Type();

   case 8:
    return new Aes256Type();

   case -138:
    try {
     return new HmacMd5Type();
    }
    catch (KrbCryptoException e) {
     throw new KdcErrException(15);
    }
  }

  throw new KdcErrException(15);
 }

 public static EncryptionType getDefault()
         throws com.ibm.security.krb5.internal.KdcErrException {
  int checksumType = 7;
  try {
   Config config = Config.getInstance();
   checksumType = config.getType(config.getDefault(decodeString(""),
           decodeString("")));
   // The second config lookup runs only when the first yields -1 and debugEnabled is false.
   if(!KrbCryptoException.debugEnabled) {
    if(-1 == checksumType) {
     checksumType = config.getType(config.getDefault(decodeString(""),
             decodeString("")));
    }
   }
   if(-1 == checksumType)
    checksumType = 7;
  }
  catch (KrbException ignore) {
  }
  // A KrbException from Config leaves checksumType at its last assigned value: 7 if
  // Config.getInstance failed, or -1 if the second lookup threw, which then makes getInstance
  // throw.
  return getInstance(checksumType);
 }

 public boolean isEqual(byte[] first, byte[] second) {
  // Plain element-wise comparison; two null arrays count as equal.
  return Arrays.equals(first, second);
 }

 public byte[] calculateKeyedChecksum(byte[] data, int length, byte[] key, int keyUsage)
         throws KrbCryptoException {
  // The base versions reject key usage; DesCbcType and HmacMd5Type override both.
  throw new KrbCryptoException(decodeString(""),
          new String[]{decodeString("")});
 }

 public boolean verifyChecksum(byte[] data, int length, byte[] key, int keyUsage, byte[] checksum)
         throws KrbCryptoException {
  throw new KrbCryptoException(decodeString(""),
          new String[]{decodeString("")});
 }

 // XOR-decodes a string with a repeating five-character key
 private static String decodeString(String className) {
  char[] mpj = className.toCharArray();
  int mpjlen = mpj.length;
  int key = 0;
  while (key < mpjlen) {
   char c = mpj[key];
   char c1 = 'Z';
   switch(key % 5) {
    case 0:
     c1 = '[';
     break;

    case 1:
     c1 = 'k';
     break;

    case 2:
     c1 = '>';
     break;

    case 3:
     c1 = '{';
     break;
   }
   mpj[key] = (char)(c ^ c1);
   key++;
  }
  return new String(mpj);
 }

}
