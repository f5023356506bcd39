/*
 * Hands out one UDPServerDaemon per bound port, so driver instances configured with the same port
 * share a single receiver.
 */
package com.evvato.mojo.driver.ipcomm.udp.daemon;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.common.Coerce;

import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.BOUND_PORT;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDPDaemonManager {
    private final static Logger log = LoggerFactory.getLogger(UDPDaemonManager.class);
    /**
     * The map is static, so every manager instance shares it. Keys are the bound-port values
     * coerced to Integer.
     */
    private static final Map<Integer, UDPServerDaemon> daemons = new HashMap<>();

    public UDPServerDaemon getServerDaemon(DriverContext context) {
        Integer port = Coerce.toInteger(context.config().get(BOUND_PORT));
        UDPServerDaemon daemon = null;

        if (daemons.containsKey(port)) {
            log.debug("UDPServerDaemon exists for port {}", port);
            daemon = daemons.get(port);
        } else {
            log.info("Instancing new UDPServerDaemon for port {}", port);
            // The first driver that asks for a port supplies the context the daemon is built from.
            // Later drivers with the same port get that daemon back, whatever their own context
            // holds.
            daemon = new UDPServerDaemon(context);
            daemons.put(port, daemon);
        }

        return daemon;
    }
}
