/*
 * A TCPClientDriverAdapter with TLS switched on before the first start, so TLS_ENABLE is not read
 * then.
 */
package com.evvato.mojo.driver.ipcomm.tcp.client;

import com.evvato.mojo.api.driver.DriverContext;

public class TLSClientPersistentDriverAdapter extends TCPClientDriverAdapter {
    public TLSClientPersistentDriverAdapter(DriverContext context) {
        super(context);

        // This value holds only for the first start; stop resets isTls to null, and later starts
        // read TLS_ENABLE.
        setIsTls(true);
    }
}
