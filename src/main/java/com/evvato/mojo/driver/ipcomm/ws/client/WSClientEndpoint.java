/*
 * WebSocket client that relays each connection event from the Java-WebSocket library to one
 * optional WebSocketClientHandler. Text and binary frames both reach the handler as byte arrays,
 * and open, close and error events are forwarded as they arrive. The handler is read at each
 * event, so events that arrive before one is set, or after it is set to null, are dropped; a close
 * is then not logged either.
 */
package com.evvato.mojo.driver.ipcomm.ws.client;

import com.evvato.mojo.driver.ipcomm.ws.WSUtil;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSClientEndpoint extends WebSocketClient {

    private static final Logger log = LoggerFactory.getLogger(WSClientEndpoint.class);

    /**
     * Sole receiver of callbacks; null until set, and replaced rather than added to.
     */
    private WebSocketClientHandler messageHandler;

    public WSClientEndpoint(URI serverURI) {
        super(serverURI);
    }

    public WSClientEndpoint(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }

    public WSClientEndpoint(URI serverUri, Map<String, String> httpHeaders) {
        super(serverUri, httpHeaders);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        if (this.getMessageHandler() != null) {
            this.getMessageHandler().handleOpen();
        }
    }

    @Override
    public void onMessage(String message) {
        log.debug("received: <String>[{}]", message.length());
        if (this.getMessageHandler() != null) {
            // Text frames are re-encoded with the platform default charset before reaching the
            // handler.
            this.getMessageHandler().handleMessage(message.getBytes());
        }
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        log.debug("received: <bytes>[{}]", bytes.position());
        if (this.getMessageHandler() != null) {
            this.getMessageHandler().handleMessage(bytes.array());
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (this.getMessageHandler() != null) {
            // A null or empty reason falls back to the text that WSUtil's close-frame decoder maps
            // to the code.
            log.warn("Connection closed by {} Code: {} Reason: {}", remote ? "Server" : "Client", code, StringUtils.isEmpty(reason) ? WSUtil.getCloseFrameDecoder().get(code) : reason);
            this.getMessageHandler().handleClose();
        }
    }

    @Override
    public void onError(Exception ex) {
        if (this.getMessageHandler() != null) {
            this.getMessageHandler().handleError(ex);
        }
    }

    /**
     * Same as setMessageHandler: it replaces any earlier handler instead of adding a second one.
     */
    public void addClientHandler(WebSocketClientHandler msgHandler) {
        this.setMessageHandler(msgHandler);
    }

    public void setMessageHandler(WebSocketClientHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public WebSocketClientHandler getMessageHandler() {
        return this.messageHandler;
    }

    /**
     * callback Interface to handle Message
     *
     */
    public interface WebSocketClientHandler {

        void handleMessage(byte[] message);

        void handleOpen();

        void handleClose();

        void handleError(Exception ex);

    }

}
