/*
 * Holds a pair of krb5 GSS token algorithm ids, one for signing and one for sealing, and converts
 * each id to and from the two-byte field written in a token. The constructor checks each id
 * against its own set: sign ids 2, 4 and 5, seal ids 6 to 9. The instance methods build byte
 * fields, and the static parse methods map byte fields back to ids. Display names come from one
 * table indexed by id, and every text constant passes through decodeString.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import com.ibm.security.jgss.i18n.MessageBundle;
import com.ibm.security.jgss.i18n.MessageLog;

import org.ietf.jgss.GSSException;

class KrbAlgorithmPair {

	public static final int ID_ONE = 1;
	public static final int ID_TWO = 2;
	public static final int ID_THREE = 3;
	public static final int ID_FOUR = 4;
	public static final int ID_FIVE = 5;
	public static final int ID_SIX = 6;
	public static final int ID_SEVEN = 7;
	public static final int ID_EIGHT = 8;
	public static final int ID_NINE = 9;
	/**
	 * These aliases share their values with ID_FIVE and ID_EIGHT, so in checks and switches they
	 * name the same algorithms.
	 */
	public static final int ID_FIVE_ALIAS = 5;
	public static final int ID_EIGHT_ALIAS = 8;
	static final int VALUE_TWO_A = 2;
	static final int VALUE_TWO_B = 2;
	private int signAlg;
	private int sealAlg;
	private static final Debug debug = new Debug();
	/**
	 * The table is indexed directly by algorithm id, so its ten entries cover ids 0 to 9. The
	 * methods that read it either check the id first or rely on the constructor's checks.
	 */
	private static final String typeNames[] = {
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")
	};

	/**
	 * Example: (4, 8) is accepted. (8, 4) is passed to MessageLog.throwGSSException twice, because
	 * each check accepts only the ids of its own role.
	 */
	public KrbAlgorithmPair(int signAlg, int sealAlg)
			throws GSSException {
		if (!isSignAlg(signAlg)) {
			MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[0]);
		}
		if (!isSealAlg(sealAlg)) {
			MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[0]);
		}
		this.signAlg = signAlg;
		this.sealAlg = sealAlg;
		// The table lookups here come after both checks, so each index is one of the accepted ids.
		debug.out(11, decodeString("")+typeNames[signAlg]+decodeString("")+typeNames[sealAlg]);
	}

	public int getSignAlg() {
		return signAlg;
	}

	public int getSealAlg() {
		return sealAlg;
	}

	public String toString() {
		MessageBundle mb = MessageBundle.getInstance();
		String signStr = typeNames[signAlg];
		String sealStr = typeNames[sealAlg];
		return mb.getFormattedString(decodeString(""), new String[] {
				signStr, sealStr
		});
	}

	public static String typeName(int type) {
		// An id gets a table name if it is valid for either role, so 2 and 9 both index the table,
		// while 1, 3 or 10 fall back to a bundle string.
		if (!isSealAlg(type) && !isSignAlg(type)) {
			return MessageBundle.getInstance().getString(decodeString(""));
		} else {
			return typeNames[type];
		}
	}

	/**
	 * These values are fixed and do not depend on which pair was chosen.
	 */
	public int getSeedLength() {
		return 5;
	}

	public int getKeyLength() {
		return 8;
	}

	public static boolean isSignAlg(int type) {
		return type == 5 || type == 2 || type == 4;
	}

	public static boolean isSealAlg(int type) {
		return type == 8 || type == 6 || type == 7 || type == 9;
	}

	public static String signAlgName(int type) {
		if (isSignAlg(type)) {
			return typeNames[type];
		} else {
			// An id that is not a sign id is shown as a prefix plus the number instead of indexing
			// the table, so out-of-range ids such as -1 or 42 never reach the array.
			return decodeString("")+type;
		}
	}

	public String getSignAlgName() {
		return signAlgName(signAlg);
	}

	public static String sealAlgName(int type) {
		if (isSealAlg(type)) {
			return typeNames[type];
		} else {
			return decodeString("")+type;
		}
	}

	public String getSealAlgName() {
		return sealAlgName(sealAlg);
	}

	byte[] toSignAlgBytes()
			throws GSSException {
		// The second byte is always 0 and the first byte is a per-id code. For example, sign id 4
		// gives {17, 0} and sign id 5 gives {4, 0}.
		byte tokenBytes[] = new byte[2];
		tokenBytes[1] = 0;
		switch (signAlg) {
		case 4: // '\004'
			tokenBytes[0] = 17;
			break;

		case 5: // '\005'
			tokenBytes[0] = 4;
			break;

		case 3: // '\003'
			tokenBytes[0] = 2;
			break;

		case 2: // '\002'
			tokenBytes[0] = 0;
			break;

		case 1: // '\001'
			tokenBytes[0] = 1;
			break;

		default:
			MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""),
					new Integer[0]);
		}
		debug.out(11, decodeString("")+signAlg+decodeString(""));
		debug.out(11, tokenBytes);
		return tokenBytes;
	}

	static int parseSignAlg(byte tokenBytes[])
			throws GSSException {
		int signAlg = -1;
		if (tokenBytes == null) {
			MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""));
		}
		if (tokenBytes.length < 2) {
			MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[0]);
		}
		// A nonzero second byte is passed to MessageLog.throwGSSException before the switch runs,
		// which matches the 0 that toSignAlgBytes writes there. Bytes past index 1 are never
		// examined.
		if (tokenBytes[1] != 0) {
			MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new String[0]);
		}
		// This switch reverses toSignAlgBytes: byte 17 gives id 4, byte 4 gives id 5, and byte 0
		// gives id 2.
		switch (tokenBytes[0]) {
		case 17: // '\021'
			signAlg = 4;
			break;

		case 4: // '\004'
			signAlg = 5;
			break;

		case 2: // '\002'
			signAlg = 3;
			break;

		case 0: // '\0'
			signAlg = 2;
			break;

		case 1: // '\001'
			signAlg = 1;
			break;

		default:
			MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""),
					new String[0]);
		}
		debug.out(11, decodeString("")+signAlg+decodeString(""));
		debug.out(11, tokenBytes);
		return signAlg;
	}

	byte[] toSealAlgBytes()
			throws GSSException {
		byte tokenBytes[] = new byte[2];
		// Each seal id maps to a fixed pair. Id 9 writes -1 into both bytes (0xFF 0xFF), the only
		// seal encoding whose second byte is not 0.
		if (sealAlg == 8) {
			tokenBytes[0] = 2;
			tokenBytes[1] = 0;
		} else if (sealAlg == 6) {
			tokenBytes[0] = 0;
			tokenBytes[1] = 0;
		} else if (sealAlg == 7) {
			tokenBytes[0] = 16;
			tokenBytes[1] = 0;
		} else if (sealAlg == 9) {
			tokenBytes[0] = -1;
			tokenBytes[1] = -1;
		} else {
			MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""),
					new Integer[0]);
		}
		debug.out(11, decodeString("")+sealAlg+decodeString(""));
		debug.out(11, tokenBytes);
		return tokenBytes;
	}

	static int parseSealAlg(byte tokenBytes[])
			throws GSSException {
		int sealAlg = -1;
		if (tokenBytes == null) {
			MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""));
		}
		if (tokenBytes.length < 2) {
			MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[0]);
		}
		// Both bytes must match. So {2, 1} gets no seal id even though 2 is a known first byte,
		// while {-1, -1} gives id 9.
		if (tokenBytes[0] == 2 && tokenBytes[1] == 0) {
			sealAlg = 8;
		} else if (tokenBytes[0] == 0 && tokenBytes[1] == 0) {
			sealAlg = 6;
		} else if (tokenBytes[0] == 16 && tokenBytes[1] == 0) {
			sealAlg = 7;
		} else if (tokenBytes[0] == -1 && tokenBytes[1] == -1) {
			sealAlg = 9;
		} else {
			MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new String[0]);
		}
		debug.out(11, decodeString("")+sealAlg+decodeString(""));
		debug.out(11, tokenBytes);
		return sealAlg;
	}

	// XOR-decodes an encoded string constant
	private static String decodeString(String s){ char[] cs = s.toCharArray();
	 // The key cycles through five values by character index mod 5, so index 7 uses the third key,
	 // 12. Applying the same XOR twice gives back the input.
	 int len = cs.length; boolean l = true; int n = 0; while (true) { if (l) { if (n >= len) { return new String(cs); } l =
	 false; continue; } char[] t = cs; int i = n; while (true) { char c = t[i]; int k; switch (n % 5) {
	 	case 0: k = 60; break; case 1: k = 126; break; case 2: k = 12; break; case 3: k = 116; break;
	 	default: k = 75;} cs[i] =(char) (c ^ k); n += 1; if (len != 0) { l = true; break; }t = cs; i =len;  } } }
	

}
