package com.ibm.security.jgss.i18n;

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

public class MessageBundle {

    public String getFormattedString(String a0, Object[] a1) {
        throw new UnsupportedOperationException();
    }

    public String getString(String a0) {
        throw new UnsupportedOperationException();
    }

    public static MessageBundle getBundle() {
        throw new UnsupportedOperationException();
    }

    public static MessageBundle getBundleInstance() {
        throw new UnsupportedOperationException();
    }

    public static MessageBundle getInstance() {
        throw new UnsupportedOperationException();
    }
}
