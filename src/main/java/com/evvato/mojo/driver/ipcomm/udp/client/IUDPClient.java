/*
 * Callback for one received message's bytes and its source, which may be null.
 */
package com.evvato.mojo.driver.ipcomm.udp.client;

public interface IUDPClient {
    void handleEvent(String source, byte[] msg);
}
