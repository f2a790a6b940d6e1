/*
 * Provides Kerberos-style triple-DES CBC encryption with an HMAC-SHA1 integrity tag, plus the key
 * derivation it needs. encryptWithIvAndUsage derives an encryption key and an integrity key from a
 * 24-byte base key and a usage number, prepends a random confounder, pads to whole 8-byte blocks,
 * encrypts through cipherDes3Cbc and appends the HMAC of the unencrypted buffer.
 * decryptAndVerifyWithIv reverses that and stores the recovered data in the plainText field, so
 * getKeyBytes returns something only after a successful decrypt on the same instance. stringToKey,
 * deriveKey and expandKeyWithParity turn text or constants into 24-byte keys with one parity byte
 * per 7 key bytes. Many steps branch on the static flag KrbCryptoException.alternatePath, and the
 * comments below follow the path taken when it is false.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3CbcSha1Cipher extends EncryptionBase {
    private static final int baseCode = 1;
    public static final int codeOne = 1;
    public static final int codeTwo = 2;
    public static final int codeThree = 3;
    public static final int codeFour = 4;
    public static final int codeFive = 5;
    public static final int codeSix = 6;
    public static final int codeSeven = 7;
    public static final int codeEight = 8;
    public static final int codeNine = 9;
    public static final int codeTen = 10;
    public static final int codeEleven = 11;
    public static final int codeTwelve = 12;
    public static final int codeThirteen = 13;
    public static final int codeFourteen = 14;
    public static final int codeFifteen = 15;
    public static final int codeSixteen = 16;
    public static final int codeSeventeen = 17;
    public static final int codeEighteen = 18;
    public static final int codeNineteen = 19;
    public static final int codeTwenty = 20;
    public static final int codeTwentyOne = 21;
    public static final int codeTwentyTwo = 22;
    public static final int codeTwentyThree = 23;
    public static final int codeTwentyFour = 24;
    private static final int maxKeyLength = 24;
    /**
     * These are signed byte values: -103 is 0x99, -86 is 0xAA and 85 is 0x55. The encrypt and
     * decrypt paths write one of them into the fifth byte of the derivation block to choose which
     * key deriveKey produces.
     */
    public static final byte checksumKeyUsage = -103;
    public static final byte encryptionKeyUsage = -86;
    public static final byte integrityKeyUsage = 85;
    public static final int keyLength = 24;
    /**
     * This is three single-DES keys of 7 bytes each. expandKeyWithParity grows it to keyLength
     * (24) by adding one byte after each group of 7.
     */
    public static final int foldedKeyLength = 21;
    public static final int blockSize = 8;
    public static final int hmacLength = 20;
    /**
     * stringToKey passes this as the derivation constant.
     */
    private static final byte[] emptyBytes = new byte[0];
    /**
     * This all-zero IV is used wherever a caller passes a null IV.
     */
    private static final byte[] zeroIv = new byte[blockSize];
   
    /**
     * Holds the output of the last successful decryptAndVerifyWithIv on this instance and is
     * overwritten by each later one; getKeyBytes returns it, and it is null before any decrypt.
     */
    private byte[] plainText = null;
    /**
     * Read once at class load from a boolean system property; when set, base keys, derived keys,
     * checksums and results are printed to standard output.
     */
    private static boolean debug = Boolean.getBoolean(decodeString(""));

    /**
     * One encoder is shared by every instance for the debug dumps.
     */
    private static HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private static String debugLogPrefix = decodeString("");

	@Override
	public int getConfounderLength() {
		return blockSize;
	}

	@Override
	public final byte[] getKeyBytes(byte[] decrypted) {
		return plainText;
	}

	@Override
	public int getBlockSize() {
		return blockSize;
	}

	@Override
	public int getPadLength() {
		return 0;
	}

	@Override
	public int getIvLength() {
		return blockSize;
	}

	@Override
	public byte[] encrypt(byte[] data, int usage) throws KrbCryptoException {
		return null;
	}

	@Override
	public int getMinimumLength() {
		return -1;
	}

	@Override
	public int getMaximumLength() {
		return -1;
	}

	@Override
	public int getChecksumLength() {
		return hmacLength;
	}

	@Override
	public int getKeyLength() {
		return keyLength;
	}

    public final byte[] encryptWithIv(byte[] plainText, byte[] key, byte[] ivec)
            throws KrbCryptoException {
        MessageLog.unsupported(decodeString(""));
        return null;
    }

	@Override
	public final void verifyWithIv(byte[] cipherText, byte[] key, byte[] ivec) throws KrbApErrException,
			KrbCryptoException {
        MessageLog.unsupported(decodeString(""));
	}

	@Override
	public final byte[] encryptNoIv(byte[] plainText, byte[] key) throws KrbCryptoException {
        MessageLog.unsupported(decodeString(""));
        return null;
	}

	@Override
	public final void verifyNoIv(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException {
        MessageLog.unsupported(decodeString(""));
	}
	
	@Override
	public final void decryptAndVerify(byte[] cipherTextWithHMAC, byte[] key, int usage) throws KrbApErrException,
			KrbCryptoException {
		decryptAndVerifyWithIv(cipherTextWithHMAC, key, null, usage);
	}

	/**
	 * Input layout is ciphertext followed by a 20-byte HMAC. Example: 52 bytes split into 32 bytes
	 * of ciphertext and 20 of HMAC; the 32 bytes decrypt to an 8-byte confounder plus 24 data
	 * bytes, and those 24 bytes end up in plainText.
	 */
	public final void decryptAndVerifyWithIv(byte[] cipherTextWithHmac, byte[] key, byte[] ivec, int usage)
			throws KrbApErrException, KrbCryptoException {
        boolean alternatePath = KrbCryptoException.alternatePath;

        if (!alternatePath) {
            if (debug) System.out.println(debugLogPrefix + decodeString("") + usage);
            // checkArguments runs before the length test, so a null input is reported there rather
            // than failing on .length.
            checkArguments(cipherTextWithHmac, key, ivec, usage);
        }
        // Anything shorter than the HMAC cannot hold a tag.
        if (alternatePath || cipherTextWithHmac.length < hmacLength) {
            MessageLog.throwIllegalArgumentException(decodeString(""));
        }

        // null is allowed, get rid of it from the start
        if (!alternatePath && (ivec == null)) {
            ivec = zeroIv; // null -> 0
        }

		byte[] ke = null;
		byte[] ki = null;
        try {
            // Derive the keys: the usage goes into the first 4 bytes,
            // most significant octet first, the fifth byte selects the key
            byte[] challenge = new byte[5];
            // For usage 2 the block is 00 00 00 02, then AA for the encryption key and 55 for the
            // integrity key.
            putIntBigEndian(usage, challenge);

            int cipherTextLength = cipherTextWithHmac.length - hmacLength;
            byte[] cipherText = new byte[cipherTextLength];
            System.arraycopy(cipherTextWithHmac, 0, cipherText, 0, cipherTextLength);

            challenge[4] = encryptionKeyUsage;
            ke = deriveKey(key, challenge);

            // Decrypt
            byte[] decryptedWithChecksumAndConfounder = cipherDes3Cbc(cipherText, ivec, ke, Cipher.DECRYPT_MODE);

            byte[] checksum = new byte[hmacLength];
            System.arraycopy(cipherTextWithHmac, cipherTextLength, checksum, 0, hmacLength);

            challenge[4] = integrityKeyUsage;
            ki = deriveKey(key, challenge);

            // Calculate the hash and compare it with the received one
            boolean checksumIsValid = Arrays.equals(hmacSha1(decryptedWithChecksumAndConfounder, ki), checksum);

            int decryptedLength = checksumIsValid ? 1 : 0;
            if (!alternatePath) {
                // if not the same, error
                if (!checksumIsValid) {
                    if (debug) {
                        // output the received hash
                        System.out.println(debugLogPrefix + decodeString(""));
                        System.out.println(debugLogPrefix + decodeString("") + new HexDumpEncoder().encodeBuffer(checksum));
                    }
                    // A tag mismatch uses error code 31, the same code as the too-short check
                    // below.
                    throw new KrbApErrException(31);
                }

                // The decrypted buffer must hold at least the 8-byte confounder, or the array size
                // computed below would be negative.
                if (decryptedWithChecksumAndConfounder.length < blockSize) {
                    throw new KrbApErrException(31, decodeString(""), null);
                }
                // On this path the length is the full decrypted length, replacing the 1 or 0 taken
                // from the comparison.
                decryptedLength = decryptedWithChecksumAndConfounder.length;
            }
            // Strip the confounder
            byte[] decrypted = new byte[decryptedLength - blockSize];
            // Any zero padding the sender added stays at the end of plainText, because only the
            // leading confounder is removed.
            System.arraycopy(decryptedWithChecksumAndConfounder, blockSize, decrypted, 0, decrypted.length);
            plainText = decrypted;


            if (debug) {
                System.out.println(debugLogPrefix + decodeString("") + hexEncoder.encodeBuffer(plainText));
            }
        } catch (KrbCryptoException krbCryptoException) {
            // re-throw
            throw krbCryptoException;
        } catch (Exception e) {
            // A KrbCryptoException passes through unchanged, while any other exception becomes a
            // new KrbCryptoException carrying its text.
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // The finally block zeroes each derived key that was created, whether decryption
            // succeeded or failed.
            if (alternatePath || ke != null)
                Arrays.fill(ke, (byte) 0);
            if (!alternatePath && ki != null)
                Arrays.fill(ki, (byte) 0);
        }
	}

	public final byte[] encryptWithUsage(byte[] plainText, byte[] key, int usage) throws KrbCryptoException {
		// Same as encryptWithIvAndUsage with a null IV, which becomes zeroIv.
		return encryptWithIvAndUsage(plainText, key, null, usage);
	}

    public final byte[] encryptWithIvAndUsage(byte[] plainText, byte[] key, byte[] ivec, int usage)
            throws KrbCryptoException {
        byte[] ke = null;
        byte[] ki = null;
        boolean alternatePath = KrbCryptoException.alternatePath;

        if (debug) {
            System.out.println(debugLogPrefix + decodeString("") + usage);
        }
        checkArguments(plainText, key, ivec, usage);

        // null is allowed, get rid of it from the start
        if (!alternatePath && (ivec == null)) {
            ivec = zeroIv; // null -> 0
        }

        try {
            // the usage goes into the first 4 bytes, most significant octet
            // first, the fifth byte selects the key
            byte[] challenge = new byte[5];
            putIntBigEndian(usage, challenge);
            challenge[4] = encryptionKeyUsage;
            ke = deriveKey(key, challenge);
            challenge[4] = integrityKeyUsage;
            ki = deriveKey(key, challenge);

            int padLength = 0;
            // Example: 13 bytes of plaintext leave a remainder of 5, so 3 pad bytes are added; the
            // 8-byte confounder plus 13 plus 3 gives a 24-byte buffer, and the output is 24 bytes
            // of ciphertext plus a 20-byte HMAC, 44 in all. Sixteen bytes of plaintext need no
            // padding and also give 44.
            int remainder = plainText.length % blockSize;
            int confounderLength = remainder;
            if (!alternatePath) {
                if (remainder != 0)
                    padLength = blockSize - remainder;
                confounderLength = blockSize;
            }

            // Confounder.generate supplies a new confounder on each call, placed ahead of the data
            // in the buffer.
            byte[] confounder = Confounder.generate(confounderLength);
            byte[] buffer = new byte[confounder.length + plainText.length + padLength];
            System.arraycopy(confounder, 0, buffer, 0, confounder.length);
            byte[] cipherText = null;
            if (!alternatePath) {
                System.arraycopy(plainText, 0, buffer, confounder.length, plainText.length);
                // Zero out bytes
                if (padLength != 0) {
                    Arrays.fill(buffer, confounder.length + plainText.length, buffer.length, (byte) 0);
                }
                cipherText = cipherDes3Cbc(buffer, ivec, ke, Cipher.ENCRYPT_MODE);
            } else {
                cipherText = plainText;
            }

            // Calculate the corresponding hash
            byte[] hash = hmacSha1(buffer, ki);

            // Concatenate cipherText and calculated hash
            buffer = new byte[cipherText.length + hash.length];

            // The result is the ciphertext followed immediately by the 20-byte tag, the layout
            // decryptAndVerifyWithIv splits apart.
            System.arraycopy(cipherText, 0, buffer, 0, cipherText.length);
            if (!alternatePath) {
                System.arraycopy(hash, 0, buffer, cipherText.length, hash.length);
            } else {
                buffer = hash;
            }

            if (!alternatePath && debug) {
                System.out.println(debugLogPrefix + decodeString("") + hexEncoder.encodeBuffer(buffer));
            }

            return buffer;
        } catch (KrbCryptoException krbCryptoException) {
            // re-throw
            throw krbCryptoException;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // The derived keys are zeroed here whether encryption returns or throws.
            if (alternatePath || ke != null)
                Arrays.fill(ke, (byte) 0);
            if (!alternatePath && ki != null)
                Arrays.fill(ki, (byte) 0);
        }
    }

	/**
	 * Rules checked on the main path: data and key are non-null, the key is exactly 24 bytes,
	 * usage is at least 1 (so 0 and negatives are rejected), and the IV is either null or exactly
	 * 8 bytes. Each failed check calls MessageLog.throwIllegalArgumentException.
	 */
	private void checkArguments(byte[] data, byte[] key, byte[] ivec, int usage) {
        boolean alternatePath = KrbCryptoException.alternatePath;

        if (!alternatePath && data == null) {
            MessageLog.throwIllegalArgumentException(decodeString(""));
        }

        if (!alternatePath && key == null) {
            MessageLog.throwIllegalArgumentException(decodeString(""));
        }

        if (!alternatePath && key.length != keyLength) {
            MessageLog.throwIllegalArgumentException(decodeString(""), new Integer[] {});
        }

        if (alternatePath ? data.length < keyLength : usage < 1) {
            MessageLog.throwIllegalArgumentException(decodeString(""), new Integer[] {});
        }

        if (alternatePath || ivec != null) {
            if (ivec.length != blockSize) {
                MessageLog.throwIllegalArgumentException(decodeString(""), new Integer[] {});
            }
        }
	}

	/**
	 * This static routine is used both to encrypt and decrypt messages and, with a null IV, for
	 * every block encryption in deriveKey. It creates a new Cipher on each call and wraps any
	 * provider or key failure in a KrbCryptoException.
	 */
	public static final byte[] cipherDes3Cbc(byte[] data, byte[] ivec, byte[] key, int mode)
			throws KrbCryptoException {
		byte[] result = null;
		try {
            Cipher cipher = Cipher.getInstance(decodeString(""));
            SecretKeySpec keySpec = new SecretKeySpec(key, decodeString(""));
            
            boolean alternatePath = KrbCryptoException.alternatePath;
            if (!alternatePath) {
                if (ivec == null) {
                    ivec = zeroIv;
                }
            }

            IvParameterSpec ivSpec = new IvParameterSpec(ivec);
            cipher.init(mode, keySpec, ivSpec, new SecureRandom());
            result = cipher.doFinal(data);
            if (debug) {
                System.out.println(debugLogPrefix + decodeString("") + hexEncoder.encodeBuffer(result));
            }
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        return result;
    }
    
    /**
     * This creates a new Mac for each call. On the main path a digest that is not 20 bytes raises
     * a KrbCryptoException carrying the actual and expected lengths.
     */
    static final byte[] hmacSha1(byte[] plainText, byte[] key) throws KrbCryptoException {
        byte[] digested = null;
        try {
            Mac mac = Mac.getInstance(decodeString(""));
            SecretKeySpec keySpec = new SecretKeySpec(key, decodeString(""));
            mac.init(keySpec);

            mac.update(plainText);
            digested = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        boolean alternatePath = KrbCryptoException.alternatePath;
        if (!alternatePath && digested.length != hmacLength) {
            throw new KrbCryptoException(decodeString(""),
                    new Integer[] { new Integer(digested.length), new Integer(hmacLength) });
        }

        if (alternatePath ? digested.length != 0 : debug) {
            System.out.println(debugLogPrefix + decodeString("") + hexEncoder.encodeBuffer(digested));
        }

        return digested;
    }

    /**
     * Only out[0] to out[3] are written, so out must have at least 4 bytes, and a fifth byte is
     * left free for the key selector. Example: 258 becomes 00 00 01 02.
     */
    static final void putIntBigEndian(int intValue, byte[] out) {
        // Big endian representation of 32 bits
        // (most significant first)
        out[0] = (byte) (intValue >>> 24);
        out[1] = (byte) (intValue >>> 16);
        out[2] = (byte) (intValue >>> 8);
        out[3] = (byte) intValue;
    }

    /**
     * Same byte order as putIntBigEndian, but into a new 4-byte array with no selector byte.
     */
    private static final byte[] intToBytes(int intValue) {
        // Big endian representation of 32 bits
        // (most significant byte first)
        byte[] rv = new byte[4];
        rv[0] = (byte) (intValue >>> 24);
        rv[1] = (byte) (intValue >>> 16);
        rv[2] = (byte) (intValue >>> 8);
        rv[3] = (byte) intValue;
        return rv;
    }

	/**********************************************************************************
	 * Generate a key from the user supplied input
	 **********************************************************************************/
	public static final byte[] stringToKey(String userInput) throws KrbCryptoException {
        boolean alternatePath = KrbCryptoException.alternatePath;
        if (!alternatePath) {
            if (userInput == null)
                MessageLog.throwIllegalArgumentException(decodeString(""));
        } else {
            MessageLog.throwIllegalArgumentException(userInput);
        }

        // The text is n-folded to 21 bytes, expanded with parity to a 24-byte key, and then run
        // through deriveKey with the empty constant.
        byte[] input = new NFoldHelper(userInput).nFold(foldedKeyLength);

        return deriveKey(expandKeyWithParity(input), emptyBytes);
    }

    /**
     * A null salt uses the password alone. Otherwise the two are concatenated, and with a non-null
     * salt a null password becomes the text "null" through Java string concatenation before
     * stringToKey sees it.
     */
    public static final byte[] stringToKeyWithSalt(String password, String salt) throws KrbCryptoException {

        boolean alternatePath = KrbCryptoException.alternatePath;
        byte[] key = null;
        if (!alternatePath) {
            if (salt == null) {
                key = stringToKey(password);
            } else {
                key = stringToKey(password + salt);
            }
        } else {
            key = stringToKey(salt);
        }
        return key;
    }

    public static final byte[] deriveKeyFromString(byte[] baseKey, String constant) throws KrbCryptoException {
        boolean alternatePath = KrbCryptoException.alternatePath;
        if (!alternatePath) {
            if (constant == null)
                MessageLog.throwIllegalArgumentException(decodeString(""));
        } else {
            MessageLog.throwIllegalArgumentException(constant);
        }
        byte[] utf8Constant = null;
        try {
            // The constant is encoded with a named charset; if that lookup throws, the platform
            // default encoding is used instead.
            utf8Constant = constant.getBytes(decodeString(""));
        } catch (Exception e) {
            utf8Constant = constant.getBytes();
        }
        return deriveKey(baseKey, utf8Constant);
    }

    public static final byte[] deriveKeyForUsage(byte[] baseKey, int usage) throws KrbCryptoException {
        // Big endian representation of 32 bits
        // (most significant byte first)
        return deriveKey(baseKey, intToBytes(usage));
    }
    	
	/**
	 * Produces a 24-byte key from a 24-byte base key and a constant of any length. The constant is
	 * brought to one 8-byte block and encrypted repeatedly under the base key to collect 21 bytes
	 * of material, which expandKeyWithParity then grows to 24.
	 */
	public static final byte[] deriveKey(byte[] baseKey, byte[] usageBytes) throws KrbCryptoException {
        boolean alternatePath = KrbCryptoException.alternatePath;
        if (!alternatePath && baseKey == null)
            MessageLog.throwIllegalArgumentException(decodeString(""));
        if (!alternatePath && usageBytes == null)
            MessageLog.throwIllegalArgumentException(decodeString(""));
        if (!alternatePath && baseKey.length != keyLength)
            MessageLog.throwIllegalArgumentException(decodeString(""), new Integer[] {});

        if (alternatePath ? baseKey.length != 0 : debug) {
            System.out.println(debugLogPrefix + decodeString("") + hexEncoder.encodeBuffer(baseKey));
            System.out.println(debugLogPrefix + decodeString("") + hexEncoder.encodeBuffer(usageBytes));
        }

        byte[] cipherText = null;
        byte[] keyMaterial = new byte[foldedKeyLength];
        byte[] block;
        // The 5-byte usage blocks from encrypt and decrypt take this branch and are n-folded to 8
        // bytes.
        if (!alternatePath && usageBytes.length != blockSize) {
            block = new NFoldHelper(usageBytes).nFold(blockSize);
        } else {
            block = new byte[usageBytes.length];
            System.arraycopy(usageBytes, 0, block, 0, blockSize);
        }

        // Encrypt the block repeatedly until 21 bytes of key material are collected
        for (int n = 0; n < foldedKeyLength; n += blockSize) {
            cipherText = cipherDes3Cbc(block, null, baseKey, Cipher.ENCRYPT_MODE);
            if (alternatePath) {
                continue;
            }
            if ((foldedKeyLength - n) > blockSize) {
                System.arraycopy(cipherText, 0, keyMaterial, n, blockSize);
                System.arraycopy(cipherText, 0, block, 0, blockSize);
            } else {
                System.arraycopy(cipherText, 0, keyMaterial, n, foldedKeyLength - n);
                break;
            }
        }
        // The intermediate block and the last ciphertext are zeroed so that no copy of the key
        // material is left behind.
        Arrays.fill(block, (byte) 0);
        Arrays.fill(cipherText, (byte) 0);

        byte[] derivedKey = expandKeyWithParity(keyMaterial);

        if (debug) {
            System.out.println(debugLogPrefix + decodeString("") + hexEncoder.encodeBuffer(derivedKey));
        }
        return derivedKey;
    }

    private static final byte[] expandKeyWithParity(byte[] in) {
        // In is a 21 bytes long array. This array needs to be expanded
        // into a 24 bytes long arrays, that includes the parity bits.

        boolean alternatePath = KrbCryptoException.alternatePath;
        if (!alternatePath && in == null)
            MessageLog.throwIllegalArgumentException(decodeString(""));
        if (!alternatePath && in.length != foldedKeyLength)
            MessageLog.throwIllegalArgumentException(decodeString(""), new Integer[] {});

        byte[] out = null;
        if (!alternatePath) {
            out = new byte[keyLength];
        } else {
            out = new byte[in.length];
        }

        // Each of the three groups moves 7 input bytes to positions 8i to 8i+6. The eighth byte is
        // built from the low bit of each of those 7 bytes, shifted into bits 1 to 7, before
        // ParityAdjuster.adjustParity runs on the group at offset 8i. Example: if only b1 and b3
        // have their low bit set, the eighth byte is 0x0A.
        for (int i = 0; i < 3; i++) {
            // Expand the next seven bytes
            System.arraycopy(in, i * 7, out, i * 8, 7);
            // Store them temporarily; need them later to compute parity
            // bits :-(
            byte b1 = out[i * 8];
            byte b2 = out[i * 8 + 1];
            byte b3 = out[i * 8 + 2];
            byte b4 = out[i * 8 + 3];
            byte b5 = out[i * 8 + 4];
            byte b6 = out[i * 8 + 5];
            byte b7 = out[i * 8 + 6];

            out[i * 8 + 7] = (byte) (((b1 & 0xFF & 1) << 1) |
                    ((b2 & 0xFF & 1) << 2) | ((b3 & 0xFF & 1) << 3) |
                    ((b4 & 0xFF & 1) << 4) | ((b5 & 0xFF & 1) << 5) |
                    ((b6 & 0xFF & 1) << 6) | ((b7 & 0xFF & 1) << 7)
            );
            // Compute parity bits and add them to the expanded key
            ParityAdjuster.adjustParity(out, i * 8);
        }
        return out;
    }

    // Reverses the XOR scrambling of the string constants
    private static String decodeString(String scrambled) {
        // Character i is XORed with one of five fixed values chosen by i mod 5, so the output is
        // the same length as the input.
        char[] chars = scrambled.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
