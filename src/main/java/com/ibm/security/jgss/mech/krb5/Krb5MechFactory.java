/*
 * The framework creates this factory by class name, then asks it for names, credentials and
 * contexts. It builds each one directly with the matching Krb5 class and keeps no state of its
 * own. The static OID and provider are shared by the whole mechanism; for example, the token
 * framing in DesKeys reads the OID from here.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The start of the Kerberos v5 mechanism (RFC 1964): the factory that the
 * GSS framework loads through the provider, making the mechanism's names,
 * credentials and contexts.
 */
public final class Krb5MechFactory implements MechanismFactory {

    /** 0 selects the normal path. */
    public static int branchFlag = 0;

    /**
     * Built once when the class loads; a malformed string would make class initialisation fail
     * with an IllegalStateException.
     */
    private static final Oid krb5MechOid = createOid("1.2.840.113554.1.2.2");

    /**
     * Constructing the provider calls getKrb5MechOid, so krb5MechOid must be set first; declaring
     * it above this field ensures that.
     */
    private static final Provider provider = new Krb5MechProvider();

    public Krb5MechFactory() {
    }

    public static Oid getKrb5MechOid() {
        return krb5MechOid;
    }

    public static Provider getKrb5Provider() {
        return provider;
    }

    /** The installed security manager, null if none (permission checks are then skipped). */
    @SuppressWarnings("removal")
    public static SecurityManager getSecurityManager() {
        return System.getSecurityManager();
    }

    public Oid getMechanismOid() {
        return krb5MechOid;
    }

    public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException {
        return new Krb5Name(name, nameType);
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        return new Krb5Name(name, nameType);
    }

    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime,
            int usage) throws GSSException {
        // All four arguments go straight to Krb5Credential, and the factory keeps nothing from the
        // call.
        return new Krb5Credential(name, initLifetime, acceptLifetime, usage);
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime)
            throws GSSException {
        // The peer name and credential are cast to the Krb5 types, so names or credentials of
        // another mechanism raise ClassCastException.
        return new Krb5Context((Krb5Name) peer, (Krb5Credential) myCred, lifetime);
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) throws GSSException {
        // The accepting-side context is made from the credential alone, as Krb5MechExample does
        // for its acceptor.
        return new Krb5Context((Krb5Credential) myCred);
    }

    private static Oid createOid(String oid) {
        try {
            return new Oid(oid);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }
}
