/*
 * Adds nothing to TCPClientDriverAdapter; it offers only the constructor that leaves the security
 * manager null.
 */
package com.evvato.mojo.driver.ipcomm.tcp.client;

import com.evvato.mojo.api.driver.DriverContext;

public class TCPClientPersistentDriverAdapter extends TCPClientDriverAdapter {

    public TCPClientPersistentDriverAdapter(DriverContext context) {
        super(context);

    }

}
