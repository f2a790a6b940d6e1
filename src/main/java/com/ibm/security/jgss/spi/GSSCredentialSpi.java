/*
 * The credential contract a mechanism implements for the GSS framework: its provider, principal
 * name as a GSSNameSpi, mechanism Oid, separate initiator and acceptor lifetimes and usage tests,
 * and dispose.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's credential, as the GSS framework holds it.
 */
public interface GSSCredentialSpi {

    public Provider getProvider();

    public void dispose() throws GSSException;

    public GSSNameSpi getName() throws GSSException;

    public int getInitLifetime() throws GSSException;

    public int getAcceptLifetime() throws GSSException;

    public boolean isInitiatorCredential() throws GSSException;

    public boolean isAcceptorCredential() throws GSSException;

    public Oid getMechanism();
}
