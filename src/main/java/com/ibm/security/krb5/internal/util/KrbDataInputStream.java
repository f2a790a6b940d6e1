package com.ibm.security.krb5.internal.util;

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

public class KrbDataInputStream extends FilterInputStream {

    public KrbDataInputStream(InputStream a0) {
        super(a0);
    }

    public int fileVersion;

    public String readString() {
        throw new UnsupportedOperationException();
    }

    public byte[] readByteArray() {
        throw new UnsupportedOperationException();
    }

    public int readInt16() {
        throw new UnsupportedOperationException();
    }

    public int readInt32() {
        throw new UnsupportedOperationException();
    }

    public int readIntOfSize(int a0) {
        throw new UnsupportedOperationException();
    }

    public int readTag() {
        throw new UnsupportedOperationException();
    }

    public int readVersion() {
        throw new UnsupportedOperationException();
    }
}
