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

class ArrayWrapToken extends WrapToken3 {

    ArrayWrapToken(int a0, byte[] a1, int a2, int a3, MessageProp a4, int a5, boolean a6, EncryptionKey a7, KrbAlgorithmPair a8) throws GSSException {
        super(a0, a1, a2, a3, a4, a5, a6, a7, a8);
    }
}
