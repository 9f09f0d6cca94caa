package org.eu.vooo.commons.net.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

import com.google.common.io.Closeables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 心跳检测端
 */
public class TCPServer {

    public static final Logger LOGGER = LoggerFactory.getLogger(TCPServer.class);

    private ServerSocket serverSocket;

    private String address;

    private BufferedWriter bufWriter;
    private BufferedReader bufReader;

    /**
     * address is only stored. ServerSocket(port) binds all interfaces. On failure, serverSocket
     * stays null and accept then fails.
     */
    public TCPServer bind(String address, int port) {
        this.address = address;
        try {
            serverSocket = new ServerSocket(port);
            LOGGER.info("Server bind {} port {} ", address, port);
        } catch (Exception e) {
            LOGGER.error("TCP SERVER 启动异常 {}", e.fillInStackTrace());
        }
        return this;
    }

    /**
     * Serves one connection at a time on the calling thread and closes it after the reply. It reads
     * a line before replying, so a silent client blocks the rest. A failing connection is skipped;
     * an accept failure, as after close, ends the loop.
     */
    public void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();// 从连接队列中取出一个连接请求，如果没有连接请求，accept()被阻塞。
                try {
                    bufReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    bufReader.readLine();
                    LOGGER.info("Tcp ping from {}", socket.getRemoteSocketAddress());
                    bufWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));//获取输出流
                    // The reply is line-terminated because the client waits with readLine.
                    String pong = "o\n";
                    bufWriter.write(pong);
                    bufWriter.flush();
                } catch (IOException e) {
                    LOGGER.warn("Ping 异常 {}", e.getStackTrace());
                } finally {
                    socket.close();
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Accept 异常 {}", e.getStackTrace());
        }
    }

    public synchronized void close() {
        try {
            Closeables.close(bufWriter, true);
            Closeables.close(bufReader, true);
            Closeables.close(serverSocket, true);
        } catch (IOException e) {
            LOGGER.warn("Server socket 关闭异常 {}", e.getStackTrace());
        }
    }
}
