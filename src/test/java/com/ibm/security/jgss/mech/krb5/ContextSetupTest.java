/*
 * Checks the request flags and queries of fresh, unestablished Krb5 contexts, and which calls are
 * refused before the exchange or after dispose. contexts() builds an initiator from alice's ccache
 * and an acceptor from the service's keytab before each test, and skips the test when KRB5_CONFIG
 * is unset. subjectCreds removes the credential property afterwards. refused asserts that a call
 * throws a GSSException with the given major code.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Context set-up and queries through the factory and the SPI as the framework holds them (needs the test realm: ccache and keytab). */
class ContextSetupTest {

    private final MechanismFactory factory = new Krb5MechFactory();
    /**
     * Initiator context targeting the service with a 600-second lifetime, as the framework would
     * hold it through GSSContextSpi.
     */
    private GSSContextSpi initiator;
    /**
     * Acceptor context bound to the service's keytab credential.
     */
    private GSSContextSpi acceptor;

    @BeforeEach
    void contexts() throws GSSException {
        assumeTrue(System.getenv("KRB5_CONFIG") != null);
        // credentials from the ccache and keytab, not from a Subject
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        GSSNameSpi service = factory.getNameElement("host/server.example.com@EXAMPLE.COM", GSSName.NT_USER_NAME);
        GSSNameSpi alice = factory.getNameElement("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
        initiator = factory.getMechanismContext(service,
                factory.getCredentialElement(alice, 0, 0, GSSCredential.INITIATE_ONLY), 600);
        acceptor = factory.getMechanismContext(
                factory.getCredentialElement(service, 0, 0, GSSCredential.ACCEPT_ONLY));
    }

    @AfterEach
    void subjectCreds() {
        System.clearProperty("javax.security.auth.useSubjectCredsOnly");
    }

    /**
     * Passes only if the call throws a GSSException whose major code equals major; any other
     * outcome fails the test.
     */
    private static void refused(int major, Executable call) {
        assertEquals(major, assertThrows(GSSException.class, call).getMajor());
    }

    @Test
    void initiatorRequestsSetTheFlags() throws GSSException {
        initiator.requestMutualAuth(true);
        initiator.requestReplayDet(true);
        initiator.requestSequenceDet(true);
        initiator.requestCredDeleg(false);
        initiator.requestConf(true);
        initiator.setChannelBinding(new ChannelBinding(new byte[] { 1, 2, 3 }));
        // The flags set by the requests are read back before any token is exchanged.
        assertTrue(initiator.getMutualAuthState() && initiator.getReplayDetState() && initiator.getSequenceDetState());
        assertFalse(initiator.getCredDelegState());
        assertTrue(initiator.getConfState() && initiator.getIntegState()); // conf implies integ
        initiator.requestInteg(false);                                      // and integ off drops conf
        assertFalse(initiator.getConfState() || initiator.getIntegState());
        // The lifetime reported before establishment is bounded by the 600 seconds asked for at
        // creation.
        assertTrue(initiator.getLifetime() > 0 && initiator.getLifetime() <= 600);
        initiator.requestLifetime(60);
        // Lowering the request to 60 seconds caps what the context reports.
        assertTrue(initiator.getLifetime() <= 60);
        assertFalse(initiator.isEstablished());
        // the context's texts are hidden (blank message keys)
        assertEquals("", initiator.toString());
    }

    @Test
    void refusals() throws GSSException {
        refused(GSSException.UNAVAILABLE, () -> initiator.isInitiator());  // not before the exchange starts
        refused(GSSException.UNAVAILABLE, () -> initiator.export());
        refused(GSSException.UNAVAILABLE, () -> initiator.setNegMechs(null, null));
        refused(GSSException.UNAVAILABLE, () -> initiator.requestAnonymity(true));
        refused(GSSException.UNAVAILABLE, () -> acceptor.requestMutualAuth(true)); // only the initiator asks
        // The acceptor's lifetime comes from its keytab credential and is positive.
        assertTrue(acceptor.getLifetime() > 0);
        // After dispose, setters and isInitiator switch from UNAVAILABLE to NO_CONTEXT, while
        // getLifetime and the state queries return 0 or false instead of throwing.
        initiator.dispose();
        refused(GSSException.NO_CONTEXT, () -> initiator.requestConf(true));
        refused(GSSException.NO_CONTEXT, () -> initiator.setChannelBinding(new ChannelBinding(new byte[1])));
        refused(GSSException.NO_CONTEXT, () -> initiator.isInitiator());
        assertEquals(0, initiator.getLifetime());
        assertFalse(initiator.isEstablished() || initiator.getMutualAuthState());
    }
}
