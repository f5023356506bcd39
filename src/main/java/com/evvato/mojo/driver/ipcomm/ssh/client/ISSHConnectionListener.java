package com.evvato.mojo.driver.ipcomm.ssh.client;

import com.evvato.mojo.driver.ipcomm.util.ConnectionState;

/**
 * The interface used to listen to connection specific events
 */
public interface ISSHConnectionListener {
    /**
     * Only the first bytesRead bytes of readBuff hold received data.
     */
    void handleReceive (int bytesRead, byte[] readBuff);
    void handleSocketStatus (ConnectionState status);
    void handleConnectionError (String message, String exception);
    void handleConnectionError (Exception e);
}
