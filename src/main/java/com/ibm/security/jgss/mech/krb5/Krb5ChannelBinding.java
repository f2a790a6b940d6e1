/*
 * Builds the Kerberos channel-binding value from a GSS ChannelBinding and checks it against a
 * received checksum. The constructor copies the two addresses into HostAddress objects and the
 * application data into a private array. encode serialises these into messageBytes, and
 * computeHash digests those bytes into a 16-byte digest. matchesDigest runs both steps on demand
 * before comparing the result. When no binding is supplied, bindingMatches expects 16 zero bytes
 * instead.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class Krb5ChannelBinding
  extends ChannelBinding
{
  /**
   * Cached encoding and digest. Once set, matchesDigest reuses them, so later changes to the
   * package-visible fields below are not reflected in them.
   */
  private byte[] messageBytes = null;
  private byte[] digest = null;
  HostAddress initiatorAddress = null;
  HostAddress acceptorAddress = null;
  byte[] applicationData = null;

  /**
   * One zero word, written wherever a type, length or data part is absent.
   */
  static final byte[] ZERO_INT = { 0, 0, 0, 0 };

  private static Debug debug = new Debug();

  Krb5ChannelBinding(ChannelBinding binding) {
    super(binding.getInitiatorAddress(), binding.getAcceptorAddress(), binding.getApplicationData());

    this.initiatorAddress = new HostAddress(binding.getInitiatorAddress());

    this.acceptorAddress = new HostAddress(binding.getAcceptorAddress());

    byte[] data = binding.getApplicationData();

    if (data == null)
      return;
    // Copying keeps later changes to the caller's array out of the encoding. With null data,
    // applicationData stays null and encode writes a zero length.
    this.applicationData = new byte[data.length];
    System.arraycopy(data, 0, this.applicationData, 0, data.length);
  }

  // Each address is written as its type followed by the length-prefixed address bytes;
  // missing parts are written as zero words.
  byte[] encode()
  {
    // The order is initiator, then acceptor, then application data. A null HostAddress gives two
    // zero words, and a HostAddress with no address bytes gives its type followed by one zero
    // word. With nothing set, the result is five zero words, which is 20 bytes.
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    if (this.initiatorAddress != null) {
      byte[] bytes = DesKeys.intToBytes(this.initiatorAddress.addrType);
      out.write(bytes, 0, bytes.length);
      if (this.initiatorAddress.address != null) {
        bytes = DesKeys.intToBytes(this.initiatorAddress.address.length);
        out.write(bytes, 0, bytes.length);
        out.write(this.initiatorAddress.address, 0, this.initiatorAddress.address.length);
      }
      else
      {
        out.write(ZERO_INT, 0, ZERO_INT.length);
      }
    } else { out.write(ZERO_INT, 0, ZERO_INT.length);
      out.write(ZERO_INT, 0, ZERO_INT.length);
    }

    if (this.acceptorAddress != null) {
      byte[] bytes = DesKeys.intToBytes(this.acceptorAddress.addrType);
      out.write(bytes, 0, bytes.length);
      if (this.acceptorAddress.address != null) {
        bytes = DesKeys.intToBytes(this.acceptorAddress.address.length);
        out.write(bytes, 0, bytes.length);
        out.write(this.acceptorAddress.address, 0, this.acceptorAddress.address.length);
      }
      else
      {
        out.write(ZERO_INT, 0, ZERO_INT.length);
      }
    } else { out.write(ZERO_INT, 0, ZERO_INT.length);
      out.write(ZERO_INT, 0, ZERO_INT.length);
    }

    if (this.applicationData == null) {
      out.write(ZERO_INT, 0, ZERO_INT.length);
    } else {
      byte[] bytes = DesKeys.intToBytes(this.applicationData.length);
      out.write(bytes, 0, bytes.length);
      out.write(this.applicationData, 0, this.applicationData.length);
    }
    // Stored so that computeHash, which refuses to run before encode, has bytes to digest.
    this.messageBytes = out.toByteArray();
    debug.out(6, decodeString(""));
    debug.out(6, this.messageBytes);
    return this.messageBytes;
  }

  byte[] computeHash() throws GSSException
  {
    // Calling computeHash before encode fails with UNAVAILABLE instead of hashing nothing.
    if (this.messageBytes == null) {
      MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
    }
    try {
      MessageDigest messageDigest = MessageDigest.getInstance(decodeString(""));

      messageDigest.update(this.messageBytes);
      this.digest = messageDigest.digest();
      // Only a 16-byte digest is accepted. Otherwise the cached digest is cleared, so that
      // matchesDigest will recompute it next time, and a FAILURE is raised.
      if (this.digest.length != 16) {
        this.digest = null;
        MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
      }
      debug.out(6, decodeString(""));
      debug.out(6, this.digest);
      return this.digest;
    } catch (GSSException e) {
      throw e;
    } catch (Exception e) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
      return null;
    }
  }

  static byte[] newZeroedBlock()
  {
    // Same length as an accepted digest, so Arrays.equals can match a 16-byte all-zero checksum.
    byte[] block = new byte[16];
    for (int i = 0; i < block.length; i++) {
      block[i] = 0;
    }
    debug.out(6, decodeString(""));
    return block;
  }

  boolean matchesDigest(byte[] expected) throws GSSException
  {
    if (expected == null) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
    }

    // Encoding and hashing each happen only when their cached value is missing. If expected has a
    // different length from the digest, the result is simply false.
    if (this.messageBytes == null) {
      encode();
    }
    if (this.digest == null) {
      computeHash();
    }
    return Arrays.equals(this.digest, expected);
  }

  // Without a binding the expected value is an all-zero block
  static boolean bindingMatches(Krb5ChannelBinding binding, byte[] expected)
    throws GSSException
  {
    // A present binding is checked through its digest. The null check on expected below only
    // guards the no-binding path, since matchesDigest does its own check.
    if (binding != null) {
      return binding.matchesDigest(expected);
    }
    if (expected == null) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
    }

    return Arrays.equals(newZeroedBlock(), expected);
  }

  public boolean equals(Object obj)
  {
    try
    {
      if (obj == null) {
        return super.equals(obj);
      }

      // Null and objects that are not Krb5ChannelBinding fall back to ChannelBinding's comparison.
      if (!(obj instanceof Krb5ChannelBinding)) {
        return super.equals(obj);
      }

      Krb5ChannelBinding other = (Krb5ChannelBinding)obj;

      // Only the application data and the two addresses are compared, and the cached encoding and
      // digest play no part. Arrays.equals treats two null arrays as equal.
      if (!Arrays.equals(this.applicationData, other.applicationData)) {
        return false;
      }

      // Both null counts as a match, and only this side null counts as a mismatch. Otherwise
      // HostAddress.equals decides.
      boolean initiatorMatches = (this.initiatorAddress == null) && (other.initiatorAddress == null) ? true : this.initiatorAddress == null ? false : this.initiatorAddress.equals(other.initiatorAddress);

      if (!initiatorMatches) {
        return false;
      }

      boolean acceptorMatches = (this.acceptorAddress == null) && (other.acceptorAddress == null) ? true : this.acceptorAddress == null ? false : this.acceptorAddress.equals(other.acceptorAddress);

      return acceptorMatches;
    } catch (Exception e) {}
    return false;
  }

  HostAddress getInitiatorHostAddress() {
    return this.initiatorAddress;
  }

  // Undoes the per-character XOR applied to the string constants
  private static String decodeString(String encoded) {
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int key;
      switch (index % 5) {
      case 0:
        key = 0x69;
        break;
      case 1:
        key = 0x68;
        break;
      case 2:
        key = 0x6C;
        break;
      case 3:
        key = 0x7D;
        break;
      default:
        key = 0x7D;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    return new String(chars);
  }
}
