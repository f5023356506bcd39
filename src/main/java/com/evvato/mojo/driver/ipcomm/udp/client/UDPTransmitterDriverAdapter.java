/*
 * Send-only UDP driver with no receive handler. The "send" command passes a non-empty byte array
 * to the transport. Connecting marks the driver online and stopping marks it offline. Every
 * parameter write is rejected.
 */
package com.evvato.mojo.driver.ipcomm.udp.client;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.common.Coerce;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.CommandPath;
import com.evvato.mojo.thing.driver.adapter.AnnotatedAdapter;
import com.evvato.mojo.thing.driver.annotation.Connect;
import com.evvato.mojo.thing.driver.annotation.Transport;

import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.DATA;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Transport("UDP-ANY")
public class UDPTransmitterDriverAdapter extends AnnotatedAdapter {
    private final static Logger log = LoggerFactory.getLogger(UDPTransmitterDriverAdapter.class);

    public UDPTransmitterDriverAdapter(DriverContext context) {
        super(context);
    }

    /**
     * The parent shutdown runs first, and only then is the driver marked offline.
     */
    @Override
    public void stop() {
        super.stop();
        online(false);
    }

    /**
     * Every parameter path is refused: the write is only logged and returns false.
     */
    public boolean set(String path, Object value) {
        log.warn("The parameter path [{}] is not supported.", path);
        return false;
    }

    public boolean call(String path, Map<String, Object> args) {
        log.debug("call({})", path);

        // CommandPath.fromString maps the path to a command. SEND is the only one handled, so any
        // other command returns false.
        switch(CommandPath.fromString(path)) {
            case SEND:
                // Only a byte[] with at least one byte is sent. A missing value, an empty array or
                // another type returns false without sending anything.
                if (args.get(DATA) instanceof byte[] && ((byte[]) args.get(DATA)).length > 0) {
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

    /**
     * Marks the driver online once the transport reports it is connected.
     */
    @Connect
    public void onConnect() {
        online(true);
    }
}
