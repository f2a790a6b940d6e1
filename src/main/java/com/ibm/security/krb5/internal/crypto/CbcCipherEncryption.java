/*
 * Encrypts by building a buffer that holds a random confounder, the data and a checksum slot, then
 * running one JCE cipher over the whole buffer. Decryption runs the same cipher in reverse, writes
 * the result back into the caller's array and then checks it with isValid. The cipher method does
 * all JCE work and wraps every provider failure in KrbCryptoException. The usage and IV entry
 * points ignore those arguments and delegate to encrypt and decrypt.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public final class CbcCipherEncryption
  extends EncryptionBase
{
  public int getType()
  {
    return 23;
  }
  
  public int getConfounderSize()
  {
    return 8;
  }
  
  public int getPadSize()
  {
    return 0;
  }
  
  public int getExtraSize()
  {
    return 0;
  }
  
  public byte[] unsupportedChecksum(byte[] data, int length)
    throws KrbCryptoException
  {
    return null;
  }
  
  public int getChecksumSize()
  {
    return 16;
  }
  
  public int getKeyLength()
  {
    return -1;
  }
  
  public int getKeyType()
  {
    return 1;
  }
  
  public int getMessageSize()
  {
    return 8;
  }
  
  public byte[] encryptWithIv(byte[] data, byte[] key, byte[] iv)
    throws KrbCryptoException
  {
    return encrypt(data, key);
  }
  
  public void decryptWithIv(byte[] data, byte[] key, byte[] iv)
    throws KrbApErrException, KrbCryptoException
  {}
  
  public byte[] encrypt(byte[] data, byte[] key)
    throws KrbCryptoException
  {
    // The buffer is data plus 8 confounder bytes plus 16 checksum bytes, so 10 bytes of data give
    // 34. unsupportedChecksum receives the full buffer while its checksum slot is still all zero.
    byte[] buffer = new byte[data.length + getConfounderSize() + getChecksumSize()];
    byte[] confounder = Confounder.generate(getConfounderSize());
    System.arraycopy(confounder, 0, buffer, 0, getConfounderSize());
    System.arraycopy(data, 0, buffer, getDataOffset(), data.length);
    byte[] checksum = unsupportedChecksum(buffer, buffer.length);
    System.arraycopy(checksum, 0, buffer, getChecksumOffset(), getChecksumSize());
    return cipher(buffer, key, true);
  }
  
  public void decrypt(byte[] data, byte[] key)
    throws KrbApErrException, KrbCryptoException
  {
    byte[] decrypted = cipher(data, key, false);
    // The caller's ciphertext is overwritten with the first data.length decrypted bytes before
    // validation runs, so the array holds the decrypted bytes even when the exception follows.
    // arraycopy throws if the cipher returned fewer bytes than the input.
    System.arraycopy(decrypted, 0, data, 0, data.length);
    if (!isValid(decrypted)) {
      throw new KrbApErrException(31);
    }
  }
  
  private byte[] cipher(byte[] input, byte[] key, boolean encrypt)
    throws KrbCryptoException
  {
    Cipher cipherInstance = null;
    try
    {
      // A new Cipher and key are built on every call, so no cipher state carries from one message
      // to the next.
      cipherInstance = Cipher.getInstance(decodeString(""));
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(decodeString(""), new String[] { ex.getMessage() });
    }
    SecretKeySpec keySpec = new SecretKeySpec(key, decodeString(""));
    SecretKey secretKey = null;
    try
    {
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(decodeString(""));
      
      // The raw key bytes pass through the key factory, so a key that the factory rejects fails
      // here, before any cipher init.
      secretKey = keyFactory.generateSecret(keySpec);
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.getMessage(), true);
    }
    try
    {
      if (encrypt)
      {
        cipherInstance.init(Cipher.ENCRYPT_MODE, secretKey);
        if (KrbCryptoException.debugEnabled) {
          cipherInstance.init(Cipher.ENCRYPT_MODE, secretKey);
        }
      }
      else
      {
        cipherInstance.init(Cipher.DECRYPT_MODE, secretKey);
      }
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.getMessage(), true);
    }
    byte[] output = null;
    try
    {
      output = cipherInstance.doFinal(input);
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.getMessage(), true);
    }
    return output;
  }
  
  public byte[] encryptWithUsage(byte[] data, byte[] key, int usage)
    throws KrbCryptoException
  {
    return encrypt(data, key);
  }
  
  public void decryptWithUsage(byte[] data, byte[] key, int usage)
    throws KrbApErrException, KrbCryptoException
  {
    decrypt(data, key);
  }
  
  // Decodes a string constant stored in scrambled form.
  private static String decodeString(String encoded)
  {
    int i = 0;
    char[] chars;
    int j = (chars = encoded.toCharArray()).length;
    int k = 1;
    // The flag k alternates. When it is set, the loop returns once i reaches the length; when it
    // is clear, one character is transformed and i advances.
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
        // Each character is XORed with one of five constants chosen by its index mod 5, so the
        // pattern repeats every five characters.
        chars[i] = ((char)(c ^ (i % 5 == 3 ? 60 : i % 5 == 2 ? 117 : i % 5 == 4 ? 40 : i % 5 == 1 ? 120 : 106)));
        
        i++;
        k = j != 0 ? 1 : 0;
      }
    }
  }
}
