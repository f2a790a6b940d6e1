package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Kerberos v5 mechanism implementation class. This is a class for the Stream
 * Wrap token. It can generate WrapToken from an InputStream.
 *
 * @see WrapToken
 */

class StreamWrapToken extends ByteArrayWrapToken {

    /**
     * Token input stream.
     */
    private InputStream stream;

    /**
     * Constructor for token.
     * @param appState Application state
     * @param is Input stream containing token. Position should be at start of token
     * @param prop  MessageProp
     * @param seqNumber Sequence number
     * @param key  Key
     */
    protected StreamWrapToken(int appState, InputStream is,
        MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key,
        KrbAlgorithmPair algorithm) throws GSSException {

        super(appState, prop, seqNumber, initiator, key, algorithm);

        if (is == null) {

            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
            return;
        }

        this.stream = is;

    }

    DesKeys unwrap()  throws GSSException {

        if (state != 2) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[] {});

        }

        // read the input stream
        byte[] data = DesKeys.readTokenFromStream(stream);
        return processToken(data);
    }

    /**
     * Decodes an encoded string literal.
     */
    private static String decodeString(String argString) {
        char[] chars = argString.toCharArray();
        int length = chars.length;
        int pos = 0;
        boolean check = true;
        while (true) {
            if (check && pos >= length) {
                return new String(chars);
            }
            int key;
            switch (pos % 5) {
            case 0:
                key = '~';
                break;
            case 1:
                key = '.';
                break;
            case 2:
                key = '4';
                break;
            case 3:
                key = '\002';
                break;
            default:
                key = '\025';
                break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
            pos++;
            check = true;
        }
    }
}
