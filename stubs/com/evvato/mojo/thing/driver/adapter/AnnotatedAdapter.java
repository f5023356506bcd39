/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.thing.driver.adapter;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.common.Coerce;
import com.evvato.mojo.thing.driver.annotation.Connect;
import com.evvato.mojo.thing.driver.annotation.Disconnect;
import com.evvato.mojo.thing.driver.annotation.Receive;
import com.evvato.mojo.thing.driver.annotation.Transport;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An adapter whose transport the host opens from its @Transport annotation at start() and closes at
 * stop(), calling its @Connect, @Disconnect and @Receive methods.
 */
public abstract class AnnotatedAdapter extends Adapter {
    private static final Logger log = LoggerFactory.getLogger(AnnotatedAdapter.class);
    private DatagramSocket socket;
    private Thread receiver;

    protected AnnotatedAdapter(DriverContext context) {
        super(context);
    }

    @Override
    public void start() {
        Transport transport = getClass().getAnnotation(Transport.class);
        if (transport == null) {
            return;
        }
        try {
            if ("UDP-ANY".equals(transport.value())) {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
            } else if ("UDP".equals(transport.value())) {
                String key = transport.name().isEmpty() ? "port" : transport.name() + "-port";
                DatagramSocket bound = new DatagramSocket(
                        new InetSocketAddress(transport.host(), Coerce.toInteger(context.config().get(key))));
                socket = bound;
                receiver = new Thread(() -> receive(bound, transport.name()), "udp-" + bound.getLocalPort());
                receiver.setDaemon(true);
                receiver.start();
            } else {
                log.warn("Transport {} is not offered by this host.", transport.value());
                return;
            }
        } catch (Exception e) {
            log.error("Transport {} not opened: {}", transport.value(), e.toString());
            return;
        }
        invoke(Connect.class);
    }

    @Override
    public void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
            if (receiver != null && receiver != Thread.currentThread()) {
                try {
                    receiver.join(1000); // the port is free once its receiver has left
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            receiver = null;
            invoke(Disconnect.class);
        }
    }

    /** Sends one datagram to the configured host and port. */
    @Override
    public void send(byte[] message) {
        DatagramSocket open = socket;
        if (open == null) {
            log.warn("No transport is open, message not sent.");
            return;
        }
        try {
            open.send(new DatagramPacket(message, message.length,
                    InetAddress.getByName(Coerce.toString(context.config().get("host"))),
                    Coerce.toInteger(context.config().get("port"))));
        } catch (Exception e) {
            log.error("Datagram not sent: {}", e.toString());
        }
    }

    private void receive(DatagramSocket bound, String name) {
        byte[] buffer = new byte[65535];
        while (!bound.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                bound.receive(packet);
            } catch (IOException e) {
                return; // closed by stop()
            }
            byte[] msg = Arrays.copyOf(packet.getData(), packet.getLength());
            for (Method method : getClass().getMethods()) {
                Receive receive = method.getAnnotation(Receive.class);
                if (receive == null || !receive.value().equals(name)) {
                    continue;
                }
                try {
                    if (method.getParameterCount() == 3) {
                        method.invoke(this, packet.getAddress().toString(), packet.getPort(), msg);
                    } else {
                        method.invoke(this, msg);
                    }
                } catch (Exception e) {
                    log.error("@Receive {} failed: {}", method.getName(), e.toString());
                }
            }
        }
    }

    private void invoke(Class<? extends Annotation> annotation) {
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                try {
                    method.invoke(this);
                } catch (Exception e) {
                    log.error("@{} {} failed: {}", annotation.getSimpleName(), method.getName(), e.toString());
                }
            }
        }
    }
}
