package org.eu.vooo.commons.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.eu.vooo.commons.net.client.TCPClient;
import org.eu.vooo.commons.net.client.TCPServer;
import org.junit.jupiter.api.Test;

/**
 * TCPServer answers pings; TCPClient reports a timeout once the server is gone.
 */
class TCPHeartbeatTest {

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    void serverAnswersPingsAndClientTimesOutWhenItStops() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TCPServer server = new TCPServer().bind("localhost", port);
        daemon(server::accept);
        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("i\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("o", reader.readLine());
        }

        CountDownLatch timeouts = new CountDownLatch(1);
        TCPClient client = new TCPClient().pingPeerSeconds(0).maxTimeoutTimes(2)
                .tcpClientPingListener(() -> {
                    timeouts.countDown();
                    // ping() never returns: park its thread so it stops retrying
                    LockSupport.park();
                })
                .connect("localhost", port);
        daemon(client::ping);
        assertFalse(timeouts.await(1, TimeUnit.SECONDS));

        server.close();
        assertTrue(timeouts.await(10, TimeUnit.SECONDS));
    }
}
