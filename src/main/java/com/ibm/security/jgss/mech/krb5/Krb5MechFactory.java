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

public class Krb5MechFactory {

    public static int branchFlag;

    public static Oid getKrb5MechOid() {
        throw new UnsupportedOperationException();
    }

    public static Oid getMechOid() {
        throw new UnsupportedOperationException();
    }

    public static Provider getKrb5Provider() {
        throw new UnsupportedOperationException();
    }

    public static Provider getProviderInstance() {
        throw new UnsupportedOperationException();
    }

    public static SecurityManager getSecurityManager() {
        throw new UnsupportedOperationException();
    }
}
