/*
 * Computes an HMAC result from a key, a usage number and data, and keeps it for getKey;
 * ByteArrayMicToken uses it to obtain its RC4 data key. The constructor first derives an
 * intermediate key from the key bytes and usage, in one of two ways chosen by the key's encryption
 * type. It then takes the HMAC of the data under that intermediate key. getKeyType reports the
 * encryption type, and clear zeroes the stored result.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.MessageLog;

import com.ibm.security.krb5.EncryptionKey;

import com.ibm.security.krb5.internal.crypto.HmacChecksum;
import com.ibm.security.krb5.internal.crypto.HmacCipherEncryption;

import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;

class SeqNumberKey {

	byte mac[];
	int keyType;

	SeqNumberKey(EncryptionKey key, byte data[], int usage)
			throws GSSException {
		// A null key fails at once with a GSSException, before anything is computed.
		if (key == null)
			MessageLog.throwGSSException(decodeString(""));
		byte keyBytes[] = key.getBytes();
		HmacCipherEncryption.intToLittleEndian(usage);
		keyType = key.getEType();
		try {
			Mac hmac = Mac.getInstance(decodeString(""));
			byte Ki[];
			// Encryption type 24 goes through HmacChecksum.computeHmac; every other type uses
			// deriveUsageKey.
			if (keyType == 24) {
				Ki = HmacChecksum.computeHmac(hmac, keyBytes, usage, true);
			} else {
				Ki = HmacCipherEncryption.deriveUsageKey(hmac, keyBytes, usage);
			}
			mac = HmacCipherEncryption.hmac(hmac, Ki, data);
		} catch (Exception e) {
			// Any exception during lookup or derivation becomes a GSS FAILURE, so callers only
			// ever see GSSException.
			MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
		}
	}

	byte[] getKey() {
		return mac;
	}

	int getKeyType() {
		return keyType;
	}

	/**
	 * Zeroes the stored array in place; getKey hands out this same array, so results already taken
	 * are zeroed too.
	 */
	void clear() {
		if (mac == null)
			return;
		else
			Arrays.fill(mac, (byte) 0);
	}


	// XOR-decodes an encoded string constant
	private static String decodeString(String s){ char[] cs = s.toCharArray();
		 int len = cs.length; boolean l = true; int n = 0; while (true) { if (l) { if (n >= len) { return new String(cs); } l =
		 false; continue; } char[] t = cs; int i = n; while (true) { char c = t[i]; int k; switch (n % 5) {
		 	case 0: k = 48; break; case 1: k = 112; break; case 2: k = 93; break; case 3: k = 5; break;
		 	default: k = 69;} cs[i] =(char) (c ^ k); n += 1; if (len != 0) { l = true; break; }t = cs; i =len;  } } }

}
