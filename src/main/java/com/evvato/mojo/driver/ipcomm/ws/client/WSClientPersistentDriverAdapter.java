/*
 * Client driver adapter that only passes its driver context to WSClientDriverAdapter.
 */
package com.evvato.mojo.driver.ipcomm.ws.client;

import com.evvato.mojo.api.driver.DriverContext;

public class WSClientPersistentDriverAdapter extends WSClientDriverAdapter {

    public WSClientPersistentDriverAdapter(DriverContext context) {
        super(context);
    }

}
