/*
 * Tests AuthenticatorReplayCache: one instance per service name, replay detection keyed on client,
 * time and microseconds, and eviction when the cache is full. No realm is needed. Each test
 * destroys its cache at the end so that a rerun starts empty.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** The acceptor's replay cache: an authenticator is a replay when client, time and microseconds repeat. */
class ReplayCacheTest {

    private static Authenticator auth(String client, KerberosTime time, int usec) throws Exception {
        return new Authenticator(new Realm("EXAMPLE.COM"), new PrincipalName(client + "@EXAMPLE.COM", 1),
                null, usec, time, null, 7, null);
    }

    @Test
    void replayIsDetected() throws Exception {
        AuthenticatorReplayCache cache = AuthenticatorReplayCache.getInstance("host/replay@EXAMPLE.COM");
        // getInstance returns the same object for the same service name.
        assertSame(cache, AuthenticatorReplayCache.getInstance("host/replay@EXAMPLE.COM"));
        KerberosTime now = new KerberosTime(true);
        cache.addAuthenticator(auth("alice", now, 5));
        assertTrue(cache.containsAuthenticator(auth("alice", now, 5)));
        // Changing only the microseconds, or only the client, is not a replay.
        assertFalse(cache.containsAuthenticator(auth("alice", now, 6)));
        assertFalse(cache.containsAuthenticator(auth("bob", now, 5)));
        cache.destroy();
        // After destroy, a new getInstance for the name holds none of the old entries.
        assertFalse(AuthenticatorReplayCache.getInstance("host/replay@EXAMPLE.COM").containsAuthenticator(auth("alice", now, 5)));
    }

    @Test
    void fullCacheDropsAuthenticatorsOutsideTheClockSkew() throws Exception {
        AuthenticatorReplayCache cache = AuthenticatorReplayCache.getInstance("host/evict@EXAMPLE.COM");
        KerberosTime old = new KerberosTime(new Date(System.currentTimeMillis() - 3600 * 1000L));
        // Adds 33 entries an hour old: usec 0 through 32, one more than the size.
        for (int i = 0; i <= 32; i++) {                 // the default size is 32
            cache.addAuthenticator(auth("alice", old, i));
        }
        KerberosTime now = new KerberosTime(true);
        // Adding to the full cache drops the entries older than the clock skew: the hour-old
        // alice/0 is gone, and the new entry with the same client and usec is kept.
        cache.addAuthenticator(auth("alice", now, 0));
        assertFalse(cache.containsAuthenticator(auth("alice", old, 0)));
        assertTrue(cache.containsAuthenticator(auth("alice", now, 0)));
        cache.destroy();
    }
}
