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

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
        if (context.config().has("bound-port")) {
            if (Coerce.toInteger(context.config().get("bound-port")) == 0) {
                Map<String, Object> updateConfig = new HashMap<>();
                updateConfig.put("bound-port", context.config().get("port"));
                context.config().update(updateConfig);
            }

            log.debug("context.config().get(\"{}\"): {}", "bound-port", context.config().get("bound-port"));
            if (Coerce.toInteger(context.config().get("bound-port")) > 0) {
                this.daemon = daemonMngr.getServerDaemon(context);
            }
        }
    }

    @Override
    public void start() {
        super.start();
        this.host = Coerce.toString(context.config().get("host"));
        if (this.daemon != null && !StringUtils.isBlank(this.host)) {
            this.daemon.addListener(this.host, this);
        }
    }

    @Override
    public void stop() {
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
                if (!StringUtils.equalsIgnoreCase(Coerce.toString(context.config().get("host")), "0.0.0.0")
                        && args.get("data") instanceof byte[] && ((byte[]) args.get("data")).length > 0) {
                    log.debug("{}: {}", "data", Coerce.toByteArray(args.get("data")));
                    send(Coerce.toByteArray(args.get("data")));
                } else {
                    log.warn("Invalid argument [{}={}] for command [{}].", "data", args.get("data"), path);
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

        if (this.driver().events().contains(EventPath.RECEIVE.toString())) {
            log.debug("handleEvent[{}]({}, {})", context.config().get("bound-port"), source, event.length);
            Map<String, Object> args = new HashMap<>();
            args.put("data", event);
            args.put("length", event.length);

            /*
             * Without a fixed port, the source of the event is added to the event's arguments
             * so the receiver can tell where the message came from.
             */
            if (Coerce.toInteger(context.config().get("port")) <= 0) {
                args.put("source", source);
            }

            this.dispatch(EventPath.RECEIVE.toString(), args);
        }
    }
}
