/*
 * Runs UDPClient against a loopback DatagramSocket: a send reaches the server, a receive returns
 * the server's whole reply datagram, and a receive with no reply ends in SocketTimeoutException
 * once the client's time-out passes.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

class UDPClientTest {

    @Test
    void receivesOneReplyOrTimesOut() throws Exception {
        // Port 0 lets the system pick a free loopback port, which the client is then given.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The server-side time-out stops the test hanging if the client's datagram never
            // arrives.
            server.setSoTimeout(5000);
            UDPClient c = new UDPClient("127.0.0.1", server.getLocalPort(), 5000);
            c.send(new byte[] {1, 2, 3});
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            server.receive(p);
            // A 2000-byte reply with only its last byte set fails the comparison if the client
            // cuts the datagram short or pads it.
            byte[] reply = new byte[2000];
            reply[1999] = 9;
            // Replying to the received packet's address sends the datagram back to the client's
            // own socket.
            server.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            assertArrayEquals(reply, c.receive());

            // a silent peer: the time-out (an InterruptedIOException, as KdcClient catches)
            UDPClient silent = new UDPClient("127.0.0.1", server.getLocalPort(), 200);
            silent.send(new byte[] {1});
            assertThrows(SocketTimeoutException.class, silent::receive);
        }
    }
}
