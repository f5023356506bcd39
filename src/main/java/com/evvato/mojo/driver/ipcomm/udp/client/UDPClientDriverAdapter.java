package com.evvato.mojo.driver.ipcomm.udp.client;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.common.Coerce;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.CommandPath;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.EventPath;
import com.evvato.mojo.driver.ipcomm.udp.daemon.UDPDaemonManager;
import com.evvato.mojo.driver.ipcomm.udp.daemon.UDPServerDaemon;
import com.evvato.mojo.thing.driver.adapter.AnnotatedAdapter;
import com.evvato.mojo.thing.driver.annotation.Connect;
import com.evvato.mojo.thing.driver.annotation.Transport;

import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.BOUND_PORT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.HOST;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.PORT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.DATA;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.LENGTH;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.SOURCE;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP client that sends to the configured host. When bound-port ends up positive, it also receives
 * through a UDPServerDaemon shared with every client on the same bound port.
 */
@Transport("UDP-ANY")
public class UDPClientDriverAdapter extends AnnotatedAdapter implements IUDPClient {
    private final static Logger log = LoggerFactory.getLogger(UDPClientDriverAdapter.class);
    private String host;
    private final UDPDaemonManager daemonMngr;
    private UDPServerDaemon daemon;

    public UDPClientDriverAdapter(DriverContext context) {
        super(context);
        daemon = null;
        daemonMngr = new UDPDaemonManager();

        /*
         * 'bound-port' controls whether this driver binds to and receives from a UDP port:
         *  1. if it does not exist, then no port is bound and the driver only transmits.
         *  2. if it exists:
         *      a. if we want to only TRANSMIT, then set "bound-port": -1
         *      b. if the value is 0 then we want to bind to the same port that this driver communicates at
         *      c. if the value is >0 then we want to bind to the specified port number
         */
        if (context.config().has(BOUND_PORT)) {
            // Example: bound-port 0 with port 5000 is rewritten to bound-port 5000, so the check
            // below creates a daemon on 5000. A value of -1 or any other negative value skips the
            // daemon.
            if (Coerce.toInteger(context.config().get(BOUND_PORT)) == 0) {
                Map<String, Object> updateConfig = new HashMap<>();
                updateConfig.put(BOUND_PORT, context.config().get(PORT));
                context.config().update(updateConfig);
            }

            log.debug("context.config().get(\"{}\"): {}", BOUND_PORT, context.config().get(BOUND_PORT));
            if (Coerce.toInteger(context.config().get(BOUND_PORT)) > 0) {
                // The daemon is only looked up here. Receiving starts in start(), when this client
                // registers as a listener.
                this.daemon = daemonMngr.getServerDaemon(context);
            }
        }
    }

    @Override
    public void start() {
        super.start();
        // The host is read at start and used as the listener key. stop() removes with this same
        // cached value. A blank host registers nothing, so nothing is received.
        this.host = Coerce.toString(context.config().get(HOST));
        if (this.daemon != null && !StringUtils.isBlank(this.host)) {
            this.daemon.addListener(this.host, this);
        }
    }

    @Override
    public void stop() {
        // The listener key is the host cached in start(), so a host changed in the configuration
        // afterwards does not leave the old registration behind.
        online(false);
        if (this.daemon != null && !StringUtils.isBlank(this.host)) {
            this.daemon.removeListener(this.host);
        }
        super.stop();
    }

    public boolean set(String path, Object value) {
        log.warn("The parameter path [{}] is not supported.", path);
        return false;
    }

    public boolean call(String path, Map<String, Object> args) {
        log.debug("call({})", path);

        switch(CommandPath.fromString(path)) {
            case SEND:
                if (!StringUtils.equalsIgnoreCase(Coerce.toString(context.config().get(HOST)), "0.0.0.0")
                        && args.get(DATA) instanceof byte[] && ((byte[]) args.get(DATA)).length > 0) {
                    log.debug("{}: {}", DATA, Coerce.toByteArray(args.get(DATA)));
                    send(Coerce.toByteArray(args.get(DATA)));
                } else {
                    log.warn("Invalid argument [{}={}] for command [{}].", DATA, args.get(DATA), path);
                    return false;
                }
                break;

            default:
                log.warn("The command path [{}] is not supported.", path);
                return false;
        }

        return true;
    }

    @Connect
    public void onConnect() {
        online(true);
    }

    @Override
    public void handleEvent(String source, byte[] event) {

        // Incoming messages are dropped unless the driver declares the receive event.
        if (this.driver().events().contains(EventPath.RECEIVE.toString())) {
            log.debug("handleEvent[{}]({}, {})", context.config().get(BOUND_PORT), source, event.length);
            Map<String, Object> args = new HashMap<>();
            args.put(DATA, event);
            args.put(LENGTH, event.length);

            /*
             * Without a fixed port, the source of the event is added to the event's arguments
             * so the receiver can tell where the message came from.
             */
            if (Coerce.toInteger(context.config().get(PORT)) <= 0) {
                args.put(SOURCE, source);
            }

            this.dispatch(EventPath.RECEIVE.toString(), args);
        }
    }
}
