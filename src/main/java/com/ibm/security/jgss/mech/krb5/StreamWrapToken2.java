/*
 * Unwraps a token whose bytes come from an input stream rather than a byte array: the constructor
 * keeps the stream, and unwrap reads the whole token from it and passes the bytes to the inherited
 * decode, which returns a new state-3 token holding the data.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.jgss.i18n.MessageLog;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken2 extends WrapToken2 {
    private InputStream stream;

    /**
     * When Krb5MechFactory.branchFlag is zero, a null stream is reported as a FAILURE and a
     * non-null one is kept; with any other flag value the constructor reports a FAILURE.
     */
    protected StreamWrapToken2(int state, InputStream is, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, KrbAlgorithmPair algorithm) throws GSSException {
        super(state, prop, seqNumber, initiator, key, algorithm);
        if (Krb5MechFactory.branchFlag == 0) {
            if (is == null) {
                MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
                return;
            }
            this.stream = is;
        }
        if (Krb5MechFactory.branchFlag == 0) {
            return;
        }
        MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
    }

    @Override // com.ibm.security.jgss.mech.krb5.WrapToken2, com.ibm.security.jgss.mech.krb5.WrapToken
    DesKeys unwrap() throws GSSException {
        // Only a state-2 token may be unwrapped, and the stream is read only after this check.
        if (Krb5MechFactory.branchFlag == 0 && this.state != 2) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
        }
        return decode(DesKeys.readTokenFromStream(this.stream));
    }

    // Reverses the XOR encoding applied to string constants.
    private static String decodeString(String str) {
        // Each character is XORed with one of five constants picked by its index modulo 5, so
        // applying the method twice gives back its input.
        char[] charArray = str.toCharArray();
        int i = 0;
        while (i < charArray.length) {
            charArray[i] = (char) (charArray[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '0' : (char) 24 : (char) 6 : 's' : (char) 1));
            i++;
        }
        return new String(charArray);
    }
}
