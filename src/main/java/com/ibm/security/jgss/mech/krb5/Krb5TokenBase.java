package com.ibm.security.jgss.mech.krb5;

abstract class Krb5TokenBase extends DesKeys {
}
