/*
 * Client driver adapter built like WSClientDriverAdapter, then with TLS turned on.
 */
package com.evvato.mojo.driver.ipcomm.ws.client;

import com.evvato.mojo.api.driver.DriverContext;

public class WSSClientPersistentDriverAdapter extends WSClientDriverAdapter {

    public WSSClientPersistentDriverAdapter(DriverContext context) {
        super(context);
        this.setTlsEnabled(true);
    }

}
