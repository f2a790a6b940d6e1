package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.jgss.i18n.MessageLog;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token whose bytes are read from an input stream.
 *
 */
class StreamWrapToken3 extends WrapToken3{

	private InputStream in;

	/**
	 * Constructor from InputStream of the wrap message token.
	 * The contents of the token are not known until unwrap is done.
	 *
	 * @param mode type of this token
	 * @param in InputStream with the wrap message
	 * @param msgProp used to return Confidentiality field
	 * @param seqNumber sequence number to use or expect in the token
	 * @param initiator is this from the context initiator?
	 * @param key the Kerberos EncryptionKey to use
	 * @param algorithm algorithm pair of the token
	 * @throws GSSException on failure
	 */
	protected StreamWrapToken3(int mode, InputStream in,
			MessageProp msgProp, int seqNumber,
			boolean initiator, EncryptionKey key , KrbAlgorithmPair algorithm)
					throws GSSException {
		super(mode, msgProp, seqNumber, initiator, key, algorithm);

		if (in == null) {
			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
			return;
		}
		this.in = in;
	}

	/**
	 * Read the token from the stream and unwrap it.
	 *
	 * @return token holding the data unwrapped from the token
	 * @throws GSSException on failure
	 */
	DesKeys unwrap()
			throws GSSException {

		if (mode!=2) {
			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""),
					new Integer[]{});
		}

		// read the token bytes from the stream
		byte[] token = DesKeys.readTokenFromStream(in);

		// unwrap the token
		return unwrapToken(token);
	}


	/**
	 * Reverses the XOR encoding of string literals.
	 */
	private static String decodeString(String string) {
		char originalCharArray[] = string.toCharArray();
		int length = originalCharArray.length;
		for (int originalCharIndex = 0; originalCharIndex < length; originalCharIndex++) {
			int decodeKey;
			switch (originalCharIndex % 5) {
			case 0:
				decodeKey = 65;
				break;
			case 1:
				decodeKey = 27;
				break;
			case 2:
				decodeKey = 108;
				break;
			case 3:
				decodeKey = 26;
				break;
			default:
				decodeKey = 14;
			}
			char cypherDecodedChar = (char) (originalCharArray[originalCharIndex] ^ decodeKey);
			originalCharArray[originalCharIndex] = cypherDecodedChar;
		}

		return new String(originalCharArray);
	}


}
