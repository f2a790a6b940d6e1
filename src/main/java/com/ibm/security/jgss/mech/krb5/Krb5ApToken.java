/*
 * Builds and reads Kerberos GSS context tokens: a two-byte token ID (01 00 AP-REQ, 02 00 AP-REP,
 * 03 00 KRB-ERROR) followed by the message's DER encoding. Constructors either hold the inputs for
 * a new AP-REQ, wrap an already decoded message, or copy raw token bytes. encode turns the first
 * two kinds into wire bytes, and parse turns the third into a new instance wrapping the decoded
 * message. tokenType records which message is held, while contextType is the caller's declared
 * type and gates which operations are accepted. buildChecksumData writes the AP-REQ authenticator
 * checksum payload, and decodeFrom reads one back.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

import com.ibm.security.jgss.i18n.MessageLog;

/*
 * Parses/generates the wire formats for KRB5_AP_REQ and KRB5_AP_REP tokens and
 * KRB_ERROR messages.
 */
class Krb5ApToken extends DesKeys {
    // checksum type of the authenticator checksum
    public static final int GSS_CHECKSUM_TYPE = 0x8003;

    /**
     * Smallest checksum payload decodeFrom accepts: 4-byte length field + 16-byte bindings digest
     * + 4-byte context flags = 24, the size when no forwarded credentials follow.
     */
    public static final int MIN_TOKEN_LENGTH = 24;

    /**
     * Size of the channel-binding digest; written as the first checksum field and required to
     * match exactly when decoding.
     */
    public static final int BINDINGS_LENGTH = 16;

    static final byte RESERVED_ID = 0x00;

    /**
     * Token ID prefixes are compared byte-for-byte with Arrays.equals in parse, so both the type
     * byte and the reserved zero byte must match.
     */
    public static final byte[] AP_REQ_ID = { 0x01, RESERVED_ID };

    public static final byte[] AP_REP_ID = { 0x02, RESERVED_ID };

    public static final byte[] KRB_ERROR_ID = { 0x03, RESERVED_ID };

    public static final int TOKEN_ID_LENGTH = 2;

    /**
     * These codes serve both tokenType (which message this instance holds) and contextType (the
     * type passed to a constructor).
     */
    static final int TYPE_NONE = 0;

    static final int TYPE_AP_REQ = 1;

    static final int TYPE_AP_REP = 2;

    static final int TYPE_KRB_ERROR = 3;

    private APRep apRep = null;

    private APReq apReq = null;

    private KRBError krbError = null;

    // contains the original bytes of the input token
    private byte[] inputToken = null;

    /**
     * Position and length of the token within inputToken; the byte constructor copies exactly this
     * range into tokenData.
     */
    private int inputOffset = 0;

    private int inputLength = 0;

    /**
     * Stays TYPE_NONE only for instances from the byte constructor; every other constructor
     * overwrites it.
     */
    private int tokenType = TYPE_NONE;

    @SuppressWarnings("unused")
    private byte[] extraData = null;

    private APOptions apOptions = null;

    private int sequenceSeed = 0;

    private Krb5ChannelBinding channelBinding = null;

    /**
     * Filled only by decodeFrom with the 16 bytes read from the checksum payload.
     */
    private byte[] bindingsDigest = null;

    /**
     * Either supplied for a new AP-REQ, where buildChecksumData writes it, or read back by
     * decodeFrom.
     */
    private int contextFlags = 0;

    private KRBCred krbCred = null;

    /**
     * Set when encode builds a new AP-REQ authenticator; otherwise null, which getAuthenticator
     * returns as is.
     */
    private Authenticator authenticator = null;

    private Credentials credentials = null;

    /**
     * Private copy of the token bytes that parse reads, so later changes to the caller's array do
     * not affect parsing.
     */
    private byte[] tokenData = null;

    private EncryptionKey subkey = null;

    /**
     * Left at its default 0 if the type check in a constructor does not pass.
     */
    private int contextType;

