package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;

/**
 * A mechanism's name, as the GSS framework holds it.
 */
public interface GSSNameSpi {

    public boolean isAnonymousName() throws GSSException;
}
