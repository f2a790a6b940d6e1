/*
 * Builds and parses the common part of Kerberos GSS wrap tokens, and picks the signing and sealing
 * algorithm pair for a message. The factory methods map the message's QOP to a KrbAlgorithmPair
 * through selectAlgorithm; for QOP 0 or 9 the key's encryption type also decides the pair. They
 * then choose an array-based or stream-based subclass by the pair's sealing value. Subclasses emit
 * the 8-byte header through buildHeader or writeHeader, and parseToken splits a received token
 * into header, sequence number, checksum and the remaining encrypted bytes. Error messages pass
 * through decodeString before reaching MessageLog.
 */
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
 * Holds the state that every token subclass shares; each subclass produces its final bytes through
 * getToken.
 */
abstract class Krb5Token extends Krb5TokenBase
{
    private static Debug debug;
    /**
     * Only 1, 2 or 3 are accepted by the checking constructor; the no-argument constructor leaves
     * it 0.
     */
    protected int mode;
    protected int seqNumber;
    protected KrbAlgorithmPair algorithm;
    protected MessageProp messageProp;
    protected boolean initiator;
    protected EncryptionKey encryptionKey;
    protected byte[] buffer;
    /**
     * Two-byte identifier that starts each header; parseToken rejects any token whose first two
     * bytes differ from it.
     */
    protected static final byte[] tokenId;
    protected static final byte[] filler;
    /**
     * Written into the sealing-algorithm slot in place of the real value when the message asks for
     * no privacy.
     */
    protected static final byte[] unsealedAlg;
    
