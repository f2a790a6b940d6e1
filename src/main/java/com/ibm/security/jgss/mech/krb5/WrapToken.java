package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Kerberos v5 mechanism implementation class. This is the abstract class for
 * the Wrap token. Tokens can be created from a byte array or from a stream.
 */
abstract class WrapToken extends DesKeys {
  /**
   * ID of the Wrap token.
   */
  protected static final byte[] tokenId = new byte[] {0x01, 0x01};

  /**
   * Filler
   */
  protected static final byte[] filler = new byte[] {
      (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

  /**
   * Sequence number
   */
  protected int seqNumber;

  /**
   * Algorithm pair
   */
  protected KrbAlgorithmPair algorithm;

  /**
   * The input/output property
   */
  protected MessageProp prop;

  /**
   * Key
   */
  protected EncryptionKey key;

  /**
   * Context initiator flag
   */
  protected boolean initiator = true;

  /**
   * Signature
   */
  protected byte[] signature = null;

  /**
   * Header covered by the signature
   */
  protected byte[] header = null;

  /**
   * The state
   */
  protected int state;

  private static Debug debug = new Debug();

  /**
   * Factory method for generating a token from a byte array.
   * 
   * @param appState Value indicating the state
   * @param inBuf Buffer containing token
   * @param inOffset Start of token in inBuf
   * @param inLen Length of token
   * @param prop MessageProp
   * @param seqNumber sequence number of the token
   * @param key The key
   * @return WrapToken An instance of a WrapToken.
   * @exception GSSException if the token cannot be processed
   */
  static WrapToken createFromBytes(int appState, byte[] inBuf, int inOffset,
      int inLen, MessageProp prop, int seqNumber, boolean initiator,
      EncryptionKey key) throws GSSException {
    KrbAlgorithmPair algorithm = selectAlgorithmForProp(prop, key);
    switch (algorithm.getSignAlg()) {
      case 5 :
      case 2 :
        return new ByteArrayWrapToken(appState, inBuf, inOffset, inLen, prop,
            seqNumber, initiator, key, algorithm);
      case 4 :
        return new WrapToken2(appState, inBuf, inOffset, inLen, prop,
            seqNumber, initiator, key, algorithm);
      default :
        MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[] {});
    }
    return null;
  }

  /**
   * Factory method for generating a token from an InputStream.
   * 
   * @param appState Value indicating the state
   * @param is Stream containing token
   * @param prop MessageProp
   * @param seqNumber sequence number of the token
   * @param key The key
   * @return WrapToken An instance of a WrapToken.
   * @exception GSSException if the token cannot be processed
   */
  static WrapToken createFromStream(int appState, InputStream is,
      MessageProp prop, int seqNumber, boolean initiator,
      EncryptionKey key) throws GSSException {
    KrbAlgorithmPair algorithm = selectAlgorithmForProp(prop, key);
    switch (algorithm.getSignAlg()) {
      case 5 :
      case 2 :
        return new StreamWrapToken(appState, is, prop, seqNumber,
            initiator, key, algorithm);
      case 4 :
        return new StreamWrapToken2(appState, is, prop, seqNumber,
            initiator, key, algorithm);
      default :
        MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[] {});
    }
    return null;
  }

  /**
   * Selects the algorithm pair for a QOP. A QOP of 0 selects it from the
   * encryption type of the key.
   * 
   * @param qop QOP
   * @return KrbAlgorithmPair
   */
  static KrbAlgorithmPair selectAlgorithm(int qop, EncryptionKey key)
      throws GSSException {
    boolean rc4 = false;
    int encType = 0;
    int sealAlg = 0;
    KrbAlgorithmPair algorithm;
    if (qop == 0) {
      if (key == null) {
        MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
      }
      encType = key.getEType();
      if (encType == 16) {
        qop = 5;
        sealAlg = 8;
      } else {
        rc4 = EncryptedData.isRc4HMacEncType(encType);
        if (rc4) {
          qop = 4;
          sealAlg = 7;
        } else {
          qop = 2;
          sealAlg = 6;
        }
      }
      algorithm = new KrbAlgorithmPair(qop, sealAlg);
      debug.out(6, decodeString("") + algorithm + decodeString("") + encType);
      return algorithm;
    }
    if (qop == 5) {
      sealAlg = 8;
    } else if (qop == 2) {
      sealAlg = 6;
    } else if (qop == 4) {
      sealAlg = 7;
    } else {
      MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[] {});
    }

