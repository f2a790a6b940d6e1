/*
 * Reduces an authenticator to the fields that identify it, so two authenticators with the same
 * client, realm, time and microseconds compare and hash equal.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;

/**
 * Replay-cache key of an authenticator: client name and realm, client time
 * and microseconds (RFC 4120 3.2.3); two equal keys mean a replay.
 */
class AuthenticatorKey {

    private final String client;
    private final long time;
    private final int usec;

    AuthenticatorKey(AuthenticatorReplayCache cache, Authenticator authenticator) {
        PrincipalName name = authenticator.getClient();
        Realm realm = authenticator.getRealm();
        // String.valueOf turns a missing name or realm into the text null, so such keys still
        // compare instead of throwing.
        client = String.valueOf(name) + '@' + String.valueOf(realm);
        KerberosTime ctime = authenticator.getTime();
        // A missing time or microsecond field counts as 0, so two authenticators that both lack
        // them match each other.
        time = ctime == null ? 0 : ctime.getTime();
        Integer micro = authenticator.getMicroSeconds();
        usec = micro == null ? 0 : micro.intValue();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof AuthenticatorKey)) {
            return false;
        }
        AuthenticatorKey other = (AuthenticatorKey) obj;
        return time == other.time && usec == other.usec && client.equals(other.client);
    }

    public int hashCode() {
        // Folds the 64-bit time into 32 bits by XORing its halves, as Long.hashCode does, then
        // mixes in the client and microseconds, so equal keys always hash equally.
        return client.hashCode() ^ (int) (time ^ (time >>> 32)) ^ usec;
    }
}
