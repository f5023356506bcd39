/*
 * Connects a TCP transport to the driver framework, with no parameters that can be written. An
 * outgoing "send" command passes a non-empty byte array to send. The connect and disconnect
 * callbacks switch the online state. Each received byte array is dispatched as a "response" event
 * that carries the data and its length.
 */
package com.evvato.mojo.driver.ipcomm.tcp.client.notpublished;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.common.Coerce;
import com.evvato.mojo.thing.driver.adapter.AnnotatedAdapter;
import com.evvato.mojo.thing.driver.annotation.Connect;
import com.evvato.mojo.thing.driver.annotation.Disconnect;
import com.evvato.mojo.thing.driver.annotation.Receive;
import com.evvato.mojo.thing.driver.annotation.Transport;

import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.DATA;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.LENGTH;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Transport("TCP")
public class TCPAnnotatedClientPersistentDriverAdapter extends AnnotatedAdapter {
    private final static Logger log = LoggerFactory.getLogger(TCPAnnotatedClientPersistentDriverAdapter.class);

    public TCPAnnotatedClientPersistentDriverAdapter(DriverContext context) {
        super(context);
    }

    /**
     * Every parameter path is refused: the write is only logged and returns false.
     */
    public boolean set(String path, Object value) {
        log.warn("The parameter path [{}] is not supported.", path);
        return false;
    }

    public boolean call(String path, Map<String, Object> args) {
        log.info("call({})", path);

        switch(path) {
            case "send":
                // Only a byte[] with at least one byte is sent. A missing value, an empty array or
                // any other type, such as a String, makes the command return false.
                if (args.get(DATA) instanceof byte[] && ((byte[])args.get(DATA)).length > 0) {
                    log.debug("data: {}", Coerce.toByteArray(args.get(DATA)));
                    send(Coerce.toByteArray(args.get(DATA)));
                } else {
                    log.warn("Invalid argument [data={}] for command [{}].", args.get(DATA), path);
                    return false;
                }
                break;
            // Any path other than "send" is rejected.
            default:
                log.warn("The command path [{}] is not supported.", path);
                return false;
        }

        return true;
    }

    @Connect
    public void onConnect() {
        log.warn("onConnect()");
        online(true);
    }

    @Disconnect
    public void onDisconnect() {
        log.warn("onDisconnect()");
        online(false);
    }

    @Receive
    public synchronized void handleReceive(byte[] response) {
        log.info("handleReceive({})", response.length);
        log.debug("data: {}", response);

        // A new map is built for each message, so each dispatched event gets its own argument map.
        Map<String,Object> args = new HashMap<String, Object>();
        args.put(DATA, response);
        args.put(LENGTH, response.length);

        dispatch("response", args);
        this.notifyAll();
    }
}
