/*
 * Holds the incoming stream for a per-message token whose mode, sequence number, direction, key
 * and algorithms are kept by ByteArrayMicToken. A null stream is rejected at construction. unwrap
 * works only in mode 2: it reads the token with DesKeys.fromStream and returns what processToken
 * produces from it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5InputToken
  extends ByteArrayMicToken
{
  private InputStream stream;

  protected Krb5InputToken(int mode, InputStream inputStream, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, KrbAlgorithmPair algorithm)
    throws GSSException
  {
    super(mode, prop, seqNumber, initiator, key, algorithm);
    if (inputStream == null) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
    }

    this.stream = inputStream;
  }

  DesKeys unwrap() throws GSSException {
    // Any other mode is reported as a FAILURE before the stream is read.
    if (this.mode != 2) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
    }
    return processToken(DesKeys.fromStream(this.stream));
  }

  // Undoes the per-character XOR applied to the string constants
  private static String decodeString(String encoded) {
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int key;
      switch (index % 5) {
      case 0:
        key = 0x3A;
        break;
      case 1:
        key = 0x52;
        break;
      case 2:
        key = 0x13;
        break;
      case 3:
        key = 0x18;
        break;
      default:
        key = 0x28;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    return new String(chars);
  }
}
