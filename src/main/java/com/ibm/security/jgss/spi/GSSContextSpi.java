package com.ibm.security.jgss.spi;

/**
 * A mechanism's security context, as the GSS framework holds it.
 */
public interface GSSContextSpi {
}
