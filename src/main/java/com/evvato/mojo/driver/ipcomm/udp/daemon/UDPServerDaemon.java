/*
 * Keeps one client per host address. The first addListener starts this adapter and removing the
 * last listener stops it, so it only runs while at least one client is registered. Each incoming
 * message goes to the client registered for its source host. A message with a blank source goes to
 * every client.
 */
package com.evvato.mojo.driver.ipcomm.udp.daemon;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.driver.ipcomm.udp.client.IUDPClient;
import com.evvato.mojo.thing.driver.adapter.AnnotatedAdapter;
import com.evvato.mojo.thing.driver.annotation.Receive;
import com.evvato.mojo.thing.driver.annotation.Transport;

import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.BOUND_PORT;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives on a bound UDP port and hands each message to the client registered
 * for the message's source address.
 */
@Transport(value="UDP", name="bound", host="0.0.0.0")
public class UDPServerDaemon extends AnnotatedAdapter {
    private final static Logger log = LoggerFactory.getLogger(UDPServerDaemon.class);
    /**
     * Null until the first listener is added, and set back to null when the last one is removed.
     * Each host maps to one client, so registering a host again replaces its earlier client.
     */
    private Map<String, IUDPClient> listeners;

    public UDPServerDaemon(DriverContext context) {
        super(context);
        log.debug("context.config().get(\"{}\"): {}", BOUND_PORT, context.config().get(BOUND_PORT));
    }

    @Receive("bound")
    public void handleEvent(String source, int port, byte[] msg) {
        log.debug("Receive {}:{} -> {}", source, port, msg.length);
        if (StringUtils.isBlank(source)) {
            log.info("Source is unknown. Calling handleEvent @ all registered driver instances.");
            // When the source is unknown, every registered client receives the message with a null
            // source.
            Iterator<Map.Entry<String, IUDPClient>> itr = listeners.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, IUDPClient> entry = itr.next();
                entry.getValue().handleEvent(null, msg);
            }
        } else {
            /*
             * Listeners are registered without a leading forward slash '/', so leading
             * slashes are stripped from the event source before the lookup.
             */
            String host = source.replaceAll("^/+", "");
            if (listeners.containsKey(host)) {
                log.debug("Calling handleEvent @ {}", listeners.get(host));
                // The lookup uses the stripped host, but the listener gets the original source
                // plus the port. For example, a source of "//x" on port 4000 looks up "x" and
                // hands "//x:4000" to the listener.
                listeners.get(host).handleEvent(source + ":" + port, msg);
            } else {
                // Messages from hosts with no registered client are dropped after the error is
                // logged.
                log.error("Received message ignored.  The SourceIP {} is not a registered client address.", source);
            }
        }
    }

    public void addListener(String host, IUDPClient listener) {
        log.debug("addListener(\"{}\") {}", host, listener);
        // The first registration starts the adapter before the map is created.
        if (listeners == null) {
            start();
            listeners = new HashMap<>();
        }

        listeners.put(host, listener);
    }

    public void removeListener(String host) {
        log.debug("removeListener(\"{}\")", host);
        if (listeners != null) {
            listeners.remove(host);
            // Once the last host is removed the adapter is stopped. A later addListener finds the
            // map null and starts it again.
            if (listeners.isEmpty()) {
                listeners = null;   // will be null when there are no listeners.
                stop();
            }
        }
    }
}
