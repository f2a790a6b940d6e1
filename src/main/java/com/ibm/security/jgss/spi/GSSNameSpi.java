/*
 * The name contract a mechanism implements for the GSS framework: comparison with another
 * GSSNameSpi, an exported byte form, mechanism and name-type Oids, an anonymity test and its
 * provider.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's name, as the GSS framework holds it.
 */
public interface GSSNameSpi {

    public boolean isAnonymousName() throws GSSException;

    public Provider getProvider();

    public boolean equals(GSSNameSpi name) throws GSSException;

    public byte[] export() throws GSSException;

    public Oid getMechanism();

    public Oid getStringNameType();
}
