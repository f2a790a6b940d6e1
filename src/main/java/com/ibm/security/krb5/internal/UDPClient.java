package com.ibm.security.krb5.internal;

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

public class UDPClient {

    public UDPClient(String a0, int a1, int a2) {
    }

    public byte[] receive() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void send(byte[] a0) throws IOException {
        throw new UnsupportedOperationException();
    }
}
