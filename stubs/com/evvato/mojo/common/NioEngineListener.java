/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.common;

import java.nio.channels.SocketChannel;

public interface NioEngineListener {
    void handleConnect(SocketChannel sc);

    void handleReceive(SocketChannel sc, byte[] data, int length);

    /** On refusal, error or end of stream; never for a close that the listener asked for. */
    void handleClose(SocketChannel sc, Exception exception);
}
