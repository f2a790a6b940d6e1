package com.ibm.security.jgss.spi;

import org.ietf.jgss.Oid;

/**
 * The factory that a provider names for a mechanism: the GSS framework
 * creates it reflectively and asks it for the mechanism's names,
 * credentials and contexts.
 */
public interface MechanismFactory {

    public Oid getMechanismOid();
}
