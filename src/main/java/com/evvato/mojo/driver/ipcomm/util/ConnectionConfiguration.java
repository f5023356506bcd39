/*
 * Holds one connection's host, port, buffer size and timeout, and publishes the default intervals
 * as constants.
 */
package com.evvato.mojo.driver.ipcomm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The settings of one connection, and the defaults of the connection settings, in milliseconds.
 */
public class ConnectionConfiguration {
    public static final int DEFAULT_AUTO_RECONNECT = 5000;
    public static final int DEFAULT_KEEPALIVE = 30000;
    public static final int DEFAULT_TIMEOUT = 5000;

    /**
     * Host stays null and port stays 0 until they are set, and nothing here checks them.
     */
    private InetAddress host = null;
    private int port = 0;
    private int bufferSize = 1024;
    private int timeout = DEFAULT_TIMEOUT;

    public void setHostName(String hostName) throws UnknownHostException {
        // Resolves the name at once, so this call may block on a lookup and throws
        // UnknownHostException when it fails.
        this.host = InetAddress.getByName(hostName);
    }

    public InetAddress getHost() {
        return host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
