package com.ibm.security.jgss.mech.krb5;

/**
 * Base of the wrap tokens (Krb5Token family); the token API and helpers are DesKeys'.
 */
abstract class Krb5TokenBase extends DesKeys {
}
