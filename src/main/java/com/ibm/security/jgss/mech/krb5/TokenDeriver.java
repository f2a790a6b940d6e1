/*
 * Computes a keyed checksum over an eight-byte first part followed by a second part, using the
 * algorithm chosen by signAlg, and compares it with a received value. An instance built by a
 * package constructor holds only the inputs. derive computes the result and returns a new instance
 * carrying it, which getChecksum and verify need. Depending on signAlg, the result is the last
 * eight bytes of an encrypted digest, a digest mixed with a reversed-key encryption cut to eight
 * bytes, a 20-byte Checksum, or the last eight bytes of the encrypted joined parts. Other
 * exceptions are passed to MessageLog.throwGSSException with FAILURE status.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

import com.ibm.security.jgss.i18n.MessageLog;

class TokenDeriver
{
  private byte[] secondPart = null;
  private byte[] firstPart = null;
  private int signAlg = 0;

  private EncryptionKey key;
  private boolean useArcfour = false;

  /**
   * Stays null until derive builds the copy that carries the result. getChecksum and verify reject
   * an instance where it is still null.
   */
  private byte[] checksum = null;
  private Debug debug = new Debug();
  /**
   * Holds the key bytes in reverse order and is filled on first use by hashWithReversedKey.
   */
  private byte[] reversedKeyBytes = null;
  private static final byte[] EMPTY = { };

  /**
   * signAlg is checked with KrbAlgorithmPair and the first part must be exactly 8 bytes. The
   * second part and the key are stored without checks.
   */
  TokenDeriver(byte[] first, byte[] second, EncryptionKey encryptionKey, int signAlg)
    throws GSSException
  {
    if (!KrbAlgorithmPair.isSignAlg(signAlg))
      MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[0]);
    if (first.length != 8)
      MessageLog.throwGSSException(GSSException.BAD_STATUS, 0, decodeString(""), new Integer[0]);
    this.secondPart = second;
    this.firstPart = first;
    this.key = encryptionKey;
    this.signAlg = signAlg;
  }

  TokenDeriver(byte[] first, byte[] second, EncryptionKey encryptionKey, int signAlg, boolean arcfour)
    throws GSSException
  {
    this(first, second, encryptionKey, signAlg);
    this.useArcfour = arcfour;
  }

  /**
   * Used only by derive. It reruns the package checks through this(...) and then stores the
   * computed checksum.
   */
  private TokenDeriver(byte[] first, byte[] second, EncryptionKey encryptionKey, int signAlg, byte[] derivedChecksum, boolean arcfour)
    throws GSSException
  {
    this(first, second, encryptionKey, signAlg);
    this.checksum = derivedChecksum;
    this.useArcfour = arcfour;
  }

  /**
   * Leaves this instance unchanged and puts the result in a fresh TokenDeriver with the same
   * inputs. A caller must keep the returned object to read or verify the checksum.
   */
  TokenDeriver derive()
    throws GSSException
  {
    try
    {
      this.debug.out(6, decodeString("") + KrbAlgorithmPair.signAlgName(this.signAlg));
      byte[] result = null;

      // Case 2 encrypts a digest of both parts, case 1 digests them after an encryption under the
      // reversed key, case 5 builds a Checksum, and case 3 encrypts the joined parts. Any other
      // value is passed on as BAD_QOP.
      switch (this.signAlg)
      {
      case 2:
        result = hashPair();
        break;
      case 1:
        result = hashWithReversedKey();
        break;
      case 5:
        result = computeKeyedChecksum();
        break;
      case 3:
        byte[] data = new byte[this.firstPart.length + this.secondPart.length];

        System.arraycopy(this.firstPart, 0, data, 0, this.firstPart.length);

        System.arraycopy(this.secondPart, 0, data, this.firstPart.length, this.secondPart.length);

        // Only this case passes useArcfour on; hashPair always encrypts with the flag false.
        result = encryptAndExtract(data, this.useArcfour);
        break;
      default:
        MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[0]);
      }

      this.debug.out(6, decodeString(""));
      this.debug.out(6, result);

      return new TokenDeriver(this.firstPart, this.secondPart, this.key, this.signAlg, result, this.useArcfour);
    }
    catch (GSSException gssException)
    {
      throw gssException;
    }
    catch (Exception exception)
    {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    }

    return null;
  }

  /**
   * Derives a fresh result on each call, so it works on an instance never derived, where
   * getChecksum would not.
   */
  byte[] getDerivedChecksum()
    throws GSSException
  {
    return derive().getChecksum();
  }

  /**
   * Compares the whole arrays byte by byte; a null expected never equals the stored non-null
   * checksum, so it gives false.
   */
  boolean verify(byte[] expected)
    throws GSSException
  {
    if (this.checksum == null)
      MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
    return Arrays.equals(expected, this.checksum);
  }

  byte[] getChecksum()
    throws GSSException
  {
    if (this.checksum == null)
      MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
    // Returns the stored array itself, so changes the caller makes to it show through in this
    // object.
    return this.checksum;
  }

  /**
   * Keeps the leading eight bytes: a 16-byte input becomes its bytes 0 to 7, an 8-byte input is
   * returned as is, and a shorter one goes to BAD_MIC.
   */
  byte[] truncateTo8(byte[] data)
    throws GSSException
  {
    if (data.length == 8)
      return data;
    if (data.length > 8)
    {
      byte[] result = new byte[8];
      System.arraycopy(data, 0, result, 0, 8);
      return result;
    }
    MessageLog.throwGSSException(GSSException.BAD_MIC, 0, decodeString(""), new Integer[0]);
    return null;
  }

  // the final cipher block: the second half of an encrypted MD5 digest, the CBC MAC of longer data
  byte[] extractSecondHalf(byte[] data)
    throws GSSException
  {
    // For example, 24 encrypted bytes yield bytes 16 to 23. An input of 8 to 15 bytes is refused
    // even though it has eight bytes to take.
    if (data.length >= 16)
    {
      byte[] result = new byte[8];
      System.arraycopy(data, data.length - 8, result, 0, 8);
      return result;
    }
    MessageLog.throwGSSException(GSSException.BAD_MIC, 0, decodeString(""), new Integer[0]);
    return null;
  }

  private byte[] hashPair()
    throws GSSException
  {
    try
    {
      MessageDigest messageDigest = MessageDigest.getInstance(decodeString(""));
      messageDigest.update(this.firstPart);
      messageDigest.update(this.secondPart);

      byte[] digest = messageDigest.digest();
      // extractSecondHalf needs at least 16 encrypted bytes, so the digest length is checked to be
      // 16 first.
      if (digest.length != 16)
        MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
      return encryptAndExtract(digest, false);
    }
    catch (GSSException gssException)
    {
      throw gssException;
    }
    catch (Exception exception)
    {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    }

    return null;
  }

  private byte[] encryptAndExtract(byte[] data, boolean arcfour)
    throws GSSException
  {
    try
    {
      // Only the last eight bytes of the ciphertext are kept, and they are logged at debug level
      // 6.
      byte[] encrypted = encryptWithKey(data, arcfour);
      byte[] result = extractSecondHalf(encrypted);
      this.debug.out(6, decodeString(""));
      this.debug.out(6, result);
      return result;
    }
    catch (GSSException gssException)
    {
      throw gssException;
    }
    catch (Exception exception)
    {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    }

    return null;
  }

  private byte[] encryptWithKey(byte[] data, boolean arcfour)
    throws GSSException
  {
    return cipherEncrypt(data, arcfour, this.key.getBytes());
  }

  private byte[] cipherEncrypt(byte[] data, boolean arcfour, byte[] keyBytes)
    throws GSSException
  {
    try
    {
      // The IV array is created fresh and keeps Java's default zero bytes, so every call starts
      // from the same IV.
      byte[] iv = new byte[8];
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      SecretKey secretKey = DesKeys.makeKey(keyBytes);
      Cipher cipher = arcfour ? Cipher.getInstance(decodeString("")) : Cipher.getInstance(decodeString(""));

      cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec, new SecureRandom());

      return cipher.doFinal(data);
    }
    catch (GSSException gssException)
    {
      throw gssException;
    }
    catch (Exception exception)
    {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    }

    return null;
  }

  private byte[] hashWithReversedKey()
    throws GSSException
  {
    byte[] encryptedEmpty;
    // The key bytes are used in reverse order
    if (this.reversedKeyBytes == null)
    {
      // For example, key bytes {1, 2, 3} are stored as {3, 2, 1}. The copy is cached, so the key
      // is read once per instance.
      byte[] keyBytes = this.key.getBytes();
      this.reversedKeyBytes = new byte[keyBytes.length];
      int index = 0;
      for (int pos = keyBytes.length - 1; pos >= 0; pos--)
      {
        this.reversedKeyBytes[(index++)] = keyBytes[pos];
      }
    }
    try
    {
      // An empty input is encrypted under the reversed key. Its output, not the input, is what
      // gets mixed into the digest.
      encryptedEmpty = cipherEncrypt(EMPTY, false, this.reversedKeyBytes);
    }
    catch (GSSException gssException)
    {
      throw gssException;
    }
    catch (Exception exception)
    {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
      return null;
    }
    try
    {
      MessageDigest messageDigest = MessageDigest.getInstance(decodeString(""));
      // The digest takes the encrypted bytes, then the first part, then the second part; changing
      // this order changes every result.
      messageDigest.update(encryptedEmpty);
      messageDigest.update(this.firstPart);
      messageDigest.update(this.secondPart);

      byte[] digest = messageDigest.digest();
      return truncateTo8(digest);
    }
    catch (GSSException gssException)
    {
      throw gssException;
    }
    catch (Exception exception)
    {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    }

    return null;
  }

  private byte[] computeKeyedChecksum()
    throws GSSException
  {
    try
    {
      byte[] data = new byte[this.firstPart.length + this.secondPart.length];

      System.arraycopy(this.firstPart, 0, data, 0, this.firstPart.length);

      System.arraycopy(this.secondPart, 0, data, this.firstPart.length, this.secondPart.length);

      Checksum keyedChecksum = new Checksum(12, data, this.key, 23);

      byte[] checksumBytes = keyedChecksum.getBytes();
      // A checksum of any length other than 20 bytes is reported as FAILURE instead of being
      // returned.
      if (checksumBytes.length != 20)
        MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
      return checksumBytes;
    }
    catch (GSSException gssException)
    {
      throw gssException;
    }
    catch (Exception exception)
    {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    }
    return null;
  }

  // XORs each character with a repeating five-value key
  private static String decodeString(String encoded) {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int k = 0;
    while (k < length) {
      switch (k % 5) {
      case 0:
        chars[k] = (char)(chars[k] ^ 'y');
        break;
      case 1:
        chars[k] = (char)(chars[k] ^ 0x6);
        break;
      case 2:
        chars[k] = (char)(chars[k] ^ 0x1B);
        break;
      case 3:
        chars[k] = (char)(chars[k] ^ 0x1C);
        break;
      default:
        chars[k] = (char)(chars[k] ^ 'b');
      }
      k++;
    }
    return new String(chars);
  }
}