    // For use with AP_REQ
    Krb5ApToken(int type, APOptions opts, Credentials creds, int seqSeed, Krb5ChannelBinding chBinding, int flags, KRBCred fwdCred,
            EncryptionKey authSubkey) throws GSSException {
        // Each constructor accepts only the three known type codes as contextType and otherwise
        // passes a FAILURE to MessageLog.throwGSSException.
        super();
        if (type == TYPE_AP_REQ || type == TYPE_AP_REP || type == TYPE_KRB_ERROR) {
            contextType = type;
        } else {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[] {});
        }
        // tokenType is fixed to AP_REQ whatever type was passed, because these inputs only ever
        // build an AP-REQ in encode.
        tokenType = TYPE_AP_REQ;
        apOptions = opts;
        credentials = creds;
        sequenceSeed = seqSeed;
        channelBinding = chBinding;
        contextFlags = flags;
        krbCred = fwdCred;
        subkey = authSubkey;
    }

    /**
     * Wraps a decoded AP-REQ; encode re-encodes it directly instead of building a new
     * authenticator.
     */
    Krb5ApToken(int type, APReq apRequest) throws GSSException {
        super();
        if (type == TYPE_AP_REQ || type == TYPE_AP_REP || type == TYPE_KRB_ERROR) {
            contextType = type;
            apReq = apRequest;
        } else {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[] {});
            apReq = apRequest;
        }
        tokenType = TYPE_AP_REQ;
    }

    Krb5ApToken(int type, APRep apResponse) throws GSSException {
        super();
        if (type == TYPE_AP_REQ || type == TYPE_AP_REP || type == TYPE_KRB_ERROR) {
            contextType = type;
            apRep = apResponse;
        } else {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[] {});
            apRep = apResponse;
        }
        tokenType = TYPE_AP_REP;
    }

    Krb5ApToken(int type, KRBError krbErrToken) throws GSSException {
        super();
        if (type == TYPE_AP_REQ || type == TYPE_AP_REP || type == TYPE_KRB_ERROR) {
            contextType = type;
            krbError = krbErrToken;
        } else {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[] {});
            krbError = krbErrToken;
        }
        tokenType = TYPE_KRB_ERROR;
    }

    /*
     * Keeps a copy of the token bytes for later parsing.
     */
    Krb5ApToken(int type, byte[] token, int offset, int len) throws GSSException {
        super();
        if (type == TYPE_AP_REQ || type == TYPE_AP_REP || type == TYPE_KRB_ERROR) {
            contextType = type;
        } else {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[] {});
        }
        inputToken = token;
        inputOffset = offset;
        inputLength = len;
        // System.arraycopy throws IndexOutOfBoundsException if offset or len is negative or offset
        // + len exceeds token.length; len 0 gives an empty tokenData.
        tokenData = new byte[len];
        System.arraycopy(inputToken, inputOffset, tokenData, 0, inputLength);
    }

    /**
     * This operation produces the wire-encoding token representation for either
     * a generated AP_REQ, AP_REP, or KRB_ERROR.
     * 
     * @throws GSSException
     */
    byte[] encode() throws GSSException {
        // Only an instance declared with context type AP_REQ is allowed to encode, whichever
        // message tokenType says it holds.
        if (contextType == TYPE_AP_REQ) {
            // no op
        } else {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[] {});
        }
        try {
            byte[] encodedMessage = null, tokenID = null;
            if (tokenType == TYPE_AP_REQ) {
                tokenID = AP_REQ_ID;
                // A wrapped APReq wins; the authenticator path below runs only when this instance
                // was built from credentials, and its result is stored in apReq.
                if (apReq != null) {
                    encodedMessage = apReq.asn1Encode();
                } else {
                    byte[] checksumData = buildChecksumData();
                    EncryptedData encryptedAuthenticator;

                    // Build the Authenticator for AP-Request
                    KerberosTime cTime = new KerberosTime(true);
                    int cMicroSec = cTime.getMicroSeconds();
                    // The authenticator carries the client principal and realm, a checksum of type
                    // 0x8003 over the payload from buildChecksumData, the time and its
                    // microseconds, the optional subkey and the sequence seed boxed as an Integer.
                    authenticator = new Authenticator(credentials.getClient().getRealm(), credentials.getClient(),
                            new Checksum(checksumData, GSS_CHECKSUM_TYPE), cMicroSec, cTime, subkey, new Integer(sequenceSeed), null);

                    /*  We now encrypt the authenticator and associate *
                     *  the key information.                           */
                    encryptedAuthenticator = null;
                    EncryptionKey sessionKey = credentials.getSessionKey();

                    // key usage 11: authenticator encryption within AP-REQ
                    if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                        encryptedAuthenticator = new EncryptedData(sessionKey, authenticator.asn1Encode(), 11);
                    } else {
                        encryptedAuthenticator = new EncryptedData(sessionKey, authenticator.asn1Encode(), 11);
                    }

                    // The AP-REQ pairs the ticket from the credentials with the authenticator
                    // encrypted under the ticket's session key.
                    apReq = new APReq(apOptions, credentials.getTicket(), encryptedAuthenticator);

                    encodedMessage = apReq.asn1Encode();
                }
            } else {
                // An AP-REP or KRB-ERROR instance is encodable only if it wraps a non-null
                // message; otherwise the FAILURE branch is taken.
                if (tokenType == TYPE_AP_REP && apRep != null) {
                    tokenID = AP_REP_ID;
                    encodedMessage = apRep.asn1Encode();
                }
                else if (tokenType == TYPE_KRB_ERROR && krbError != null) {
                    tokenID = KRB_ERROR_ID;
                    encodedMessage = krbError.asn1Encode();
                } else {
                    MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[] {});
                }
            }

            // Output is ID then DER, e.g. an AP-REQ yields 01 00 followed by apReq.asn1Encode().
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            byteArrayOut.write(tokenID, 0, tokenID.length);
            byteArrayOut.write(encodedMessage, 0, encodedMessage.length);

            return byteArrayOut.toByteArray();
        } catch (GSSException gss) {
            // GSSExceptions are rethrown unchanged so the generic Exception handler below does not
            // replace them with a plain FAILURE.
            throw gss;
        } catch (KrbException kEx) {
            // Kerberos library failures keep their return code as the GSS minor status.
            MessageLog.throwGSSException(GSSException.FAILURE, kEx.returnCode(), decodeString(""), new String[] {});
        } catch (Exception e) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[] {});
        }
        return null;
    }

    // parses the wire-encoded form of the token
    DesKeys parse() throws GSSException {

        // Only an instance declared with context type AP_REP may parse, even though the bytes may
        // hold any of the three messages.
        if (contextType != TYPE_AP_REP) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[] {});
        }
        try {
            int offset = TOKEN_ID_LENGTH;
            byte[] tokenIDRaw = new byte[offset];
            System.arraycopy(tokenData, 0, tokenIDRaw, 0, offset);

            // A token shorter than the 2-byte ID makes this array size negative, which ends up in
            // the generic Exception handler as FAILURE.
            byte[] derData = new byte[tokenData.length - offset];
            System.arraycopy(tokenData, offset, derData, 0, derData.length);

            if (Arrays.equals(tokenIDRaw, AP_REQ_ID)) {
                // Each result is built with context type TYPE_KRB_ERROR; with tokenType AP_REQ,
                // that is the pairing getContextFlags, getKrbCred and getBindingsDigest accept.
                return new Krb5ApToken(TYPE_KRB_ERROR, new APReq(derData));
            }
            if (Arrays.equals(tokenIDRaw, AP_REP_ID)) {
                return new Krb5ApToken(TYPE_KRB_ERROR, new APRep(derData));
            }
            if (Arrays.equals(tokenIDRaw, KRB_ERROR_ID)) {
                return new Krb5ApToken(TYPE_KRB_ERROR, new KRBError(derData));
            } else {
                // An unknown ID pair is reported as DEFECTIVE_TOKEN rather than FAILURE.
                MessageLog.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodeString(""), new String[] {});
                return null;
            }
        } catch (GSSException gss) {
            throw gss;
        } catch (KrbException kEx) {
            MessageLog.throwGSSException(GSSException.FAILURE, kEx.returnCode(), decodeString(""), new String[] {});
        } catch (Exception e) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[] {});
        }
        return null;
    }

    int getTokenType() {
        return tokenType;
    }

    /**
     * Each accessor returns its message only when tokenType matches and otherwise reports
     * UNAVAILABLE; the held message may still be null, e.g. apReq before encode builds it.
     */
    APRep getApRep() throws GSSException {
        if (tokenType == TYPE_AP_REP) {
            return apRep;
        } else {
            MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[] {});
        }
        return null;
    }

    APReq getApReq() throws GSSException {
        if (tokenType == TYPE_AP_REQ) {
            return apReq;
        } else {
            MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[] {});
        }
        return null;
    }

    KRBError getKrbError() throws GSSException {
        if (tokenType == TYPE_KRB_ERROR) {
            return krbError;
        } else {
            MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[] {});
        }
        return null;
    }

    // not available for this token
    byte[] getInitialData() throws GSSException {
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new String[] {});
        return null;
    }

    /**
     * Payload layout: 4-byte value 16, 16-byte bindings digest, 4-byte context flags, then, only
     * with forwarded credentials, a 2-byte option value 1, a 2-byte length and the KRB-CRED DER
     * bytes.
     */
    private byte[] buildChecksumData() throws GSSException {
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

            byte[] value = DesKeys.intToBytes(BINDINGS_LENGTH);
            bytesOut.write(value, 0, value.length); // 4 bytes

            // channel binding data, all zeros if no channel binding is present
            if (channelBinding == null) {
                value = Krb5ChannelBinding.newZeroedBlock();
            } else {
                // The binding is encoded before its hash is taken, so computeHash works on the
                // freshly encoded form.
                channelBinding.encode();
                value = channelBinding.computeHash();
            } // 16 bytes
            bytesOut.write(value, 0, value.length);

            value = DesKeys.intToBytes(contextFlags);
            bytesOut.write(value, 0, value.length);

            // optional forwarded credentials: option, 2-byte length, KRB-CRED
            if (krbCred != null) {
                value = DesKeys.intToBytesOfLength(1, 2);
                bytesOut.write(value, 0, value.length);

                value = krbCred.asn1Encode();
                // The length is written in 2 bytes, so the KRB-CRED encoding must fit that field
                // for decodeFrom's length check to match.
                bytesOut.write(DesKeys.intToBytesOfLength(value.length, 2), 0, 2);
                bytesOut.write(value, 0, value.length);
            }

            return bytesOut.toByteArray();
        } catch (GSSException gss) {
            throw gss;
        } catch (KrbException kEx) {
            MessageLog.throwGSSException(GSSException.FAILURE, kEx.returnCode(), decodeString(""), new String[] {});
        } catch (Exception e) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[] {});
        }
        return null;
    }

    void decodeFrom(byte[] bytes) throws GSSException {
        // Fewer than 24 bytes cannot hold the three fixed fields, so such input is rejected before
        // any offsets are used.
        if (bytes.length < MIN_TOKEN_LENGTH) {
            MessageLog.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodeString(""), new Integer[] {});
        }
        try {
            int offset = 0;
            byte[] value = null;

            /* beginning of 1st field */
            int bindingsLength = DesKeys.bytesToInt(bytes);
            // Any length other than 16 is rejected, and the message includes both the value read
            // and the expected one.
            if (bindingsLength != BINDINGS_LENGTH) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        decodeString("") + bindingsLength + decodeString("") + BINDINGS_LENGTH);
            }
            offset += 4;
            bindingsDigest = new byte[bindingsLength];
            System.arraycopy(bytes, offset, bindingsDigest, 0, bindingsLength);

            /* beginning of 2nd field */
            offset += bindingsLength;
            value = new byte[4];
            System.arraycopy(bytes, offset, value, 0, value.length);
            // Flags come from bytes 20..23, right after the 16-byte digest at 4..19.
            this.contextFlags = DesKeys.bytesToInt(value);

            offset += 4;
            // no forwarded credentials follow
            if (bytes.length == MIN_TOKEN_LENGTH) {
                return;
            }
            // Anything past 24 bytes must at least hold the 2-byte option and 2-byte length
            // fields.
            if (bytes.length < (MIN_TOKEN_LENGTH + 4)) {
                MessageLog.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodeString(""), new Integer[] {});
            }
            // skip 2 bytes, then read the 2-byte length of the credentials
            offset += 2;
            value = new byte[2];
            System.arraycopy(bytes, offset, value, 0, value.length);
            int credLength = DesKeys.bytesToIntOfLength(value, 2);
            offset += 2;

            // The stated length must cover exactly the rest of the input, e.g. 128 bytes total
            // gives 128 - 24 - 4 = 100 bytes of KRB-CRED starting at offset 28.
            if (credLength != (bytes.length - MIN_TOKEN_LENGTH - 4)) {
                MessageLog.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodeString(""), new Integer[] {});
            }
            value = new byte[credLength];
            System.arraycopy(bytes, offset, value, 0, (value.length));
            this.krbCred = new KRBCred(value);
        } catch (GSSException gss) {
            throw gss;
        } catch (KrbException kEx) {
            MessageLog.throwGSSException(GSSException.FAILURE, kEx.returnCode(), decodeString(""), new String[] {});
        } catch (Exception e) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[] {});
        }
    }

    Authenticator getAuthenticator() throws GSSException {
        // Unlike the other getters, this one returns the field even after reporting UNAVAILABLE,
        // if the report does not throw.
        if (tokenType != TYPE_AP_REQ) {
            MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[] {});
        }
        return authenticator;
    }

    int getContextFlags() throws GSSException {
        // Readable only when tokenType is AP_REQ and contextType is KRB_ERROR, which is the
        // pairing parse produces for an AP-REQ token.
        if (tokenType == TYPE_AP_REQ && contextType == TYPE_KRB_ERROR) {
            return contextFlags;
        }
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[] {});
        return contextFlags;
    }

    KRBCred getKrbCred() throws GSSException {
        if (tokenType == TYPE_AP_REQ && contextType == TYPE_KRB_ERROR) {
            return krbCred;
        }
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[] {});
        return krbCred;
    }

    byte[] getBindingsDigest() throws GSSException {
        if (tokenType == TYPE_AP_REQ && contextType == TYPE_KRB_ERROR) {
            return bindingsDigest;
        }
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), new Integer[] {});
        return bindingsDigest;
    }

    /**
     * Transforms each character by XOR with a key chosen by its position modulo 5, cycling through
     * five fixed values, and returns the resulting string; the bVal flag is set on every pass, so
     * the loop ends only once ctr reaches the string length.
     */
    private static String decodeString(String string) {
        char arr1[] = string.toCharArray();
        int boundary = arr1.length;
        boolean bVal = true;

        int i = 0;
        int ctr = 0;
        for (;;) {
            if (bVal) {
                if (ctr < boundary) {
                } else {
                    return new String(arr1);
                }
            }
            i = ctr;
            bVal = true;

            int derivedVal;
            // The default branch serves position remainder 4, the only remainder not listed as a
            // case.
            switch (ctr % 5) {
                default:
                    derivedVal = 110;
                    break;
                case 0:
                    derivedVal = 28;
                    break;
                case 1:
                    derivedVal = 47;
                    break;
                case 2:
                    derivedVal = 75;
                    break;
                case 3:
                    derivedVal = 12;
                    break;
            }

            arr1[i] = (char) (arr1[i] ^ derivedVal);
            ctr++;
        }
    }
}
