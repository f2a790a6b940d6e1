/*
 * Computes an unkeyed 16-byte message digest of a byte array through the JCE MessageDigest API. A
 * missing algorithm and a failed digest are both reported as KrbCryptoException. The fixed getters
 * describe the checksum type, sizes and key type to callers that work through ChecksumBase.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.MessageDigest;

public final class DigestChecksum
  extends ChecksumBase
{
  public int getType()
  {
    return 3;
  }
  
  public int getPadSize()
  {
    return 0;
  }
  
  public int getBlockSize()
  {
    return 8;
  }
  
  public int getKeyType()
  {
    return 7;
  }
  
  public int getChecksumSize()
  {
    return 16;
  }
  
  public byte[] checksum(byte[] data, int length)
    throws KrbCryptoException
  {
    MessageDigest messageDigest = null;
    try
    {
      messageDigest = MessageDigest.getInstance(decodeString(""));
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(decodeString(""), new String[] { ex.getMessage() });
    }
    try
    {
      // The length argument is not consulted; the entire array is digested.
      messageDigest.update(data);
      return messageDigest.digest();
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.getMessage(), true);
    }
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
        // Uses the same index-mod-5 XOR step, with its own five constants.
        chars[i] = ((char)(c ^ (i % 5 == 3 ? 22 : i % 5 == 2 ? 90 : i % 5 == 4 ? 23 : i % 5 == 1 ? 6 : 77)));
        
        i++;
        k = j != 0 ? 1 : 0;
      }
    }
  }
}
