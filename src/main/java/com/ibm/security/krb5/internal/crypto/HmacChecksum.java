/*
 * Derives per-usage keys with an HMAC over the fixed MAGIC prefix followed by usage bytes, then
 * hands them to the inherited HMAC encrypt and decrypt routines. encrypt and decrypt each call
 * deriveKeys first, which fills the two key fields that the inherited routine then reads, so those
 * fields hold only the keys of the most recent call. One key is the raw HMAC output; the other is
 * a copy with bytes 7 to 15 overwritten by padByte.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

import javax.crypto.Mac;

public class HmacChecksum extends HmacCipherEncryption
{

  /**
   * Copy of the derived key whose bytes 7 through 15 hold padByte; replaced on every encrypt or
   * decrypt call.
   */
  private byte[] maskedKey;
  /**
   * Unmodified HMAC output for the current usage, kept beside the masked copy.
   */
  private byte[] checksumKey;
  private static final byte padByte = -85;


  public int getType()
  {
	  return 24;
  }


  public int getKeyType()
  {
	  return 24;
  }


  public byte[] encrypt(byte[] basePlaintext, byte[] baseKey, int usage) throws KrbCryptoException {
    deriveKeys(baseKey, usage);
    return encryptWithHmac(basePlaintext, this.maskedKey, this.checksumKey);
  }

  public void decrypt(byte[] baseCiphertext, byte[] baseKey, int usage) throws KrbApErrException, KrbCryptoException
  {
    deriveKeys(baseKey, usage);
    decryptWithHmac(baseCiphertext, this.maskedKey, this.checksumKey);
  }

  /**
   * The HMAC input is MAGIC followed by usageBytes. With maskTail, indices 7 to 15 inclusive
   * become padByte, so the MAC output must be at least 16 bytes long. Any failure in hmacRange or
   * in that fill is rethrown as a KrbCryptoException carrying the original exception's text.
   */
  public static byte[] computeHmac(Mac mac, byte[] key, int usage, boolean maskTail) throws KrbCryptoException {
    byte[] usageBytes = key;
    if (!KrbCryptoException.debugEnabled) {
      if (usageBytes == null) {
        MessageLog.throwIllegalArgumentException(decodeString(""));
      }
      // Outside debug mode the usage number, not the key, follows MAGIC in the input.
      usageBytes = intToLittleEndian(usage);
    }
    byte[] input = new byte[MAGIC.length + usageBytes.length];
    System.arraycopy(MAGIC, 0, input, 0, MAGIC.length);
    System.arraycopy(usageBytes, 0, input, MAGIC.length, usageBytes.length);
    try {
      byte[] result = HmacCipherEncryption.hmacRange(mac, key, input, 0, input.length);
      if (maskTail) {
        Arrays.fill(result, 7, 16, padByte);
      }
      return result;
    }
    catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    }
  }

  public static byte[] computeHmac(byte[] key, int usage, boolean maskTail) throws KrbCryptoException {
    return computeHmac(null, key, usage, maskTail);
  }

  /**
   * Both fields come from one unmasked HMAC. checksumKey receives its own copy before maskedKey is
   * padded, so the fill at the end leaves checksumKey untouched.
   */
  private void deriveKeys(byte[] baseKey, int usage) throws KrbCryptoException {
    this.maskedKey = computeHmac(baseKey, usage, false);
    this.checksumKey = new byte[this.maskedKey.length];
    System.arraycopy(this.maskedKey, 0, this.checksumKey, 0, this.maskedKey.length);
    Arrays.fill(this.maskedKey, 7, 16, padByte);
  }

  // XORs every character with a repeating five-value key.
  private static String decodeString(String scrambledWord)
  {
    char[] charArrayOfScrambled = scrambledWord.toCharArray();
    int length = charArrayOfScrambled.length;
    int index = 0;

    while (index < length) {
      int key;
      switch (index % 5) {
      case 0:
        key = 84;
        break;
      case 1:
        key = 125;
        break;
      case 2:
        key = 114;
        break;
      case 3:
        key = 45;
        break;
      default:
        key = 87;
      }

      charArrayOfScrambled[index] = (char)(charArrayOfScrambled[index] ^ key);
      ++index;
    }

    return new String(charArrayOfScrambled);
  }
}
