package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.*;
import com.ibm.security.krb5.internal.*;
import com.ibm.security.krb5.internal.ccache.*;
import com.ibm.security.krb5.internal.crypto.*;
import com.ibm.security.jgss.spi.*;
import java.util.*;
import java.io.*;
import java.net.*;
import java.security.*;
import javax.crypto.*;
import org.ietf.jgss.*;

class ByteArrayMicToken extends Krb5Token {

    ByteArrayMicToken(int a0, MessageProp a1, int a2, boolean a3, EncryptionKey a4, KrbAlgorithmPair a5) throws GSSException {
        super(a0, a1, a2, a3, a4, a5);
    }

    public int tokenState;

    public DesKeys processToken(DesKeys a0) {
        throw new UnsupportedOperationException();
    }

    byte[] getToken() throws GSSException {
        throw new UnsupportedOperationException();
    }
}
