package com.evvato.mojo.driver.ipcomm.udp.client;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.thing.driver.adapter.AnnotatedAdapter;
import com.evvato.mojo.thing.driver.annotation.Receive;
import com.evvato.mojo.thing.driver.annotation.Transport;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared daemon which receives UDP events. Client driver instances add or remove themselves as listeners.
 * When the first listener is added the daemon is started; when no listeners remain it is stopped.
 *
 */
@Transport(value = "UDP", name = "event")
public class UDPClientDaemon extends AnnotatedAdapter {
    private static final Logger log = LoggerFactory.getLogger(UDPClientDaemon.class);
    private static UDPClientDaemon daemon = null;
    private static Map<Long, UDPClientDriverAdapter> listeners = new ConcurrentHashMap<>();

    /**
     * New instance.
     * 
     * @param context the context
     */
    private UDPClientDaemon(DriverContext context) {
        super(context);
    }

    /**
     * Gets the single instance of UDPClientDaemon.
     * 
     * @param context the context
     * @return single instance of UDPClientDaemon
     */
    public static UDPClientDaemon getInstance(DriverContext context) {
        if (daemon == null) {
            // Only the first caller's context is used; later contexts are ignored.
            daemon = new UDPClientDaemon(context);
        }
        return daemon;
    }

    /**
     * Handle received message. The message is dispatched to all registered driver instances through their #handleEvent method.
     * 
     * @param msg the msg
     */
    @Receive("event")
    public void handleEvent(byte[] msg) {
        log.info("Receive...");
        // ConcurrentHashMap iteration is weakly consistent, so listeners added or removed during
        // dispatch raise no ConcurrentModificationException.
        Iterator<Map.Entry<Long, UDPClientDriverAdapter>> itr = listeners.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Long, UDPClientDriverAdapter> entry = itr.next();
            // Every listener gets every message, whatever its ip key.
            entry.getValue().handleEvent(null, msg);
        }
    }

    /**
     * Adds the listener. Starts the daemon if this is the first listener.
     * 
     * @param ip the key
     * @param adapter the adapter
     */
    public void addListener(final Long ip, UDPClientDriverAdapter adapter) {
        // The check runs before the put so that only the first listener starts the daemon.
        if (listeners.isEmpty()) {
            start();
        }
        // One listener per ip; a second put replaces the first.
        listeners.put(ip, adapter);
    }

    /**
     * Removes the listener from listeners map. Stops the daemon if no listeners remain.
     *
     * @param ip the ip
     * @param adapter the adapter
     */
    public void removeListener(final Long ip, UDPClientDriverAdapter adapter) {
        // Removes only if this ip still maps to this same adapter, so an adapter that has since
        // replaced it stays registered and keeps the daemon running.
        listeners.remove(ip, adapter);
        if (listeners.isEmpty()) {
            stop();
        }
    }

}
