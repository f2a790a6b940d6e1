/*
 * Holds an encrypted Kerberos value, dispatches encryption and decryption by etype to the cipher
 * classes, and converts to and from DER through the Ticket helpers. The encrypting constructors
 * compute the cipher text at once. decrypt(key, usage) returns the plain text for most etypes, but
 * for DES it returns the whole decrypted buffer, which callers pass to reset to cut the message
 * out. getBytes and decrypt both work on copies of the cipher text.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.CbcCipherEncryption;
import com.ibm.security.krb5.internal.crypto.Des3CbcSha1Cipher;
import com.ibm.security.krb5.internal.crypto.HmacCipherEncryption;
import com.ibm.security.krb5.internal.crypto.HmacChecksum;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/**
 * Kerberos encrypted data (RFC 4120 5.2.9): encryption type, optional key
 * version and cipher text. Encryption and decryption go through the encryption
 * type's class: DES (1, 3) CbcCipherEncryption, 16 Des3CbcSha1Cipher,
 * 23 HmacCipherEncryption, 24 HmacChecksum. Etype 0 is the unencrypted form
 * of a KRB-CRED part (RFC 6448).
 */
public class EncryptedData {

    private final int eType;

    private final Integer kvno;

    private final byte[] cipher;

    /**
     * The unencrypted (etype 0) form of a KRB-CRED part (RFC 6448).
     */
    public EncryptedData(EncryptionKey key, byte[] plain) {
        // Keeps a copy of plain as the content, with etype 0 and no key version.
        this(0, null, plain.clone());
    }

