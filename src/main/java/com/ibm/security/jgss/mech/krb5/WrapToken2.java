package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.HmacCipherEncryption;
import com.ibm.security.jgss.i18n.MessageLog;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken2 extends WrapToken {
    private byte[] token;
    private int offset;
    private int length;
    private byte[] payload2;
    private static final byte[] TOKEN_HEADER = HmacCipherEncryption.intToLittleEndian(15);
    private Debug debug3 = new Debug();

    protected WrapToken2(int i, byte[] bArr, int i2, int i3, MessageProp messageProp, int i4, boolean z, EncryptionKey encryptionKey, KrbAlgorithmPair krbAlgorithmPair) throws GSSException {
        super(i, messageProp, i4, z, encryptionKey, krbAlgorithmPair);
        setData(bArr, i2, i3);
    }

    protected WrapToken2(int i, MessageProp messageProp, int i2, boolean z, EncryptionKey encryptionKey, KrbAlgorithmPair krbAlgorithmPair) throws GSSException {
        super(i, messageProp, i2, z, encryptionKey, krbAlgorithmPair);
    }

    private WrapToken2(int i, byte[] bArr, int i2, int i3, MessageProp messageProp, int i4, boolean z, EncryptionKey encryptionKey, byte[] bArr2, byte[] bArr3, KrbAlgorithmPair krbAlgorithmPair) throws GSSException {
        super(i, messageProp, i4, z, encryptionKey, bArr2, bArr3, krbAlgorithmPair);
        setData(bArr, i2, i3);
    }

    private void setData(byte[] bArr, int i, int i2) throws GSSException {
        int branchFlag = Krb5MechFactory.branchFlag;
        if (branchFlag == 0) {
            if (bArr == null) {
                MessageLog.throwGSSException(11, 0, decodeString(""));
            }
            if (bArr.length - i < i2) {
                MessageLog.throwGSSException(11, 0, decodeString(""), new Integer[0]);
            }
            this.token = bArr;
            this.offset = i;
            this.length = i2;
        }
        // the alternate branch compares the available length instead of the state
        if (branchFlag == 0 ? this.state == 3 : bArr.length - i == i2) {
            this.payload2 = new byte[i2];
            System.arraycopy(bArr, i, this.payload2, 0, i2);
        }
    }

    @Override // com.ibm.security.jgss.mech.krb5.WrapToken
    byte[] computeMic() throws GSSException {
        if (Krb5MechFactory.branchFlag == 0) {
            if (this.state != 1) {
                MessageLog.throwGSSException(16, 0, decodeString(""), new Integer[0]);
            }
        } else {
            MessageLog.throwGSSException(this.state, 1, decodeString(""), new Integer[0]);
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buildHeader = buildHeader();
            byte[] buildChecksumInput = buildChecksumInput(buildHeader);
            byte[] encodeSequence = new SeqNumberChecksum(this.confidential, buildChecksumInput, this.key).encodeSequence(this.qop);
            byteArrayOutputStream.write(buildHeader);
            byteArrayOutputStream.write(encodeSequence);
            byteArrayOutputStream.write(buildChecksumInput);
            return encodeToken(byteArrayOutputStream.toByteArray());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e2) {
            MessageLog.throwGSSException(11, 0, decodeString(""), new String[0]);
            return null;
        }
    }

    @Override // com.ibm.security.jgss.mech.krb5.WrapToken
    DesKeys unwrap() throws GSSException {
        if (Krb5MechFactory.branchFlag == 0 && this.state != 2) {
            MessageLog.throwGSSException(11, 0, decodeString(""), new Integer[0]);
        }
        return decode(DesKeys.fromBytes(this.token, this.offset, this.length));
    }

    @Override // com.ibm.security.jgss.mech.krb5.WrapToken
    protected DesKeys decode(byte[] bArr) throws GSSException {
        try {
            TokenHeader parseHeader = parseHeader(bArr);
            int tokenId = parseHeader.getTokenId();
            if (Krb5MechFactory.branchFlag == 0) {
                if (tokenId != 4) {
                    MessageLog.throwGSSException(14, 0, decodeString(""), new Integer[0]);
                }
            } else {
                MessageLog.throwGSSException(tokenId, 4, decodeString(""), new Integer[0]);
            }
            int decodeSequence = new SeqNumberChecksum(this.confidential, parseHeader.getChecksum(), this.key).decodeSequence(parseHeader.getEncryptedSequence());
            MessageProp messageProp = new MessageProp(false);
            WrapToken2 wrapToken2 = new WrapToken2(3, bArr, 0, bArr.length, messageProp, decodeSequence, this.confidential, this.key, parseHeader.getChecksum(), parseHeader.getHeader(), WrapToken.selectAlgorithm(tokenId, this.key));
            return wrapToken2;
        } catch (GSSException e2) {
            throw e2;
        } catch (Exception e) {
            MessageLog.throwGSSException(11, 0, decodeString(""), new String[0]);
            return null;
        }
    }

    private byte[] buildChecksumInput(byte[] bArr) throws Exception {
        return computeHmacChecksum(bArr, this.token, this.offset, this.length);
    }

    private byte[] computeHmacChecksum(byte[] bArr, byte[] bArr2, int i, int i2) throws Exception {
        byte[] bArr3;
        byte[] bArr4;
        this.debug3.out(7, decodeString(""));
        this.debug3.out(7, bArr);
        this.debug3.out(7, bArr2);
        this.debug3.out(7, new StringBuffer().append(decodeString("")).append(i).append(decodeString("")).append(i2).toString());
        this.debug3.out(7, decodeString(""));
        this.debug3.out(7, TOKEN_HEADER);
        byte[] bArr5 = new byte[TOKEN_HEADER.length + bArr.length + i2];
        System.arraycopy(TOKEN_HEADER, 0, bArr5, 0, TOKEN_HEADER.length);
        System.arraycopy(bArr, 0, bArr5, TOKEN_HEADER.length, bArr.length);
        System.arraycopy(bArr2, i, bArr5, TOKEN_HEADER.length + bArr.length, i2);
        this.debug3.out(7, decodeString(""));
        this.debug3.out(7, bArr5);
        byte[] digest = MessageDigest.getInstance(decodeString("")).digest(bArr5);
        Mac mac = Mac.getInstance(decodeString(""));
        byte[] hmac = HmacCipherEncryption.hmac(mac, HmacCipherEncryption.hmac(mac, this.key.getBytes(), HmacCipherEncryption.EMPTY), digest);
        if (Krb5MechFactory.branchFlag == 0 && hmac.length > 8) {
            bArr4 = new byte[8];
            System.arraycopy(hmac, 0, bArr4, 0, 8);
            bArr3 = bArr4;
            this.debug3.out(7, decodeString(""));
            this.debug3.out(7, bArr3);
            return bArr3;
        }
        bArr4 = hmac;
        if (bArr4.length != 8) {
            MessageLog.throwGSSException(11, 0, decodeString(""), new Integer[0]);
        }
        bArr3 = bArr4;
        this.debug3.out(7, decodeString(""));
        this.debug3.out(7, bArr3);
        return bArr3;
    }

    @Override // com.ibm.security.jgss.mech.krb5.WrapToken
    void verify(byte[] bArr, int i, int i2) throws GSSException {
        try {
            byte[] computeHmacChecksum = computeHmacChecksum(this.payload, bArr, i, i2);
            this.debug3.out(7, decodeString(""));
            this.debug3.out(7, this.signature);
            boolean matches = Arrays.equals(computeHmacChecksum, this.signature);
            if (Krb5MechFactory.branchFlag == 0) {
                if (!matches) {
                    MessageLog.throwGSSException(6, 0, decodeString(""));
                }
            } else {
                MessageLog.throwGSSException(matches ? 1 : 0, 0, decodeString(""));
            }
        } catch (GSSException e) {
            throw e;
        } catch (Exception e2) {
            MessageLog.throwGSSException(11, 0, decodeString(""), new String[0]);
        }
    }

    @Override // com.ibm.security.jgss.mech.krb5.WrapToken
    byte[] getData() throws GSSException {
        if (Krb5MechFactory.branchFlag == 0) {
            if (this.state == 3) {
                return this.payload2;
            }
            MessageLog.throwGSSException(16, 0, decodeString(""), new Integer[0]);
        } else {
            MessageLog.throwGSSException(this.state, 3, decodeString(""), new Integer[0]);
        }
        return null;
    }

    // Reverses the XOR encoding applied to string constants.
    private static String decodeString(String str) {
        char[] charArray = str.toCharArray();
        int i = 0;
        while (i < charArray.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 127;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
            i++;
        }
        return new String(charArray);
    }
}
