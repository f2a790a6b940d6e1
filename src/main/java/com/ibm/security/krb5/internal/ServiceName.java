/*
 * Builds a two-component principal of type KRB5_NT_SRV_INST from service and instance. A Realm is
 * attached when a realm string is given; a null realm leaves it unset.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

/**
 * A service instance name "service/instance@realm" (KRB5_NT_SRV_INST), e.g.
 * the ticket-granting service krbtgt/REALM@REALM.
 */
public class ServiceName extends PrincipalName {

    public ServiceName(String service, String instance, String realm) {
        super(new String[] { service, instance }, KRB5_NT_SRV_INST);
        this.realm = (realm == null) ? null : new Realm(realm);
    }
}
