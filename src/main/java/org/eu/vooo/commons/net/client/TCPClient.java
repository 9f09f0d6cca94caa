/*
 * A TCP heartbeat client. It is configured through fluent setters and connect(), which only
 * records the address and port. ping() then loops on the calling thread: each round opens a new
 * socket, waits pingPeerSeconds, sends "i\n", reads one reply line and closes the socket. Failed
 * rounds are counted, and once the count reaches maxTimeoutTimes the listener's timeout() is
 * called and the count restarts at zero. close(), called from another thread, sets the flag that
 * ends the loop.
 */
package org.eu.vooo.commons.net.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import com.google.common.io.Closeables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TcpClient 心跳检测类
 */
public class TCPClient {
    public static final Logger LOGGER = LoggerFactory.getLogger(TCPClient.class);

    private String address;

    private BufferedWriter bufWriter = null;
    private BufferedReader bufReader = null;

    private int port;
    /**
     * Volatile so that close() on another thread sees the socket of the current round.
     */
    private volatile Socket socket;
    // close 后 ping 循环结束
    private volatile boolean closed;
    // 每次 ping 前的等待间隔（秒）
    private int pingPeerSeconds;
    // 失败阈值
    private int maxTimeoutTimes;

    private TCPClientPingListener tcpClientPingListener;

    public TCPClient tcpClientPingListener(TCPClientPingListener tcpClientPingListener) {
        this.tcpClientPingListener = tcpClientPingListener;
        return this;
    }


    public TCPClient pingPeerSeconds(int pingPeerSeconds) {
        this.pingPeerSeconds = pingPeerSeconds;
        return this;
    }


    public TCPClient maxTimeoutTimes(int maxTimeoutTimes) {
        this.maxTimeoutTimes = maxTimeoutTimes;
        return this;
    }

    /**
     * No socket is opened here; ping() connects afresh in each round.
     */
    public synchronized TCPClient connect(String address, int port) {
        this.address = address;
        this.port = port;
        return this;
    }


    /**
     * Occupies the calling thread until close is called or the thread is interrupted.
     */
    public void ping() {
        int timeoutTimes = 0;
        while (!closed) {
            try {
                // Checked at the start of a round, and successes never reset the count. With
                // maxTimeoutTimes 3, three failures trigger timeout() at the start of the next
                // round. With 0, it fires at the start of every round.
                if (timeoutTimes >= this.maxTimeoutTimes) {
                    tcpClientPingListener.timeout();
                    timeoutTimes = 0;
                    LOGGER.info("已超阀值 {} 次超时", maxTimeoutTimes);
                }
                // The socket opens before the sleep, so each connection sits idle for the whole
                // interval before the ping is sent.
                socket = new Socket(address, port);
                Thread.sleep(1000L * pingPeerSeconds);
                // 建立连接后得到输出流
                bufWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                bufReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String ping = "i\n";
                bufWriter.write(ping);
                bufWriter.flush();
                // The reply's content is ignored. A null at end of stream also counts as success.
                bufReader.readLine();
                LOGGER.info("Tcp pong from " + socket.getRemoteSocketAddress() + "\n");
                socket.close();
            } catch (Exception e) {
                // Any exception counts as a failure, such as a refused connection, and the round's
                // socket is closed. An interrupt ends the loop.
                timeoutTimes++;
                LOGGER.warn("Ping 异常 {}", e.getStackTrace());
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    closed = true;
                }
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException ignored) {
                    // the round already counts as failed
                }
            }
        }
    }

    /**
     * The loop checks closed only at the top, so a round in progress ends when its streams or
     * socket close under it.
     */
    public synchronized void close() {
        closed = true;
        try {
            Closeables.close(bufWriter, true);
            Closeables.close(bufReader, true);
            Closeables.close(socket, true);
        } catch (IOException e) {
            LOGGER.warn("Socket 关闭异常 {}", e.getStackTrace());
        }
    }
}
