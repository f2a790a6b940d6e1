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

class EncryptedToken {

    public EncryptedToken(int a0, int a1, byte[] a2, byte[] a3, byte[] a4, byte[] a5) {
    }

    public byte[] getChecksum() {
        throw new UnsupportedOperationException();
    }

    public byte[] getEncryptedData() {
        throw new UnsupportedOperationException();
    }

    public byte[] getHeader() {
        throw new UnsupportedOperationException();
    }

    public byte[] getSequenceNumber() {
        throw new UnsupportedOperationException();
    }

    public int getEncType() {
        throw new UnsupportedOperationException();
    }

    public int getKeyUsage() {
        throw new UnsupportedOperationException();
    }
}
