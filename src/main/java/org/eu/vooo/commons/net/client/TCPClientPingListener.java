/*
 * Callback that TCPClient.ping calls when failures reach the threshold.
 */
package org.eu.vooo.commons.net.client;

public interface TCPClientPingListener {
    /**
     * Peer 断开
     * */
    void timeout();
}
