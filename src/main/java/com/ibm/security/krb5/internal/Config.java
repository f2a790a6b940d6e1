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

public class Config {

    public String getDefault(String a0, String a1) {
        throw new UnsupportedOperationException();
    }

    public String getDefaultRealm() {
        throw new UnsupportedOperationException();
    }

    public String getMasterKDC(String a0) {
        throw new UnsupportedOperationException();
    }

    public int getDefaultIntValue(String a0, String a1) {
        throw new UnsupportedOperationException();
    }

    public int getType(String a0) {
        throw new UnsupportedOperationException();
    }

    public static Config getInstance() throws KrbException {
        throw new UnsupportedOperationException();
    }

    public void resetDefaultRealm(String a0) {
        throw new UnsupportedOperationException();
    }
}
