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

class TokenHeader {

    public TokenHeader(int a0, byte[] a1, byte[] a2, byte[] a3) {
    }

    public byte[] getChecksum() {
        throw new UnsupportedOperationException();
    }

    public byte[] getEncryptedSequence() {
        throw new UnsupportedOperationException();
    }

    public byte[] getHeader() {
        throw new UnsupportedOperationException();
    }

    public byte[] getSeqNumber() {
        throw new UnsupportedOperationException();
    }

    public int getEncType() {
        throw new UnsupportedOperationException();
    }

    public int getTokenId() {
        throw new UnsupportedOperationException();
    }
}
