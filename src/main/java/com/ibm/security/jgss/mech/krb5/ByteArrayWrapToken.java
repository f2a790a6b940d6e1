package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Kerberos v5 mechanism implementation class. This is a class for the byte
 * array Wrap token. It can generate WrapToken from a byte array. It will also
 * allow the WrapToken to be marshalled to yield a byte array.
 * 
 * @see WrapToken
 */

class ByteArrayWrapToken extends WrapToken {

	/**
	 * Token data.
	 */
	private byte[] data;

	/**
	 * Message or token byte array.
	 */
	private byte[] token;

	/**
	 * Offset of message or token field.
	 */
	private int tokenOffset;

	/**
	 * Length of message or token field.
	 */
	private int tokenLength;

	private Debug debug = new Debug();

	/**
	 * Constructor used in WrapToken#createFromBytes.
	 * 
	 * @param state
	 *            Application state
	 * @param inBuf
	 *            Input buffer containing token.
	 * @param inOffset
	 *            Offset into inBuf where token begins.
	 * @param inLen
	 *            Length token.
	 * @param prop
	 *            MessageProp
	 * @param seqNumber
	 *            Sequence number
	 * @param key
	 *            Key
	 * 
	 * @exception GSSException
	 *                May be thrown during token processing
	 */
	protected ByteArrayWrapToken(int state, byte[] inBuf, int inOffset,
			int inLen, MessageProp prop, int seqNumber, boolean initiator,

			EncryptionKey key, KrbAlgorithmPair algorithm)

	throws GSSException {

		super(state, prop, seqNumber, initiator, key, algorithm);

		setData(inBuf, inOffset, inLen);

	}

	/**
	 * Constructor without token data.
	 */

	protected ByteArrayWrapToken(int state, MessageProp prop, int seqNumber,

			boolean initiator, EncryptionKey key,
			KrbAlgorithmPair algorithm) throws GSSException {

		super(state, prop, seqNumber, initiator, key, algorithm);

	}

	/**
	 * Constructor for the tokens produced by processToken().
	 */

	private ByteArrayWrapToken(int appState, byte[] inBuf, int inOffset,
			int inLen, MessageProp prop, int seqNumber, boolean initiator,

			EncryptionKey key, byte[] signature, byte[] header,
			KrbAlgorithmPair algorithm) throws GSSException {

		super(appState, prop, seqNumber, initiator, key, signature, header,
				algorithm);

		setData(inBuf, inOffset, inLen);

	}

	private void setData(byte[] inBuf, int inOffset, int inLen)

	throws GSSException {

		if (inBuf == null) {

			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
		}

		if (inBuf.length - inOffset < inLen) {

			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[] {});
		}

		token = inBuf;

		tokenOffset = inOffset;

		tokenLength = inLen;

		if (state == 3) {

			data = new byte[inLen];

			System.arraycopy(inBuf, inOffset, data, 0, inLen);

		}

	}

	/**
	 * Generate output token for wrap() operation.
	 */

	byte[] wrap() throws GSSException {

		if (state != 1) {

			MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[] {});
		}

		// message body
		byte[] data = java.util.Arrays.copyOfRange(token, tokenOffset, tokenOffset + tokenLength);

		try {

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			// write header to output stream.
			byte[] header = buildHeader();

			outputStream.write(header);

			// derive checksum.
			int signAlg = algorithm.getSignAlg();

			TokenDeriver deriver = new TokenDeriver(header, data, key, signAlg,

			true);

			byte[] derivedExtendedChecksum = deriver.getDerivedChecksum();

			// encrypt the sequence number and append it after the header.
			SeqNumberCipher seqNumberCipher = new SeqNumberCipher();

			byte[] encryptedSeqNum = seqNumberCipher.encryptSeqNumber(seqNumber,

			initiator, derivedExtendedChecksum, key);

			outputStream.write(encryptedSeqNum);

			outputStream.write(derivedExtendedChecksum);

			return encodeToken(outputStream.toByteArray());

		} catch (GSSException e) {

			throw e;
		} catch (Exception e) {

			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[] {});
		}

		return null;

	}

	/**
	 * Unwrap token and return encrypted data.
	 */

	DesKeys unwrap() throws GSSException {

		if (state != 2) {

			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[] {});
		}

		byte[] data = DesKeys.readTokenFromBytes(token, tokenOffset, tokenLength);

		return processToken(data);
	}

	protected DesKeys processToken(byte[] input) throws GSSException {

		try {
			TokenHeader tokenHeader = parseHeader(input);

			int signAlg = tokenHeader.getSignAlg();

			if (signAlg != 2 && signAlg != 5) {
				MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[] {});
			}

			// decrypt the sequence number for this token.
			SeqNumberCipher seqNumberCipher = new SeqNumberCipher();

			int seqNumber = seqNumberCipher.decryptSeqNumber(
					tokenHeader.getSeqNumber(), initiator,
					tokenHeader.getChecksum(), key);

			MessageProp localProp = new MessageProp(false);

			return new ByteArrayWrapToken(

			3, input, 0, input.length, localProp, seqNumber,
					initiator, key, tokenHeader.getChecksum(),
					tokenHeader.getHeader(),
					selectAlgorithm(signAlg, key));

		} catch (GSSException e) {

			throw e;
		} catch (Exception e) {

			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[] {});
		}

		return null;
	}

	/**
	 * Verify the signature of the per-message token.
	 */

	void verify(byte[] inBuf, int offset, int length) throws GSSException {

		if (state != 3) {

			MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[] {});
		}

		byte[] sgnData = new byte[length];

		System.arraycopy(inBuf, offset, sgnData, 0, length);

		int signAlg = algorithm.getSignAlg();

		TokenDeriver deriver = new TokenDeriver(header, sgnData, key,

		signAlg, true);

		boolean matches = deriver.derive().verify(signature);

		if (!matches) {

			MessageLog.throwGSSException(GSSException.BAD_MIC, 0, decodeString(""));
		}

	}

	/**
	 * Returns the data.
	 */

	byte[] getData() throws GSSException {

		if (state == 3) {

			return data;
		}

		MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[] {});

		return null;

	}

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
				key = 'C';
				break;
			case 1:
				key = 'v';
				break;
			case 2:
				key = '#';
				break;
			case 3:
				key = '\t';
				break;
			default:
				key = '\037';
				break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
			pos++;
			check = true;
		}
	}
}