    /**
     * Checks mode, messageProp, algorithm and key before storing any of them, so no argument is
     * stored until all checks have run.
     */
    protected Krb5Token(final int mode, final MessageProp messageProp, final int seqNumber, final boolean initiator, final EncryptionKey encryptionKey, final KrbAlgorithmPair algorithm) throws GSSException {
        this.seqNumber = 0;
        this.algorithm = null;
        this.messageProp = null;
        this.initiator = true;
        this.encryptionKey = null;
        this.buffer = null;
        if (mode == 1 || mode == 2 || mode == 3) {
            this.mode = mode;
        }
        else {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
        }
        if (messageProp == null) {
            MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""));
        }
        if (algorithm == null) {
            MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""));
        }
        if (encryptionKey == null) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
        }
        this.messageProp = messageProp;
        this.algorithm = algorithm;
        this.seqNumber = seqNumber;
        this.initiator = initiator;
        this.encryptionKey = encryptionKey;
    }
    
    /**
     * Performs no checks: seqNumber is 0, initiator is true, mode is 0 and every reference is null
     * until set elsewhere.
     */
    protected Krb5Token() {
        this.seqNumber = 0;
        this.algorithm = null;
        this.messageProp = null;
        this.initiator = true;
        this.encryptionKey = null;
        this.buffer = null;
    }
    
    /**
     * Picks the algorithm pair from the QOP and key, then builds an array-backed token: sealing
     * values 6, 8 and 9 give ArrayWrapToken, and 7 gives Rc4ArrayWrapToken. For example, QOP 0
     * with an RC4-HMAC key yields the pair (4, 7) and so an Rc4ArrayWrapToken.
     */
    static Krb5Token createToken(final int mode, final byte[] inBuf, final int inOffset, final int inLen, final MessageProp messageProp, final int seqNumber, final boolean initiator, final EncryptionKey encryptionKey) throws GSSException {
        final KrbAlgorithmPair algorithm = selectAlgorithmForProp(messageProp, encryptionKey);
        switch (algorithm.getSealAlg()) {
            case 8:
            case 9: {
                return new ArrayWrapToken(mode, inBuf, inOffset, inLen, messageProp, seqNumber, initiator, encryptionKey, algorithm);
            }
            case 7: {
                return new Rc4ArrayWrapToken(mode, inBuf, inOffset, inLen, messageProp, seqNumber, initiator, encryptionKey, algorithm);
            }
            case 6: {
                return new ArrayWrapToken(mode, inBuf, inOffset, inLen, messageProp, seqNumber, initiator, encryptionKey, algorithm);
            }
            // Reached when the sealing value is none of 6 to 9; the null return follows the
            // exception call.
            default: {
                MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[0]);
                return null;
            }
        }
    }
    
    /**
     * Stream counterpart of createToken with the same selection: sealing values 6, 8 and 9 give
     * StreamWrapToken3, and 7 gives Krb5InputToken.
     */
    static Krb5Token createStreamToken(final int mode, final InputStream inputStream, final MessageProp messageProp, final int seqNumber, final boolean initiator, final EncryptionKey encryptionKey) throws GSSException {
        final KrbAlgorithmPair algorithm = selectAlgorithmForProp(messageProp, encryptionKey);
        switch (algorithm.getSealAlg()) {
            case 8:
            case 9: {
                return new StreamWrapToken3(mode, inputStream, messageProp, seqNumber, initiator, encryptionKey, algorithm);
            }
            case 7: {
                return new Krb5InputToken(mode, inputStream, messageProp, seqNumber, initiator, encryptionKey, algorithm);
            }
            case 6: {
                return new StreamWrapToken3(mode, inputStream, messageProp, seqNumber, initiator, encryptionKey, algorithm);
            }
            default: {
                MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[0]);
                return null;
            }
        }
    }
    
    /**
     * Maps a QOP to a signing value and pairs it with the QOP as the second value: 6 gives 2, 7
     * gives 4 and 8 gives 5, while 9 chooses by key type (16 gives 5, RC4-HMAC gives 4, others
     * give 2). QOP 0 instead returns a whole default pair chosen by key type, and any other QOP is
     * reported as BAD_QOP.
     */
    static KrbAlgorithmPair selectAlgorithm(final int qop, final EncryptionKey encryptionKey) throws GSSException {
        int signAlg = 0;
        if (qop == 8) {
            signAlg = 5;
        }
        else if (qop == 6) {
            signAlg = 2;
        }
        else if (qop == 7) {
            signAlg = 4;
        }
        else if (qop == 9) {
            // With QOP 9 the second value stays 9 while the signing value follows the key; for
            // example, an RC4-HMAC key gives the pair (4, 9).
            final int eType = encryptionKey.getEType();
            if (eType == 16) {
                signAlg = 5;
            }
            else if (EncryptedData.isRc4HMacEncType(eType)) {
                signAlg = 4;
            }
            else {
                signAlg = 2;
            }
        }
        else {
            if (qop != 0) {
                MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""), new Integer[0]);
            }
            else {
                // QOP 0: the algorithms follow from the key's encryption type
                if (encryptionKey == null) {
                    MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
                }
                final int etype = encryptionKey.getEType();
                final KrbAlgorithmPair defaultPair;
                // Key type 16 gives (5, 8), RC4-HMAC gives (4, 7) and every other type gives (2,
                // 6); the factories then switch on the second value.
                if (etype == 16) {
                    defaultPair = new KrbAlgorithmPair(5, 8);
                }
                else if (EncryptedData.isRc4HMacEncType(etype)) {
                    defaultPair = new KrbAlgorithmPair(4, 7);
                }
                else {
                    defaultPair = new KrbAlgorithmPair(2, 6);
                }
                Krb5Token.debug.out(6, decodeString("") + defaultPair + decodeString("") + etype);
                return defaultPair;
            }
        }
        // Reached for QOP 6 to 9, and the QOP itself becomes the pair's second value.
        final KrbAlgorithmPair algorithm = new KrbAlgorithmPair(signAlg, qop);
        Krb5Token.debug.out(6, decodeString("") + algorithm);
        return algorithm;
    }
    
    /**
     * Shared entry point of both factory methods; it rejects a null messageProp before reading its
     * QOP.
     */
    private static KrbAlgorithmPair selectAlgorithmForProp(final MessageProp messageProp, final EncryptionKey encryptionKey) throws GSSException {
        if (messageProp == null) {
            MessageLog.throwGSSException(GSSException.BAD_QOP, 0, decodeString(""));
        }
        return selectAlgorithm(messageProp.getQOP(), encryptionKey);
    }
    
    // Header layout: token id, signing algorithm, sealing algorithm, filler
    protected byte[] buildHeader() throws GSSException {
        // 2 id bytes + 2 + 2 + 2 filler bytes = 8, so the check fails only if the static arrays
        // are given other lengths.
        final byte[] header = new byte[Krb5Token.tokenId.length + 2 + 2 + Krb5Token.filler.length];
        if (header.length != 8) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
        }
        int pos = 0;
        System.arraycopy(Krb5Token.tokenId, 0, header, pos, Krb5Token.tokenId.length);
        pos += Krb5Token.tokenId.length;
        final byte[] signAlgBytes = this.algorithm.toSignAlgBytes();
        System.arraycopy(signAlgBytes, 0, header, pos, signAlgBytes.length);
        pos += signAlgBytes.length;
        byte[] sealAlgBytes;
        // Without privacy, the sealing slot carries the unsealedAlg marker, so the header records
        // no sealing algorithm.
        if (this.messageProp.getPrivacy()) {
            sealAlgBytes = this.algorithm.toSealAlgBytes();
        }
        else {
            sealAlgBytes = Krb5Token.unsealedAlg;
        }
        System.arraycopy(sealAlgBytes, 0, header, pos, sealAlgBytes.length);
        pos += sealAlgBytes.length;
        // pos is 6 here, so the filler occupies the last two header bytes.
        System.arraycopy(Krb5Token.filler, 0, header, pos, Krb5Token.filler.length);
        return header;
    }
    
    /**
     * Appends the 8 header bytes from buildHeader to wrapStream; a null stream is rejected before
     * the header is built.
     */
    protected void writeHeader(final ByteArrayOutputStream wrapStream) throws GSSException {
        if (wrapStream == null) {
            MessageLog.throwGSSException(decodeString(""));
        }
        final byte[] headerBuf = this.buildHeader();
        wrapStream.write(headerBuf, 0, headerBuf.length);
    }
    
    /**
     * Splits a received token by fixed offsets: an 8-byte header, an 8-byte sequence number, a
     * checksum whose length depends on the signing value, and everything after it as encrypted
     * data. It also returns a copy of the first 8 bytes as the header.
     */
    protected EncryptedToken parseToken(final byte[] token) throws Exception {
        if (token == null) {
            MessageLog.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodeString(""));
        }
        // The minimum length is 8 header bytes plus the 8-byte sequence number, 16 in all; the
        // checksum length is checked separately once the signing value is known.
        if (token.length < Krb5Token.tokenId.length + 2 + 2 + Krb5Token.filler.length + 8) {
            MessageLog.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodeString(""));
        }
        final byte[] header = new byte[8];
        System.arraycopy(token, 0, header, 0, 8);
        int pos = 0;
        final byte[] id = new byte[Krb5Token.tokenId.length];
        System.arraycopy(token, pos, id, 0, Krb5Token.tokenId.length);
        Krb5Token.debug.out(10, decodeString(""));
        Krb5Token.debug.out(10, id);
        if (!Arrays.equals(id, Krb5Token.tokenId)) {
            MessageLog.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodeString(""), new String[0]);
        }
        pos += Krb5Token.tokenId.length;
        final byte[] signAlgBytes = new byte[2];
        System.arraycopy(token, pos, signAlgBytes, 0, 2);
        final int signAlg = KrbAlgorithmPair.parseSignAlg(signAlgBytes);
        Krb5Token.debug.out(10, decodeString("") + signAlg);
        pos += 2;
        final byte[] sealAlgBytes = new byte[2];
        System.arraycopy(token, pos, sealAlgBytes, 0, 2);
        final int sealAlg = KrbAlgorithmPair.parseSealAlg(sealAlgBytes);
        Krb5Token.debug.out(10, decodeString("") + sealAlg);
        pos += 2;
        // The filler bytes are skipped without being compared to filler.
        pos += Krb5Token.filler.length;
        final byte[] sequenceNumber = new byte[8];
        System.arraycopy(token, pos, sequenceNumber, 0, 8);
        Krb5Token.debug.out(10, decodeString(""));
        Krb5Token.debug.out(10, sequenceNumber);
        pos += 8;
        // the checksum is 20 bytes long for HMAC SHA1 DES3 KD (sign type 5), else 8 bytes
        final int checksumLength;
        if (signAlg == 5) {
            checksumLength = 20;
        }
        else {
            checksumLength = 8;
        }
        // With sign value 2 a token needs at least 24 bytes; with sign value 5 it needs at least
        // 36.
        if (token.length < pos + checksumLength) {
            MessageLog.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodeString(""));
        }
        final byte[] checksum = new byte[checksumLength];
        System.arraycopy(token, pos, checksum, 0, checksumLength);
        Krb5Token.debug.out(10, decodeString(""));
        Krb5Token.debug.out(10, checksum);
        pos += checksumLength;
        // May be empty: a 40-byte token with sign value 2 ends its checksum at offset 24 and
        // leaves 16 encrypted bytes, while a 24-byte token gives an array of length 0.
        final byte[] encryptedData = new byte[token.length - pos];
        System.arraycopy(token, pos, encryptedData, 0, encryptedData.length);
        Krb5Token.debug.out(10, decodeString(""));
        Krb5Token.debug.out(10, encryptedData);
        return new EncryptedToken(signAlg, sealAlg, header, sequenceNumber, checksum, encryptedData);
    }
    
    /**
     * Returns the value stored by the checking constructor; otherwise it is 0 unless a subclass
     * assigns the protected field.
     */
    int getSeqNumber() {
        return this.seqNumber;
    }
    
    abstract byte[] getToken() throws GSSException;
    
    // XOR-decodes an encoded string literal with a repeating five-value key
    private static String decodeString(final String s) {
        // Each character is XORed with a key chosen by its index modulo 5, so applying the method
        // twice restores the input; index 7, for instance, falls in slot 2 and uses 34.
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int c = 0;
        while (c < length) {
            final int key;
            switch (c % 5) {
                case 0: {
                    key = 26;
                    break;
                }
                case 1: {
                    key = 30;
                    break;
                }
                case 2: {
                    key = 34;
                    break;
                }
                case 3: {
                    key = 26;
                    break;
                }
                default: {
                    key = 24;
                    break;
                }
            }
            charArray[c] = (char)(charArray[c] ^ key);
            c++;
        }
        return new String(charArray);
    }
    
    static {
        // Runs once when the class loads, before any factory or constructor can use debug or the
        // header constants.
        Krb5Token.debug = new Debug();
        tokenId = new byte[] { 2, 1 };
        filler = new byte[] { -1, -1 };
        unsealedAlg = new byte[] { -1, -1 };
    }
}
