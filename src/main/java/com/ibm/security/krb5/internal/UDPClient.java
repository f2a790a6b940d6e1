/*
 * Carries out one request and reply over a datagram socket. send opens the socket lazily and sets
 * the time-out, and receive reads one datagram and then closes the socket. send must come before
 * receive, and each receive ends the exchange, so the next send opens a fresh socket.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Sends one datagram to a KDC and receives its reply, waiting at most the
 * time-out (milliseconds; a SocketTimeoutException then).
 */
public class UDPClient {

    // the largest UDP payload
    private static final int BUFFER_SIZE = 65507;

    private final String host;

    private final int port;

    private final int timeout;

    /**
     * Null between exchanges; send sets it and receive clears it.
     */
    private DatagramSocket socket;

    public UDPClient(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public void send(byte[] data) throws IOException {
        if (socket == null) {
            socket = new DatagramSocket();
            // The time-out governs receive, which throws once this many milliseconds pass without
            // a reply.
            socket.setSoTimeout(timeout);
        }
        // The host name is resolved again on every send.
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
    }

    /**
     * Receives the reply and closes the socket.
     */
    public byte[] receive() throws IOException {
        if (socket == null)
            throw new IOException("Nothing sent");
        try {
            DatagramPacket p = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
            socket.receive(p);
            // Only the bytes actually received are returned, cut from the full-size buffer.
            return Arrays.copyOf(p.getData(), p.getLength());
        } finally {
            // Closing in finally releases the socket on a time-out or error as well.
            socket.close();
            socket = null;
        }
    }
}
