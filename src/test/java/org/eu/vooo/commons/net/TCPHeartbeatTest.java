/*
 * Checks TCPServer and TCPClient on a port freed just before use. The server must survive a client
 * that resets its connection and answer a ping line. A client then reports no timeouts while the
 * server is up and one once it closes, and its ping thread ends after close.
 */
package org.eu.vooo.commons.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eu.vooo.commons.net.client.TCPClient;
import org.eu.vooo.commons.net.client.TCPServer;
import org.junit.jupiter.api.Test;

/**
 * TCPServer answers pings; TCPClient reports a timeout once the server is gone.
 */
class TCPHeartbeatTest {

    /**
     * Daemon threads, so a thread blocked in accept or ping cannot keep the JVM alive after the
     * tests.
     */
    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Binding port 0 lets the system pick a free port, which is released here for the code under
     * test to bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void serverAnswersPingsAndClientTimesOutWhenItStops() throws Exception {
        int port = freePort();
        TCPServer server = new TCPServer().bind("localhost", port);
        daemon(server::accept);
        try (Socket reset = new Socket("localhost", port)) {
            // a client that resets its connection must not stop the server
            reset.setSoLinger(true, 0);
        }
        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("i\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // One reply "o", then end of stream: the server closes the connection after answering.
            assertEquals("o", reader.readLine());
            assertNull(reader.readLine());
        }

        CountDownLatch timeouts = new CountDownLatch(1);
        TCPClient client = new TCPClient().pingPeerSeconds(0).maxTimeoutTimes(2)
                .tcpClientPingListener(timeouts::countDown).connect("localhost", port);
        Thread pinging = daemon(client::ping);
        // No timeout may be reported during the first second while the server still answers.
        assertFalse(timeouts.await(1, TimeUnit.SECONDS));

        server.close();
        assertTrue(timeouts.await(10, TimeUnit.SECONDS));
        // close must return within five seconds, after which the ping thread must also finish.
        assertTimeoutPreemptively(Duration.ofSeconds(5), client::close);
        pinging.join(5000);
        assertFalse(pinging.isAlive());
    }

    @Test
    void closeBeforeAnyConnectionReleasesThePort() throws Exception {
        int port = freePort();
        // Neither an unanswered connect nor a bind may hold the port after close; the plain
        // ServerSocket bind would throw if the port were still taken.
        new TCPClient().connect("localhost", port).close();
        new TCPServer().bind("localhost", port).close();
        new ServerSocket(port).close();
    }
}
