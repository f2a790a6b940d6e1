package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.Des3CbcSha1Cipher;
import com.ibm.security.jgss.i18n.MessageLog;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token carrying application data together with a checksum,
 * an encrypted sequence number and, if privacy is requested, encrypted data.
 */
class WrapToken3 extends Krb5Token{

	private Debug debug=new Debug();
	/**
	 * length of the token header
	 */
	static final int   TOKEN_HEADER_SIZE = 24;

	/**
	 * block size
	 */
	static final int   BLOCK_SIZE = 8;

	/**
	 * length of the confounder
	 */
	private static final int   IV_LENGTH = 8;

	/**
	 * data to wrap into token
	 */
	private byte[] data;

	/**
	 * offset to data to wrap
	 */
	private int    offset;

	/**
	 * length of the data
	 */
	private int    length;

	/**
	 * cached token of the same data above
	 */
	private byte[] token;

	/**
	 * Constructor from token data.
	 * @param mode type of this token
	 * @param data data of the token
	 * @param offset offset to data
	 * @param length length of data
	 * @param prop the MessageProp to return to the application
	 * @param seqNumber the sequence number for this token
	 * @param initiator flag indicating that the server or the client created the message
	 * @param key encryption key
	 * @param algorithm algorithm pair of the token
	 * @throws GSSException on failure
	 */
	WrapToken3  (int mode, byte[] data, int offset, int length, MessageProp prop,
			int seqNumber, boolean initiator, EncryptionKey key, KrbAlgorithmPair algorithm)
					throws GSSException {
		super(mode, prop, seqNumber, initiator, key, algorithm);

		// check parameters
		if (data==null) {
			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
		}
		if (data.length-offset<length) {
			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""),
					new Integer[]{});
		}
		// save for later wrap/unwrap
		this.data=data;
		this.offset=offset;
		this.length=length;

		// cache for later getToken()
		if (mode==3){
			this.token=new byte[length];
			System.arraycopy(data, offset, this.token, 0, length);
		}
	}

	/**
	 * Constructor without token data.
	 * @param mode type of this token
	 * @param prop the MessageProp to return to the application
	 * @param seqNumber the sequence number for this token
	 * @param initiator flag indicating that the server or the client created the message
	 * @param key encryption key
	 * @param algorithm algorithm pair of the token
	 * @throws GSSException on failure
	 */
	protected WrapToken3(int mode, MessageProp prop, int seqNumber,
			boolean initiator, EncryptionKey key, KrbAlgorithmPair algorithm)
					throws GSSException {
		super(mode, prop, seqNumber, initiator,key, algorithm);
	}

	/**
	 * Returns the cached token if created.
	 * @return the cached token if created
	 * @throws GSSException for invalid usage
	 */
	byte[] getToken() throws GSSException {

		if (mode!=3) {
			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""),
					new Integer[]{});
			return null;
		}
		else {
			return token;
		}
	}
	/**
	 * Wrap the data of this token.
	 * The token is built as header + encrypted sequence number + checksum
	 * followed by the encrypted triplet confounder||data||padding if privacy
	 * is requested, or by the plain data otherwise.
	 * @return wrapped token
	 * @throws GSSException on failure
	 */
	byte[] wrap() throws GSSException {

		if (mode!=1) {
			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""),
					new Integer[]{});
		}

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// 1. Build the header
			byte[] header=buildHeader();
			bos.write(header);


			// 2. form the triplet confounder||data||padding
			byte[] triplet;
			int padding=length%BLOCK_SIZE;
			if (padding!=0) { // need padding, add one full block otherwise
				padding=BLOCK_SIZE-padding;
			}else{
				padding=BLOCK_SIZE;
			}

			triplet=new byte[IV_LENGTH+length+padding];
			byte[] confounder = Confounder.generate(IV_LENGTH);
			// every padding byte holds the padding length
			byte[] paddingBytes=new byte[padding];
			for (int i=0; i<padding;i++ ){
				paddingBytes[i]=(byte)padding;
			}

			System.arraycopy(confounder, 0, triplet, 0, IV_LENGTH);
			System.arraycopy(data, offset, triplet, IV_LENGTH, length);
			System.arraycopy(paddingBytes,0,triplet,IV_LENGTH+length,padding);

			// 3. checksum header and triplet, encrypt the sequence number
			int signAlg=algorithm.getSignAlg();
			byte[] checksum = new TokenDeriver(header,triplet,encryptionKey, signAlg).getDerivedChecksum();
			debug.out(10, decodeString(""));
			debug.out(10, checksum);
			byte[] seqNum =new SeqNumberCipher().encryptSeqNumber(seqNumber, initiator, checksum, encryptionKey);
			debug.out(10, decodeString(""));
			debug.out(10, seqNum);
			bos.write(seqNum);
			bos.write(checksum);

			// 4. Build the token
			if (messageProp.getPrivacy()){
				byte[] temp;
				if (algorithm.getSealAlg() == 8)
					temp = new EncryptedData(encryptionKey, triplet, null, 22).getBytes();
				else
					temp = crypt(Cipher.ENCRYPT_MODE, triplet, xorWithMask(encryptionKey.getBytes()));
				bos.write(temp);
			} else{
				bos.write(triplet);
			}
			return encodeToken(bos.toByteArray());
		}catch(GSSException g){
			throw g;
		}catch (KrbException kre){
			MessageLog.throwGSSException(GSSException.FAILURE, kre.returnCode(), decodeString(""),
					new String[]{});
		} catch (Exception e){
			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""),
					new String[]{});
		}
		return null;
	}
	/**
	 * Unwrap the data of this token.
	 *
	 * @return token holding the data unwrapped from this token
	 * @throws GSSException on general failure
	 */
	DesKeys unwrap() throws GSSException {

		if (mode!=2) {
			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""),
					new Integer[]{});
		}

		// copy the token bytes
		byte[] token = DesKeys.readTokenFromBytes(data, offset, length);

		// unwrap the token
		return unwrapToken(token);

	}

	/**
	 * Unwrap a wrap message token.
	 * The data is recovered, the checksum verified and the MessageProp updated.
	 *
	 * @param token token bytes to unwrap
	 * @return token holding the data unwrapped from the token
	 * @throws GSSException on general failure
	 */
	protected DesKeys unwrapToken(byte[] token) throws GSSException {
		try{
			// parse the token bytes
			EncryptedToken et = parseToken(token);

			debug.out(10, decodeString(""));
			byte[] triplet;
			boolean priv=true;
			// the encryption type decides how the triplet is recovered
			int sealAlg=et.getSealAlg();
			switch(sealAlg){
			case 8:
				Des3CbcSha1Cipher cipher = new Des3CbcSha1Cipher();
				cipher.decryptAndVerifyWithIv(et.getEncryptedData(),
						encryptionKey.getBytes(),
						null,
						22
						);
				triplet= cipher.getKeyBytes(null);
				priv=true;
				break;
			case 6:
				triplet = crypt(Cipher.DECRYPT_MODE, et.getEncryptedData(), xorWithMask(encryptionKey.getBytes()));
				priv=true;
				break;
			case 9:
				triplet = et.getEncryptedData();
				priv=false;
				break;
			default:
				throw new GSSException
				(GSSException.BAD_QOP, 0,
						decodeString("")
						+ sealAlg);
			}
			// extract data from triplet
			byte[] data = new byte[triplet.length-IV_LENGTH-triplet[triplet.length-1]];
			System.arraycopy(triplet, IV_LENGTH, data, 0, data.length);


			//We now know the data so we check that signature is good
			debug.out(10, decodeString(""));
			TokenDeriver deriver=new TokenDeriver(et.getHeader(), triplet,encryptionKey, et.getSignAlg()).derive();


			if (!deriver.verify(et.getChecksum())){
				MessageLog.throwGSSException(GSSException.BAD_MIC, 0, decodeString(""));
			}
			debug.out(10, decodeString(""));
			SeqNumberCipher seqNumberCipher = new SeqNumberCipher();
			int seqNo = seqNumberCipher.decryptSeqNumber(et.getSequenceNumber(), initiator,deriver.getChecksum(), encryptionKey);
			MessageProp mProp = new MessageProp(false);
			mProp.setPrivacy(priv);

			return new WrapToken3(3,
					data, 0, data.length,
					mProp,
					seqNo, initiator,
					encryptionKey,
					Krb5Token.selectAlgorithm(sealAlg, encryptionKey));
		}catch (GSSException e) {
			throw e;
		} catch (Exception ex){
			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""),
					new String[]{});
			return null;
		}
	}

	/**
	 * XORs the first block of the given key with 0xF0.
	 * @param keyBytes key bytes
	 * @return the masked key block
	 * @throws GSSException for missing or too short key bytes
	 */
	private byte[] xorWithMask(byte[] keyBytes) throws GSSException {
		// xor the key with 0xf0
		byte[] output;
		
		if (keyBytes==null ){
			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
		}
		else if ((keyBytes.length < BLOCK_SIZE)){
			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
		}
		//create an array this size
		output=new byte[BLOCK_SIZE];
		for(int i=0;i<BLOCK_SIZE;i++){
			output[i]= (byte) (keyBytes[i] ^ (byte) 0xF0);
		}

		return output;
	}

	/**
	 * Runs the cipher over the token in the given mode, with a key made
	 * from the subkey and an all-zero IV.
	 * @param cipherMode cipher mode
	 * @param token bytes to process
	 * @param subkey key bytes
	 * @return the processed bytes
	 * @throws GSSException on failure
	 */
	private byte[] crypt(int cipherMode, byte[] token, byte[] subkey) throws GSSException {
		try {

			SecretKey sKey= DesKeys.makeKey(subkey);
			//create an 8 byte ( 64 bit) initializer spec
			IvParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
			Cipher cipher = Cipher.getInstance(decodeString(""));
			cipher.init(cipherMode, sKey, paramSpec, new SecureRandom());
			return cipher.doFinal(token);
		} catch (Exception e1) {
			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""),
					new String[]{});
			return null;
		}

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
				decodeKey = 78;
				break;
			case 1:
				decodeKey = 57;
				break;
			case 2:
				decodeKey = 26;
				break;
			case 3:
				decodeKey = 122;
				break;
			default:
				decodeKey = 52;
			}
			char cypherDecodedChar = (char) (originalCharArray[originalCharIndex] ^ decodeKey);
			originalCharArray[originalCharIndex] = cypherDecodedChar;
		}

		return new String(originalCharArray);
	}





}
