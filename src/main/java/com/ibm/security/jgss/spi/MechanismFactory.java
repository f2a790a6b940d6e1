/*
 * Declares the single entry point through which the GSS framework obtains a mechanism's objects.
 * getMechanismOid identifies the mechanism, the getNameElement forms build GSSNameSpi names from
 * strings or bytes, and getCredentialElement builds a GSSCredentialSpi. The two
 * getMechanismContext forms build initiator or acceptor contexts from GSSNameSpi and
 * GSSCredentialSpi values, the same types the name and credential methods return.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The factory that a provider names for a mechanism: the GSS framework
 * creates it reflectively and asks it for the mechanism's names,
 * credentials and contexts.
 */
public interface MechanismFactory {

    public Oid getMechanismOid();

    /** A mechanism name from its string form and name type (null: the mechanism's default type). */
    public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException;

    /** A mechanism name from its byte form and name type (e.g. an exported name). */
    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    /** A credential for the name (null: the default principal) with the lifetimes and usage of GSSCredential. */
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime,
            int usage) throws GSSException;

    /** An initiator context towards peer (myCred null: the default initiator credential). */
    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime)
            throws GSSException;

    /** An acceptor context (myCred null: the default acceptor credential). */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) throws GSSException;
}
