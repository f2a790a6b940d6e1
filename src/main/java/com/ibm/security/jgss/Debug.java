package com.ibm.security.jgss;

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

public class Debug {

    public Debug() {
    }

    public Debug(String a0) {
    }

    public boolean on(int a0) {
        throw new UnsupportedOperationException();
    }

    public void out(int a0, String a1) {
        throw new UnsupportedOperationException();
    }

    public void out(int a0, byte[] a1) {
        throw new UnsupportedOperationException();
    }
}
