/*
 * Each call derives a usage key by HMAC over the little-endian usage number. That key HMACs the
 * confounded plaintext, and a second HMAC over that checksum yields the cipher key. Output is the
 * checksum followed by the ciphertext; decryption recomputes and compares the checksum before
 * keeping the plaintext, which getState returns. Derived keys and the last plaintext are instance
 * fields rewritten on every call, so interleaved calls on one instance overwrite each other's
 * state. Of the encryption entry points only the usage-based ones work; the plain and IV variants
 * and unsupportedChecksum always throw.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacCipherEncryption
  extends EncryptionBase
{
  private static final int CHECKSUM_LENGTH = 16;
  private static final int CONFOUNDER_LENGTH = 8;
  private static final int HMAC_LENGTH = 16;
  /**
   * The static block creates this only when debug is on; debugHexDump returns before touching it
   * otherwise.
   */
  private static HexDumpEncoder hexEncoder;
  private byte[] derivedKey;
  /**
   * Holds the same bytes as derivedKey in a separate array. It is passed as the checksum key,
   * while derivedKey keys the derivation of the cipher key.
   */
  private byte[] derivedKeyCopy;
  /**
   * Holds the plaintext of the last successful decryptWithHmac; the previous array is zero-filled
   * before being replaced.
   */
  private byte[] plainText;
  /**
   * Read once from a system property at class load. It is declared above the static block, so it
   * is already set when that block runs.
   */
  private static boolean debug = Boolean.getBoolean(decodeString(""));
  public static final byte[] EMPTY = {};
  public static final byte[] MAGIC = { 102, 111, 114, 116, 121, 98, 105, 116, 115, 0 };
  public static final int ONE = 1;
  public static final int TWO = 2;
  public static final int SIX = 6;
  public static final int SEVEN = 7;
  public static final int EIGHT = 8;
  public static final int EIGHT_B = 8;
  public static final int ELEVEN = 11;
  public static final int TWELVE = 12;
  
  /**
   * The low byte is written first: 0x01020304 becomes {04, 03, 02, 01}, and usage 2 becomes {02,
   * 00, 00, 00}.
   */
  public static byte[] intToLittleEndian(int value)
  {
    byte[] bytes = new byte[4];
    bytes[0] = ((byte)value);
    bytes[1] = ((byte)(value >>> 8));
    bytes[2] = ((byte)(value >>> 16));
    bytes[3] = ((byte)(value >>> 24));
    debugPrint(decodeString("") + value + decodeString(""));
    debugHexDump(bytes);
    return bytes;
  }
  
  public static boolean isOdd(int value)
  {
    return (value & 0x1) != 0;
  }
  
  /**
   * Hashes the password's UTF-16LE bytes, so "A" is hashed as {0x41, 0x00}. The debug message
   * prints a fixed mask in place of the password.
   */
  public static byte[] digest(String password)
    throws KrbCryptoException
  {
    try
    {
      byte[] passwordBytes = toUtf16Bytes(password);
      MessageDigest messageDigest = MessageDigest.getInstance(decodeString(""));
      messageDigest.update(passwordBytes);
      byte[] key = messageDigest.digest();
      debugPrint(decodeString("") + "****" + decodeString(""));
      debugHexDump(key);
      return key;
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.toString(), true);
    }
  }
  
  // Encodes the characters as UTF-16 little-endian bytes.
  private static byte[] toUtf16Bytes(String password)
  {
    if (password == null) {
      com.ibm.security.jgss.i18n.MessageLog.throwIllegalArgumentException(decodeString(""));
    }
    char[] chars = new char[password.length()];
    password.getChars(0, chars.length, chars, 0);
    byte[] bytes = new byte[chars.length * 2];
    int i = 0; int j = 0;
    while (i < chars.length)
    {
      bytes[(j++)] = ((byte)(chars[i] & 0xFF));
      // The high byte comes second, so each char yields two little-endian bytes and the result is
      // exactly twice the string length.
      bytes[(j++)] = ((byte)(chars[i] >>> 8));
      
      i++;
    }
    return bytes;
  }
  
  public byte[] encryptWithUsage(byte[] data, byte[] key, int usage)
    throws KrbCryptoException
  {
    if (data == null) {
      com.ibm.security.jgss.i18n.MessageLog.throwIllegalArgumentException(decodeString(""));
    }
    // Sets both key fields from key and usage; decryption must use the same usage number to
    // reproduce them.
    setDerivedKey(key, usage);
    byte[] result = encryptWithHmac(data, derivedKey, derivedKeyCopy);
    // Both branches yield debug, so the inputs are logged only when the debug property is set. The
    // result dump is gated inside debugHexDump.
    if (KrbCryptoException.debugEnabled ? debug : 
    
      debug)
    {
      debugPrint(decodeString("") + usage + decodeString(""));
      debugHexDump(data);
      debugHexDump(key);
    }
    debugHexDump(result);
    return result;
  }
  
  // Output is the 16-byte HMAC checksum followed by the encrypted confounder and data.
  protected byte[] encryptWithHmac(byte[] data, byte[] key, byte[] checksumKey)
    throws KrbCryptoException
  {
    try
    {
      byte[] confounder = Confounder.generate(CONFOUNDER_LENGTH);
      byte[] plain = new byte[CONFOUNDER_LENGTH + data.length];
      System.arraycopy(confounder, 0, plain, 0, CONFOUNDER_LENGTH);
      System.arraycopy(data, 0, plain, CONFOUNDER_LENGTH, data.length);
      Mac mac = Mac.getInstance(decodeString(""));
      // The checksum is an HMAC over confounder plus data under checksumKey. Its 16 bytes then key
      // one more HMAC whose output becomes the cipher key, so each message's cipher key depends on
      // its own checksum.
      byte[] checksum = hmac(mac, checksumKey, plain);
      
      byte[] encrypted = encryptCbc(hmacRange(mac, key, checksum, 0, CHECKSUM_LENGTH), plain);
      
      byte[] output = new byte[CHECKSUM_LENGTH + encrypted.length];
      System.arraycopy(checksum, 0, output, 0, CHECKSUM_LENGTH);
      
      System.arraycopy(encrypted, 0, output, CHECKSUM_LENGTH, encrypted.length);
      
      // This check assumes the cipher keeps the input length. For 20 bytes of data, plain is 28
      // bytes and output must be 44.
      int expectedLength = data.length + CHECKSUM_LENGTH + CONFOUNDER_LENGTH;
      if (expectedLength != output.length) {
        throw new KrbCryptoException(decodeString(""), new Integer[] { new Integer(output.length), new Integer(expectedLength) });
      }
      return output;
    }
    catch (KrbCryptoException ex)
    {
      // Rethrown unchanged so that the length error is not rewrapped by the generic handler below.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.toString(), true);
    }
  }
  
  public void decryptWithUsage(byte[] data, byte[] key, int usage)
    throws KrbApErrException, KrbCryptoException
  {
    if (data == null) {
      com.ibm.security.jgss.i18n.MessageLog.throwIllegalArgumentException(decodeString(""));
    }
    setDerivedKey(key, usage);
    decryptWithHmac(data, derivedKey, derivedKeyCopy);
    if (KrbCryptoException.debugEnabled ? debug : 
    
      debug)
    {
      debugPrint(decodeString("") + usage + decodeString(""));
      debugHexDump(data);
      debugHexDump(key);
    }
    debugHexDump(plainText);
  }
  
  protected void decryptWithHmac(byte[] data, byte[] key, byte[] checksumKey)
    throws KrbApErrException, KrbCryptoException
  {
    try
    {
      Mac mac = Mac.getInstance(decodeString(""));
      // The first 16 bytes are the checksum, and an HMAC over them under key rebuilds the same
      // cipher key that encryption used.
      byte[] encryptionKey = hmacRange(mac, key, data, 0, CHECKSUM_LENGTH);
      
      byte[] encrypted = new byte[data.length - CHECKSUM_LENGTH];
      System.arraycopy(data, CHECKSUM_LENGTH, encrypted, 0, encrypted.length);
      
      byte[] decrypted = decryptCbc(encryptionKey, encrypted);
      
      // Input shorter than 24 bytes makes a size negative; for 16 bytes, encrypted is 0 and plain
      // is -8. The resulting NegativeArraySizeException is wrapped into KrbCryptoException by the
      // catch below.
      byte[] plain = new byte[data.length - CHECKSUM_LENGTH - CONFOUNDER_LENGTH];
      System.arraycopy(decrypted, CONFOUNDER_LENGTH, plain, 0, plain.length);
      
      // The HMAC is recomputed over the whole decrypted block, confounder included, which matches
      // what encryption hashed.
      byte[] expected = hmac(mac, checksumKey, decrypted);
      
      byte[] checksum = new byte[CHECKSUM_LENGTH];
      System.arraycopy(data, 0, checksum, 0, CHECKSUM_LENGTH);
      if (!Arrays.equals(checksum, expected)) {
        throw new KrbCryptoException(decodeString(""), false);
      }
      // Reached only when the checksums match, so a failed check leaves the previous plaintext in
      // place.
      if (plainText != null) {
        Arrays.fill(plainText, (byte)0);
      }
      this.plainText = plain;
    }
    catch (KrbCryptoException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.toString(), true);
    }
  }
  
  public static byte[] deriveUsageKey(byte[] key, int usage)
    throws KrbCryptoException
  {
    return deriveUsageKey(null, key, usage);
  }
  
  /**
   * A null mac makes hmacRange create its own instance.
   */
  public static byte[] deriveUsageKey(Mac mac, byte[] key, int usage)
    throws KrbCryptoException
  {
    if (key == null) {
      com.ibm.security.jgss.i18n.MessageLog.throwIllegalArgumentException(decodeString(""));
    }
    byte[] usageBytes = intToLittleEndian(usage);
    try
    {
      byte[] result = hmacRange(mac, key, usageBytes, 0, usageBytes.length);
      if (KrbCryptoException.debugEnabled ? debug : 
        
        debug)
      {
        debugPrint(decodeString("") + usage + decodeString(""));
        debugHexDump(key);
      }
      debugHexDump(result);
      return result;
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.toString(), true);
    }
  }
  
  private void setDerivedKey(byte[] key, int usage)
    throws KrbCryptoException
  {
    this.derivedKey = deriveUsageKey(key, usage);
    this.derivedKeyCopy = new byte[this.derivedKey.length];
    System.arraycopy(this.derivedKey, 0, this.derivedKeyCopy, 0, this.derivedKey.length);
  }
  
  private byte[] encryptCbc(byte[] key, byte[] data)
    throws Exception
  {
    return cipher(key, data, true);
  }
  
  private byte[] decryptCbc(byte[] key, byte[] data)
    throws Exception
  {
    return cipher(key, data, false);
  }
  
  public static byte[] cipher(byte[] key, byte[] data, boolean encrypt)
    throws Exception
  {
    return cipherRange(key, data, 0, data.length, encrypt);
  }
  
  public static byte[] cipherRange(byte[] key, byte[] data, int offset, int length, boolean encrypt)
    throws Exception
  {
    // A new Cipher is created on each call and initialised with the key alone, with no IV
    // parameter. Only the given range of data is processed.
    Cipher cipherInstance = Cipher.getInstance(decodeString(""));
    SecretKeySpec keySpec = new SecretKeySpec(key, decodeString(""));
    if (encrypt) {
      cipherInstance.init(Cipher.ENCRYPT_MODE, keySpec);
    } else {
      cipherInstance.init(Cipher.DECRYPT_MODE, keySpec);
    }
    byte[] result = cipherInstance.doFinal(data, offset, length);
    if (debug)
    {
      debugPrint(decodeString("") + offset + decodeString("") + length + decodeString("") + encrypt + decodeString(""));
      debugHexDump(data);
      debugHexDump(key);
    }
    debugHexDump(result);
    return result;
  }
  
  public static byte[] hmac(Mac mac, byte[] key, byte[] data)
    throws Exception
  {
    return hmacRange(mac, key, data, 0, data.length);
  }
  
  // Computes the HMAC, truncated to 16 bytes.
  public static byte[] hmacRange(Mac mac, byte[] key, byte[] data, int offset, int length)
    throws Exception
  {
    // init with a new key resets the Mac, so one caller-supplied instance can be reused across
    // calls.
    if (mac == null) {
      mac = Mac.getInstance(decodeString(""));
    }
    mac.init(new SecretKeySpec(key, decodeString("")));
    mac.update(data, offset, length);
    byte[] result = mac.doFinal();
    // Output longer than 16 bytes is cut to its first 16, so a 20-byte MAC keeps bytes 0 to 15. A
    // MAC shorter than 16 bytes is rejected below.
    if (result.length > HMAC_LENGTH)
    {
      byte[] truncated = new byte[HMAC_LENGTH];
      System.arraycopy(result, 0, truncated, 0, HMAC_LENGTH);
      result = truncated;
    }
    if (result.length < HMAC_LENGTH) {
      throw new KrbCryptoException(decodeString(""), new Integer[] { new Integer(result.length), new Integer(HMAC_LENGTH) });
    }
    debugPrint(decodeString("") + offset + decodeString("") + length + decodeString(""));
    debugHexDump(data);
    debugHexDump(key);
    debugHexDump(result);
    return result;
  }
  
  public byte[] getState(byte[] data)
  {
    // Ignores its argument and returns the field itself, not a copy, so the array is zero-filled
    // by the next successful decryption on this instance.
    return this.plainText;
  }
  
  public int getType()
  {
    return 23;
  }
  
  public int getConfounderSize()
  {
    return CONFOUNDER_LENGTH;
  }
  
  public int getPadSize()
  {
    return 0;
  }
  
  public int getExtraSize()
  {
    return 0;
  }
  
  public int getChecksumSize()
  {
    return CHECKSUM_LENGTH;
  }
  
  public int getKeyLength()
  {
    return -1;
  }
  
  public int getKeyType()
  {
    return 23;
  }
  
  public int getMessageSize()
  {
    return 16;
  }
  
  public byte[] unsupportedChecksum(byte[] data, int length)
    throws KrbCryptoException
  {
    throw new KrbCryptoException(decodeString(""), new String[] { decodeString("") });
  }
  
  /**
   * This method and the IV and plain decrypt variants below always throw; callers must use
   * encryptWithUsage and decryptWithUsage.
   */
  public byte[] encrypt(byte[] data, byte[] key)
    throws KrbCryptoException
  {
    throw new KrbCryptoException(decodeString(""), new String[] { decodeString(""), decodeString("") });
  }
  
  public byte[] encryptWithIv(byte[] data, byte[] key, byte[] iv)
    throws KrbCryptoException
  {
    throw new KrbCryptoException(decodeString(""), new String[] { decodeString(""), decodeString("") });
  }
  
  public void decrypt(byte[] data, byte[] key)
    throws KrbApErrException, KrbCryptoException
  {
    throw new KrbCryptoException(decodeString(""), new String[] { decodeString(""), decodeString("") });
  }
  
  public void decryptWithIv(byte[] data, byte[] key, byte[] iv)
    throws KrbApErrException, KrbCryptoException
  {
    throw new KrbCryptoException(decodeString(""), new String[] { decodeString(""), decodeString("") });
  }
  
  static void debugPrint(String message)
  {
    // Each debug helper checks the flag first, so with debug off nothing is printed and hexEncoder
    // is never dereferenced.
    if (!debug) {
      return;
    }
    System.out.println(decodeString("") + message);
    System.out.flush();
  }
  
  static void debugHexDump(byte[] bytes)
  {
    if (!debug) {
      return;
    }
    System.out.println(decodeString("") + hexEncoder.encodeBuffer(bytes));
    System.out.flush();
  }
  
  // Decodes a string constant stored in scrambled form.
  private static String decodeString(String encoded)
  {
    int i = 0;
    char[] chars;
    int j = (chars = encoded.toCharArray()).length;
    int k = 1;
    for (;;)
    {
      char c;
      if (k != 0)
      {
        if (i >= j) {
          return new String(chars);
        }
        k = 0;
      }
      else
      {
        c = chars[i];
        // Each character is XORed with one of five constants picked by index mod 5, while the flag
        // k alternates between the bound check and one transform step.
        chars[i] = ((char)(c ^ (i % 5 == 3 ? 93 : i % 5 == 2 ? 88 : i % 5 == 4 ? 10 : i % 5 == 1 ? 21 : 84)));
        
        i++;
        k = j != 0 ? 1 : 0;
      }
    }
  }
  
  static
  {
    // Both branches read debug, so the encoder exists exactly when the debug flag was true at
    // class load.
    if ((KrbCryptoException.debugEnabled ? debug : debug)) {
      hexEncoder = new HexDumpEncoder();
    }
  }
}
