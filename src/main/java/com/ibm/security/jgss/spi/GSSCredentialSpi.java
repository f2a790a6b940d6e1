package com.ibm.security.jgss.spi;

/**
 * A mechanism's credential, as the GSS framework holds it.
 */
public interface GSSCredentialSpi {
}
