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

abstract class Krb5Token extends Krb5TokenBase
{
    private static Debug debug;
    protected int mode;
    protected int seqNumber;
    protected KrbAlgorithmPair algorithm;
    protected MessageProp messageProp;
    protected boolean initiator;
    protected EncryptionKey encryptionKey;
    protected byte[] buffer;
    protected static final byte[] tokenId;
    protected static final byte[] filler;
    protected static final byte[] unsealedAlg;
    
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
            MessageLog.throwGSSException(11, 0, decodeString(""), new Integer[0]);
        }
        if (messageProp == null) {
            MessageLog.throwGSSException(14, 0, decodeString(""));
        }
        if (algorithm == null) {
            MessageLog.throwGSSException(14, 0, decodeString(""));
        }
        if (encryptionKey == null) {
            MessageLog.throwGSSException(11, 0, decodeString(""));
        }
        this.messageProp = messageProp;
        this.algorithm = algorithm;
        this.seqNumber = seqNumber;
        this.initiator = initiator;
        this.encryptionKey = encryptionKey;
    }
    
    protected Krb5Token() {
        this.seqNumber = 0;
        this.algorithm = null;
        this.messageProp = null;
        this.initiator = true;
        this.encryptionKey = null;
        this.buffer = null;
    }
    
    static Krb5Token createToken(final int mode, final byte[] array, final int n, final int n2, final MessageProp messageProp, final int n3, final boolean b, final EncryptionKey encryptionKey) throws GSSException {
        final KrbAlgorithmPair selectTokenType = selectTokenTypeForProp(messageProp, encryptionKey);
        final int sealAlg = selectTokenType.getSealAlg();
        switch (sealAlg) {
            case 8:
            case 9: {
                return new ArrayWrapToken(mode, array, n, n2, messageProp, n3, b, encryptionKey, selectTokenType);
            }
            case 7: {
                return new Rc4ArrayWrapToken(mode, array, n, n2, messageProp, n3, b, encryptionKey, selectTokenType);
            }
            case 6: {
                return new ArrayWrapToken(mode, array, n, n2, messageProp, n3, b, encryptionKey, selectTokenType);
            }
            default: {
                MessageLog.throwGSSException(14, 0, decodeString(""), new Integer[0]);
                return null;
            }
        }
    }
    
    static Krb5Token createStreamToken(final int mode, final InputStream inputStream, final MessageProp messageProp, final int n, final boolean b, final EncryptionKey encryptionKey) throws GSSException {
        final KrbAlgorithmPair selectTokenType = selectTokenTypeForProp(messageProp, encryptionKey);
        final int sealAlg = selectTokenType.getSealAlg();
        switch (sealAlg) {
            case 8:
            case 9: {
                return new StreamWrapToken3(mode, inputStream, messageProp, n, b, encryptionKey, selectTokenType);
            }
            case 7: {
                return new Krb5InputToken(mode, inputStream, messageProp, n, b, encryptionKey, selectTokenType);
            }
            case 6: {
                return new StreamWrapToken3(mode, inputStream, messageProp, n, b, encryptionKey, selectTokenType);
            }
            default: {
                MessageLog.throwGSSException(14, 0, decodeString(""), new Integer[0]);
                return null;
            }
        }
    }
    
    static KrbAlgorithmPair selectTokenType(final int n, final EncryptionKey encryptionKey) throws GSSException {
        int n2 = 0;
        if (n == 8) {
            n2 = 5;
        }
        else if (n == 6) {
            n2 = 2;
        }
        else if (n == 7) {
            n2 = 4;
        }
        else if (n == 9) {
            final int eType = encryptionKey.getEType();
            if (eType == 16) {
                n2 = 5;
            }
            else if (EncryptedData.isRc4HMacEncType(eType)) {
                n2 = 4;
            }
            else {
                n2 = 2;
            }
        }
        else {
            if (n != 0) {
                MessageLog.throwGSSException(14, 0, decodeString(""), new Integer[0]);
            }
            else {
                // QOP 0: the algorithms follow from the key's encryption type
                if (encryptionKey == null) {
                    MessageLog.throwGSSException(11, 0, decodeString(""));
                }
                final int etype = encryptionKey.getEType();
                final KrbAlgorithmPair defaultPair;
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
        final KrbAlgorithmPair krbAlgorithmPair = new KrbAlgorithmPair(n2, n);
        Krb5Token.debug.out(6, decodeString("") + krbAlgorithmPair);
        return krbAlgorithmPair;
    }
    
    private static KrbAlgorithmPair selectTokenTypeForProp(final MessageProp messageProp, final EncryptionKey encryptionKey) throws GSSException {
        if (messageProp == null) {
            MessageLog.throwGSSException(14, 0, decodeString(""));
        }
        return selectTokenType(messageProp.getQOP(), encryptionKey);
    }
    
    // Header layout: token id, signing algorithm, sealing algorithm, filler
    protected byte[] buildHeader() throws GSSException {
        final byte[] array = new byte[Krb5Token.tokenId.length + 2 + 2 + Krb5Token.filler.length];
        if (array.length != 8) {
            MessageLog.throwGSSException(11, 0, decodeString(""), new Integer[0]);
        }
        int length = 0;
        System.arraycopy(Krb5Token.tokenId, 0, array, length, Krb5Token.tokenId.length);
        length += Krb5Token.tokenId.length;
        final byte[] algBytes = this.algorithm.toSignAlgBytes();
        System.arraycopy(algBytes, 0, array, length, algBytes.length);
        length += algBytes.length;
        byte[] array2;
        if (this.messageProp.getPrivacy()) {
            array2 = this.algorithm.toSealAlgBytes();
        }
        else {
            array2 = Krb5Token.unsealedAlg;
        }
        System.arraycopy(array2, 0, array, length, array2.length);
        length += array2.length;
        System.arraycopy(Krb5Token.filler, 0, array, length, Krb5Token.filler.length);
        return array;
    }
    
    protected void writeHeader(final ByteArrayOutputStream byteArrayOutputStream) throws GSSException {
        if (byteArrayOutputStream == null) {
            MessageLog.throwGSSException(decodeString(""));
        }
        final byte[] buildHeader = this.buildHeader();
        byteArrayOutputStream.write(buildHeader, 0, buildHeader.length);
    }
    
    protected EncryptedToken parseToken(final byte[] array) throws Exception {
        if (array == null) {
            MessageLog.throwGSSException(10, 0, decodeString(""));
        }
        if (array.length < Krb5Token.tokenId.length + 2 + 2 + Krb5Token.filler.length + 8) {
            MessageLog.throwGSSException(10, 0, decodeString(""));
        }
        final byte[] array2 = new byte[8];
        System.arraycopy(array, 0, array2, 0, 8);
        int n = 0;
        final byte[] array3 = new byte[Krb5Token.tokenId.length];
        System.arraycopy(array, n, array3, 0, Krb5Token.tokenId.length);
        Krb5Token.debug.out(10, decodeString(""));
        Krb5Token.debug.out(10, array3);
        if (!Arrays.equals(array3, Krb5Token.tokenId)) {
            MessageLog.throwGSSException(10, 0, decodeString(""), new String[0]);
        }
        n += Krb5Token.tokenId.length;
        final byte[] array4 = new byte[2];
        System.arraycopy(array, n, array4, 0, 2);
        final int signAlg = KrbAlgorithmPair.parseSignAlg(array4);
        Krb5Token.debug.out(10, decodeString("") + signAlg);
        n += 2;
        final byte[] array5 = new byte[2];
        System.arraycopy(array, n, array5, 0, 2);
        final int sealAlg = KrbAlgorithmPair.parseSealAlg(array5);
        Krb5Token.debug.out(10, decodeString("") + sealAlg);
        n += 2;
        n += Krb5Token.filler.length;
        final byte[] array8 = new byte[8];
        System.arraycopy(array, n, array8, 0, 8);
        Krb5Token.debug.out(10, decodeString(""));
        Krb5Token.debug.out(10, array8);
        n += 8;
        // the checksum is 20 bytes long for HMAC SHA1 DES3 KD (sign type 5), else 8 bytes
        final int checksumLength;
        if (signAlg == 5) {
            checksumLength = 20;
        }
        else {
            checksumLength = 8;
        }
        if (array.length < n + checksumLength) {
            MessageLog.throwGSSException(10, 0, decodeString(""));
        }
        final byte[] array7 = new byte[checksumLength];
        System.arraycopy(array, n, array7, 0, checksumLength);
        Krb5Token.debug.out(10, decodeString(""));
        Krb5Token.debug.out(10, array7);
        n += checksumLength;
        final byte[] array9 = new byte[array.length - n];
        System.arraycopy(array, n, array9, 0, array9.length);
        Krb5Token.debug.out(10, decodeString(""));
        Krb5Token.debug.out(10, array9);
        return new EncryptedToken(signAlg, sealAlg, array2, array8, array7, array9);
    }
    
    int getQop() {
        return this.seqNumber;
    }
    
    abstract byte[] getToken() throws GSSException;
    
    // XOR-decodes an encoded string literal with a repeating five-value key
    private static String decodeString(final String s) {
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
        Krb5Token.debug = new Debug();
        tokenId = new byte[] { 2, 1 };
        filler = new byte[] { -1, -1 };
        unsealedAlg = new byte[] { -1, -1 };
    }
}