    /**
     * Encrypts the data with the key for the key usage; the initial vector
     * (null = zero) is used by des3-cbc-sha1-kd only.
     */
    public EncryptedData(EncryptionKey key, byte[] plain, byte[] iv, int usage) throws KrbException {
        // The key version is taken from the key, so toASN1 writes a kvno only when the key carried
        // one.
        this(key.getEType(), key.getKeyVersionNumber(), encrypt(key, plain, iv, usage));
    }

    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        this(key, plain, null, usage);
    }

    private EncryptedData(int eType, Integer kvno, byte[] cipher) {
        this.eType = eType;
        this.kvno = kvno;
        this.cipher = cipher;
    }

    private static byte[] encrypt(EncryptionKey key, byte[] plain, byte[] iv, int usage) throws KrbException {
        byte[] k = key.getBytes();
        switch (key.getEType()) {
        case 1:
        case 3:
            // confounder | checksum | data | zero padding to the 8-byte block (RFC 3961 6.2)
            return new CbcCipherEncryption().encryptWithUsage(Arrays.copyOf(plain, (plain.length + 7) & ~7), k, usage);
        case 16:
            return new Des3CbcSha1Cipher().encryptWithIvAndUsage(plain, k, iv, usage);
        case 23:
            return new HmacCipherEncryption().encryptWithUsage(plain, k, usage);
        case 24:
            return new HmacChecksum().encrypt(plain, k, usage);
        default:
            throw new KrbException(14); // KDC_ERR_ETYPE_NOSUPP
        }
    }

    /**
     * Decrypts a KRB-CRED part: an unencrypted one (etype 0, RFC 6448) as it
     * is, else with the KRB-CRED key usage 14.
     */
    public byte[] decrypt(EncryptionKey key) throws KrbException {
        return eType == 0 ? cipher.clone() : decrypt(key, 14);
    }

    /**
     * Decrypts and verifies with the key for the key usage. A DES result is the
     * whole decrypted buffer (confounder, checksum, data, padding: see reset);
     * the others are the data alone.
     */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        byte[] k = key.getBytes();
        // Decryption works on a copy, so the in-place decrypt calls below leave the held cipher
        // text untouched.
        byte[] data = cipher.clone();
        switch (eType) {
        case 1:
        case 3:
            new CbcCipherEncryption().decryptWithUsage(data, k, usage);
            return data;
        case 16:
            Des3CbcSha1Cipher des3 = new Des3CbcSha1Cipher();
            des3.decryptAndVerify(data, k, usage);
            // The des3 result is trimmed here to its DER value, so callers need not call reset for
            // etype 16.
            return reset(des3.getKeyBytes(data), true);
        case 23:
            HmacCipherEncryption rc4 = new HmacCipherEncryption();
            rc4.decryptWithUsage(data, k, usage);
            return rc4.getState(data);
        case 24:
            HmacChecksum rc4exp = new HmacChecksum();
            rc4exp.decrypt(data, k, usage);
            return rc4exp.getState(data);
        default:
            throw new KrbException(14); // KDC_ERR_ETYPE_NOSUPP
        }
    }

    /**
     * Strips what a decryption leaves around the message: the DES confounder
     * and checksum and, for DER-encoded data, the padding after the DER value.
     */
    public byte[] reset(byte[] data, boolean encoded) throws KrbException {
        // DES results lose their confounder and checksum here. For other etypes the data goes on
        // unchanged to the DER trimming.
        if (isDesEncType(eType))
            data = new CbcCipherEncryption().getKeyBytes(data);
        if (!encoded)
            return data;
        // the DER length of the first value: short form or up to 3 length octets
        int len = data.length < 2 ? -1 : data[1] & 0xff;
        int end = 2;
        if (len > 0x80 && len < 0x84 && data.length >= 2 + (len & 0x7f)) {
            int n = len & 0x7f;
            for (len = 0; n > 0; n--)
                len = (len << 8) | (data[end++] & 0xff);
        } else if (len >= 0x80) {
            len = -1;
        }
        // Input of fewer than two bytes, or a value claiming more bytes than are present, fails
        // with an Asn1Exception rather than reading past the end.
        if (len < 0 || end + len > data.length)
            throw new Asn1Exception(907);
        // Everything after the DER value, such as block padding, is cut off.
        return Arrays.copyOf(data, end + len);
    }

    public byte[] getBytes() {
        return cipher.clone();
    }

    public int getEType() {
        return eType;
    }

    public String encTypeToString() {
        return encTypeToString(eType);
    }

    public boolean isDesEncType() {
        return isDesEncType(eType);
    }

    /**
     * The RFC 3961 name of an encryption type.
     */
    public static String encTypeToString(int eType) {
        switch (eType) {
        case 0: return "null";
        case 1: return "des-cbc-crc";
        case 2: return "des-cbc-md4";
        case 3: return "des-cbc-md5";
        case 16: return "des3-cbc-sha1-kd";
        case 17: return "aes128-cts-hmac-sha1-96";
        case 18: return "aes256-cts-hmac-sha1-96";
        case 23: return "arcfour-hmac";
        case 24: return "arcfour-hmac-exp";
        default: return "etype " + eType;
        }
    }

    public static boolean isDesEncType(int eType) {
        return eType == 1 || eType == 2 || eType == 3;
    }

    public static boolean isRc4HMacEncType(int eType) {
        return eType == 23 || eType == 24;
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static EncryptedData parse(ASN1Encodable der) throws KrbException {
        try {
            ASN1Encodable[] f = Ticket.derFields(der, 3);
            int et = ASN1Integer.getInstance(Ticket.derReq(f, 0)).intValueExact();
            // Field 1 is optional and stays null when absent. intValue keeps the low 32 bits, so
            // an unsigned value written by toASN1 comes back as the same int.
            Integer kv = (f[1] != null) ? ASN1Integer.getInstance(f[1]).getValue().intValue() : null;
            byte[] c = ASN1OctetString.getInstance(Ticket.derReq(f, 2)).getOctets();
            return new EncryptedData(et, kv, c);
        } catch (RuntimeException e) {
            // Any runtime failure in the structure or the integers, including an etype beyond the
            // int range, becomes an Asn1Exception.
            throw new Asn1Exception(906);
        }
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public ASN1Primitive toASN1() {
        return Ticket.derSeq(new ASN1Integer(eType),
            (kvno == null) ? null : new ASN1Integer(kvno.longValue() & 0xffffffffL), new DEROctetString(cipher));
    }
}
