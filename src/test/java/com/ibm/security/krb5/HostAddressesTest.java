/*
 * Exercises HostAddress and HostAddresses: the address type chosen from the InetAddress, the DER
 * round trip and list equality that ignores order. It also covers AuthenticatorValidator, which
 * checks an authenticator's time, sequence number and sender address and reports each kind of
 * mismatch with its own return code.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.LocalSeqNumber;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class HostAddressesTest {

    @Test
    void derRoundTripAndUnorderedEquality() throws Exception {
        HostAddress v4 = new HostAddress(InetAddress.getByName("192.0.2.1"));
        HostAddress v6 = new HostAddress(InetAddress.getByName("2001:db8::1"));
        // An IPv4 address gets address type 2 and an IPv6 address gets type 24; a null InetAddress
        // gives type 0, as checked below.
        assertEquals(2, v4.addrType);
        assertEquals(24, v6.addrType);
        HostAddresses list = new HostAddresses(new HostAddress[] {v4, v6});
        HostAddresses back = HostAddresses.parse(list.toASN1());
        // The parsed list equals one built in reverse order, so order does not matter. A
        // one-element list is not equal, so equality is more than containment.
        assertEquals(new HostAddresses(new HostAddress[] {v6, v4}), back);
        assertTrue(back.inList(new HostAddress(2, new byte[] {(byte) 192, 0, 2, 1})));
        assertFalse(back.inList(new HostAddress(2, new byte[] {127, 0, 0, 1})));
        assertNotEquals(new HostAddresses(new HostAddress[] {v4}), back);
        assertEquals(InetAddress.getByName("2001:db8::1"), v6.getInetAddress());
        assertEquals(0, new HostAddress((InetAddress) null).addrType);
    }

    @Test
    void authenticatorValidatorUsesAddressTimeAndSequence() throws Exception {
        // AuthenticatorValidator over HostAddress, KerberosTime and SeqNumber
        AuthenticatorValidator v = new AuthenticatorValidator() { };
        HostAddress a = new HostAddress(2, new byte[] {10, 0, 0, 1});
        LocalSeqNumber seq = new LocalSeqNumber(41);
        // The expected sequence number 41 matches the tracked LocalSeqNumber and the expected
        // address equals the sender's, so validation passes and the counter moves to 42.
        v.validateAuthenticator(new KerberosTime(true), 5, 41, a, null, seq,
            new HostAddress(2, new byte[] {10, 0, 0, 1}), null, true, false, null, null);
        assertEquals(42, seq.current());
        // Sending 41 again now that the counter holds 42 is rejected, and the exception carries
        // return code 42.
        KrbApErrException wrongSeq = assertThrows(KrbApErrException.class, () -> v.validateAuthenticator(
            new KerberosTime(true), 5, 41, a, null, seq, null, null, true, false, null, null));
        assertEquals(42, wrongSeq.returnCode());
        KrbApErrException skew = assertThrows(KrbApErrException.class, () -> v.validateAuthenticator(
            new KerberosTime(System.currentTimeMillis() - 600000L), 0, null, a, null, null, null, null, true, false, null, null));
        assertEquals(37, skew.returnCode());
        KrbApErrException addr = assertThrows(KrbApErrException.class, () -> v.validateAuthenticator(
            new KerberosTime(true), 0, null, a, null, null, new HostAddress(2, new byte[] {10, 0, 0, 2}), null, true, false, null, null));
        assertEquals(38, addr.returnCode());
    }
}