    algorithm = new KrbAlgorithmPair(qop, sealAlg);
    debug.out(6, decodeString("") + algorithm);
    return algorithm;
  }

  /**
   * Selects the algorithm pair for the QOP of a MessageProp.
   * 
   * @param prop MessageProp
   * @return KrbAlgorithmPair
   */
  private static KrbAlgorithmPair selectAlgorithmForProp(MessageProp prop,
      EncryptionKey key) throws GSSException {
    if (prop == null) {
      MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""));
    }
    return selectAlgorithm(prop.getQOP(), key);
  }

  /**
   * Constructor
   */
  protected WrapToken(int appState, MessageProp prop, int seqNumber,
      boolean initiator, EncryptionKey key,
      KrbAlgorithmPair algorithm) throws GSSException {
    super();
    if (appState != 1 && appState != 2 && appState != 3) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[] {});
    } else {
      this.state = appState;
    }
    if (key == null) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
    }
    if (prop == null) {
      MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""));
    }
    if (algorithm == null) {
      MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""));
    }
    this.prop = prop;
    this.algorithm = algorithm;
    this.seqNumber = seqNumber;
    this.initiator = initiator;
    this.key = key;
  }

  /**
   * Constructor with signature and header
   */
  protected WrapToken(int appState, MessageProp prop, int seqNumber,
      boolean initiator, EncryptionKey key, byte[] signature,
      byte[] header, KrbAlgorithmPair algorithm) throws GSSException {
    this(appState, prop, seqNumber, initiator, key, algorithm);
    this.signature = signature;
    this.header = header;
  }

  /**
   * Building the common header
   */
  protected byte[] buildHeader() throws GSSException {
    byte[] algorithmBytes = algorithm.toSignAlgBytes();
    byte[] result = new byte[tokenId.length + algorithmBytes.length
        + filler.length];
    System.arraycopy(tokenId, 0, result, 0, tokenId.length);
    System.arraycopy(algorithmBytes, 0, result, tokenId.length,
        algorithmBytes.length);
    System.arraycopy(filler, 0, result, tokenId.length + algorithmBytes.length,
        filler.length);
    return result;
  }

  /**
   * Writing the common header
   * 
   * @param wrapStream ByteArrayOutputStream containing wrapToken
   */
  protected void writeHeader(ByteArrayOutputStream wrapStream)
      throws GSSException {
    if (wrapStream == null) {
      MessageLog.throwGSSException(decodeString(""));
    }
    byte[] headerBuf = buildHeader();
    wrapStream.write(headerBuf, 0, headerBuf.length);
    return;
  }

  /**
   * Parsing this token. Returns the parsed token header.
   */
  protected TokenHeader parseHeader(byte[] token) throws Exception {
    byte[] header = new byte[8];
    System.arraycopy(token, 0, header, 0, 8);
    int pos = 0;
    int length = 2;
    byte[] algId = new byte[tokenId.length];
    System.arraycopy(token, pos, algId, 0, tokenId.length);
    boolean matches = Arrays.equals(algId, tokenId);

    if (matches == false) {
      MessageLog.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodeString(""));
    }
    pos += tokenId.length;
    algId = new byte[length];
    System.arraycopy(token, pos, algId, 0, length);
    pos += length;
    int signAlg = KrbAlgorithmPair.parseSignAlg(algId);
    pos += filler.length;
    byte[] seqNumber = new byte[8];
    System.arraycopy(token, pos, seqNumber, 0, 8);
    pos += 8;
    length = 8;
    if (signAlg == 5) {
      length = 20;
    }
    if (pos + length > token.length) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
    }
    byte[] checksum = new byte[length];
    System.arraycopy(token, pos, checksum, 0, length);
    pos += length;
    return new TokenHeader(signAlg, header, seqNumber, checksum);
  }

  /**
   * Returns the signature.
   */
  byte[] getSignature() throws GSSException {
    if (this.state == 3) {
      return this.signature;
    }
    MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[] {});
    return null;
  }

  /**
   * Get the sequence number of this per-message token.
   * 
   * @return the sequence number.
   */
  int getSeqNumber() {
    return this.seqNumber;
  }

  /**
   * Get the MessageProp object associated with this per-message token.
   * 
   * @return prop the MessageProp object which contains confidentiality state.
   */
  MessageProp getProp() {
    return this.prop;
  }

  /**
   * Returns the header covered by the signature.
   */
  byte[] getHeader() throws GSSException {
    if (this.state == 3) {
      return this.header;
    }
    MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[] {});
    return null;
  }

  /**
   * Get the signing algorithm of the algorithm pair of this per-message token.
   * 
   * @return the signing algorithm.
   */
  int getSignAlg() throws GSSException {
    if (this.state == 3) {
      return this.algorithm.getSignAlg();
    }
    MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[] {});
    return -1;
  }

  /**
   * Verify the signature of this per-message token against the given data.
   * The token must be in state 3.
   * 
   * @param inBuf input buffer containing data over which the signature is
   *          generated.
   * @param offset start of the data in inBuf
   * @param length length of the data
   * @exception GSSException if the signature is not valid.
   */
  abstract void verify(byte[] inBuf, int offset, int length)
      throws GSSException;

  /**
   * Returns the data, with QOP applied if necessary.
   */
  abstract byte[] getData() throws GSSException;

  /**
   * Decodes an encoded string literal.
   */
  private static String decodeString(String argString) {
    char[] chars = argString.toCharArray();
    int length = chars.length;
    int pos = 0;
    boolean check = true;
    while (true) {
      if (check && pos >= length) {
        return new String(chars);
      }
      int key;
      switch (pos % 5) {
      case 0:
        key = 'u';
        break;
      case 1:
        key = 'u';
        break;
      case 2:
        key = 'N';
        break;
      case 3:
        key = 'a';
        break;
      default:
        key = '-';
        break;
      }
      chars[pos] = (char) (chars[pos] ^ key);
      pos++;
      check = true;
    }
  }
}
