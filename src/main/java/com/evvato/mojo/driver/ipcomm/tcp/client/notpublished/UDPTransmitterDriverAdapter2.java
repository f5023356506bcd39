package com.evvato.mojo.driver.ipcomm.tcp.client.notpublished;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.driver.ipcomm.udp.client.UDPClientDriverAdapter;

import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.BOUND_PORT;

import java.util.HashMap;
import java.util.Map;

/**
 * UDP client that overwrites bound-port with -1 in its configuration, after the parent constructor
 * has already run.
 */
public class UDPTransmitterDriverAdapter2 extends UDPClientDriverAdapter {
    public UDPTransmitterDriverAdapter2(DriverContext context) {
        super(context);

        Map<String, Object> updateConfig = new HashMap<>();
        updateConfig.put(BOUND_PORT, -1);               // do not bind driver to and receive from port
        context.config().update(updateConfig);          // configure this driver instance so that it only *transmits*
    }
}
