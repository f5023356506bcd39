/*
 * Receives UDP datagrams on the configured port, on all interfaces as the Transport annotation
 * sets, and republishes each one as a RECEIVE event. The framework drives it through annotations:
 * Connect marks the adapter online, Receive delivers each datagram to handleEvent, and stop marks
 * it offline before the base class shuts down. It exposes no parameters or commands, so set and
 * call always log a warning and return false.
 */
package com.evvato.mojo.driver.ipcomm.udp.server;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.EventPath;
import com.evvato.mojo.thing.driver.adapter.AnnotatedAdapter;
import com.evvato.mojo.thing.driver.annotation.Connect;
import com.evvato.mojo.thing.driver.annotation.Receive;
import com.evvato.mojo.thing.driver.annotation.Transport;

import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.PORT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.DATA;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.LENGTH;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.SOURCE;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP server implementation
 *
 */
@Transport(value = "UDP", host = "0.0.0.0")
public class UDPReceiverDriverAdapter extends AnnotatedAdapter {

    private static final Logger log = LoggerFactory.getLogger(UDPReceiverDriverAdapter.class);

    public UDPReceiverDriverAdapter(DriverContext context) {
        super(context);
    }

    @Override
    public void stop() {
        online(false);
        super.stop();
    }

    @Connect
    public void onConnect() {
        online(true);
    }

    public boolean set(String path, Object value) {
        log.warn("The parameter path [{}] is not supported.", path);
        return false;
    }

    public boolean call(String path, Map<String, Object> args) {
        log.warn("The command path [{}] is not supported.", path);
        return false;
    }

    @Receive
    public void handleEvent(String source, int port, byte[] msg) {
        // The configured PORT is logged with the sender so that log lines from several receiver
        // instances can be told apart.
        log.debug("handleEvent[{}] {}:{} -> {}", context.config().get(PORT), source, port, msg.length);
        Map<String, Object> args = new HashMap<>();
        args.put(DATA, msg);
        args.put(LENGTH, msg.length);
        // SOURCE joins the sender's address and port into one string; for example, source "hostA"
        // and port 5000 give "hostA:5000".
        args.put(SOURCE, source + ":" + port);
        dispatch(EventPath.RECEIVE.toString(), args);
    }

}
