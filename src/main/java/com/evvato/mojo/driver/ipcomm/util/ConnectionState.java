/*
 * Connection outcome codes: 1 means connected, 0 infinite, and negative values mean timeout,
 * closed, invalid host, failed connect or failed authentication.
 */
package com.evvato.mojo.driver.ipcomm.util;

public enum ConnectionState {
	  CONNECTED   (1),
	  INFINITE    (0),
	  TIMEOUT     (-1),
	  CLOSED      (-2),
	  INVALID_HOST(-3),
	  FAILED_CONNECT(-4),
	  AUTH_FAILED(-10);

    private int value;

    private ConnectionState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
