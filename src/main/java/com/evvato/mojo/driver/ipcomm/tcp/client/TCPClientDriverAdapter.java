/*
 * Runs a TCP client, optionally over TLS, as a driver adapter. start reads host, port and timing
 * settings from the driver configuration, starts an NioEngine and arms a one-shot timer whose
 * event makes the first connect. The engine reports connect, receive and close through the handle
 * methods, which act only on the current client channel. A connect marks the device online,
 * received bytes become RECEIVE events, and a close tears the channel down and arms a new
 * reconnect timer. A keep-alive timeline retries while the link is down, and a second timeline
 * polls the connection every 500 ms.
 */
package com.evvato.mojo.driver.ipcomm.tcp.client;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.common.Coerce;
import com.evvato.mojo.common.NioEngine;
import com.evvato.mojo.common.NioEngineListener;
import com.evvato.mojo.common.time.Timeline;
import com.evvato.mojo.common.time.TimelineListener;
import com.evvato.mojo.common.time.Timer;
import com.evvato.mojo.common.time.TimerListener;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.CommandPath;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.EventPath;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.ParameterPath;
import com.evvato.mojo.driver.ipcomm.util.ConnectionConfiguration;
import com.evvato.mojo.driver.ipcomm.util.SSLContextProvider;
import com.evvato.mojo.thing.driver.adapter.AnnotatedAdapter;

import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.CERTIFICATE;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.HOST;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.KEEPALIVE_INTERVAL;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.PORT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.RECONNECT_TIME;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.TIMEOUT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.TLS_ENABLE;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.CAST;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.DATA;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.EXCEPTION;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.FAULT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.LENGTH;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.VALUE;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engine, timer and timeline callbacks all arrive at this one object, and each handler tells its
 * source apart by comparing the argument with a stored field.
 */
public class TCPClientDriverAdapter extends AnnotatedAdapter
        implements TimelineListener, TimerListener, NioEngineListener {
    private static final Logger log = LoggerFactory.getLogger(TCPClientDriverAdapter.class);
    private InetAddress host;
    private int port;
    /**
     * MIN_VALUE, and null for isTls, mean "not set by a setter"; start fills only such fields from
     * the configuration, so values set before start win. Other negative values keep their meaning:
     * a negative autoReconnect leaves the online state untouched, and a negative keepAlive creates
     * no keep-alive timeline.
     */
    private long autoReconnect = Long.MIN_VALUE;
    private int timeout = Integer.MIN_VALUE;
    private long keepAlive = Long.MIN_VALUE;
    /**
     * The interval of the tlConnected timeline, which checks that the client is still connected.
     */
    private static long DEFAULT_CHECK_CONNECTED = 500;
    private Boolean isTls = null;
    private boolean disconnectRequested = false; // set connect false: no reconnect until connect true

    /**
     * The channel returned by nioEngine.open; engine callbacks for any other channel are ignored
     * by comparing against this field.
     */
    private SocketChannel client;
    private NioEngine nioEngine;
    private SSLContext sslContext = null;
    private com.evvato.mojo.api.security.SecurityManager securityMgr = null;

    /**
     * tlKeepAlive drives reconnect attempts, tlConnected exists only while a connection is up, and
     * tDebounceConnect is a one-shot delay before a connect.
     */
    private Timeline tlKeepAlive;
    private Timeline tlConnected;
    private Timer tDebounceConnect;

    public TCPClientDriverAdapter(DriverContext context) {
        super(context);

    }

    public TCPClientDriverAdapter(DriverContext context, com.evvato.mojo.api.security.SecurityManager securityMgr) {
        super(context);
        this.securityMgr = securityMgr;
    }

    /**
     * Creates and starts an engine the first time it is called. If construction throws, null is
     * returned; if start throws, the assigned but unstarted engine is returned.
     */
    protected NioEngine getNioEngine() {
        if (nioEngine == null) {
            try {
                nioEngine = new NioEngine(this);
                nioEngine.start();
            } catch (IOException e) {
                log.error("Exception at getNioEngine() {} {}.", e.getClass(), e.getLocalizedMessage());
            }
        }
        return nioEngine;
    }

    @Override
    public void start() {
        super.start();

        try {
            // Driver Config Props
            host = context.config().has(HOST) ? InetAddress.getByName(Coerce.toString(context.config().get(HOST))) : null;
            port = Coerce.toInteger(context.config().get(PORT));
            if (autoReconnect == Long.MIN_VALUE) {
                autoReconnect = Coerce
                        .toInteger(context.config().get(RECONNECT_TIME,
                                ConnectionConfiguration.DEFAULT_AUTO_RECONNECT));
            }
            if (keepAlive == Long.MIN_VALUE) {
                keepAlive = Coerce.toInteger(
                        context.config().get(KEEPALIVE_INTERVAL, ConnectionConfiguration.DEFAULT_KEEPALIVE));
            }
            if (timeout == Integer.MIN_VALUE) {
                timeout = Coerce.toInteger(
                        context.config().get(TIMEOUT, ConnectionConfiguration.DEFAULT_TIMEOUT));
            }
            if (isTls == null) {
                isTls = Coerce.toBoolean(context.config().get(TLS_ENABLE, false));
            }
            // The engine must exist before enableTLS and before the timer fires, because doConnect
            // uses it without a null check.
            nioEngine = new NioEngine(this);
            nioEngine.start();

            if (Boolean.TRUE.equals(isTls)) {
                String certificate = Coerce.toString(context.config().get(CERTIFICATE));
                // A null context leaves isTls true with sslContext null. doConnect then refuses to
                // connect, so a bad certificate blocks connecting instead of falling back to plain
                // TCP.
                sslContext = SSLContextProvider.getTrustedContext(certificate, securityMgr);
                if (sslContext != null) {
                    nioEngine.enableTLS(sslContext);
                } else {
                    log.error(
                            "TLS not enabled!  Invalid certificate file submitted in the Configuration." + "  Certificate property must be 64-Bit PEM formatted string.");
                }
            }

            // Async Open Connection
            if (autoReconnect > 0) {
                // The old timer is cancelled first so a repeated start does not leave a second
                // timer that could fire another connect.
                if (tDebounceConnect != null) {
                    tDebounceConnect.cancel();
                }
                tDebounceConnect = null;

                // Example: with autoReconnect 5000, the first connect attempt waits one 5000
                // period on this timer and then runs through handleTimerEvent. With 0 or less no
                // timer is armed, so the first connect must come from setting CONNECT to true.
                tDebounceConnect = new Timer(this, autoReconnect);
                tDebounceConnect.start();
            }
        } catch (Exception e) {
            log.error("Exception at start() {} {}.", e.getClass().getSimpleName(), e.getLocalizedMessage());
        }
    }

    @Override
    public void stop() {
        host = null; // clear to prevent reconnect
        sslContext = null;
        isTls = null;

        SocketChannel channel = client; // the other of stop() and onDisconnect() may clear client meanwhile
        if (channel != null) {
            nioEngine.close(channel);
            try {
                channel.close();
            } catch (IOException ie) {
                // ignored, the channel is discarded
            }
        }

        // The engine is stopped after the channel is closed, then dropped, so the next start
        // builds a new one.
        if (nioEngine != null) {
            nioEngine.stop();
        }
        nioEngine = null;

        client = null;
        if (tlKeepAlive != null) {
            tlKeepAlive.kill();
        }
        tlKeepAlive = null;
        if (tlConnected != null) {
            tlConnected.kill();
        }
        tlConnected = null;

        if (tDebounceConnect != null) {
            tDebounceConnect.cancel();
        }
        tDebounceConnect = null;

        // Marks the device offline whatever autoReconnect is, unlike onDisconnect.
        online(false);
        super.stop();
    }

    // Property/Command Delegation
    public boolean set(String path, Object value) {
        log.debug("set({})", path);
        // Only CONNECT is handled; any other path falls through to the warning and returns false.
        switch (ParameterPath.fromString(path)) {
            case CONNECT:
                // The flag is recorded before acting so that later timer and timeline events see
                // it. False blocks keep-alive and debounce reconnects until CONNECT true clears
                // it.
                disconnectRequested = !Boolean.TRUE.equals(Coerce.toBoolean(value));
                if (Boolean.TRUE.equals(Coerce.toBoolean(value))) {
                    doConnect();
                } else {
                    doDisconnect();
                }
                return true;
        }
        log.warn("The parameter path [{}] is not supported.", path);
        return false;
    }

    public boolean call(String path, Map<String, Object> args) {
        log.debug("call({})", path);
        switch (CommandPath.fromString(path)) {
            case SEND:
                // Only a non-empty byte[] passes, even when CAST is set; with CAST true those
                // bytes go through Coerce.toString and the String overload.
                if (!(args.get(DATA) instanceof byte[]) || ((byte[]) args.get(DATA)).length <= 0) {
                    log.error("Invalid argument [{}={}] for command [{}].", DATA, args.get(DATA), path);
                    return false;
                }

                if (Boolean.TRUE.equals(Coerce.toBoolean(args.get(CAST)))) {
                    send(Coerce.toString(args.get(DATA)));
                } else {
                    send(Coerce.toByteArray(args.get(DATA)));
                }
                return true;
            case DEVICEONLINE:
                // Sets the online flag directly without touching the socket; for example, value
                // false marks the device offline while staying connected.
                online(Boolean.TRUE.equals(Coerce.toBoolean(args.get(VALUE))));
                return true;
        }
        log.warn("The command path [{}] is not supported.", path);
        return false;
    }

    // Async Send
    public void send(String message) {
        log.debug("send(<String>({}))", message.length());

        if (!isOnline()) {
            dispatchError("Device is offline, <String> message not sent " + message);
            return;
        }
        // The online flag and the socket are separate. If the flag says online but the channel is
        // gone or closed, the flag is reset and the message is dropped without a fault event.
        if ((client == null) || (!client.isOpen())) {
            online(false);
            return;
        }

        try {
            this.nioEngine.send(this.client, message);
        } catch (Exception e) {
            log.error("Exception at client write <String> {} {}.", e.getClass(), e.getLocalizedMessage());
            dispatchError(e);
        }
    }

    // Async Send
    @Override
    public void send(byte[] message) {
        log.debug("send(<byte[{}]>)", message.length);

        if (!isOnline()) {
            // The fault text decodes the bytes with the platform default charset.
            dispatchError("Device is offline, <bytes[]> message not sent " + new String(message));
            return;
        }
        if ((client == null) || (!client.isOpen())) {
            online(false);
            return;
        }

        // Async Write
        try {
            this.nioEngine.send(this.client, message);
        } catch (Exception e) {
            log.error("Exception at client write <bytes[]> {} {}.", e.getClass(), e.getLocalizedMessage());
            dispatchError(e);
        }
    }

    /**
     * Only logs an accept reported on the client channel; no other action is taken.
     */
    public void handleAccept(SocketChannel sc) {
        // Manage Sockets
        if (sc.equals(client)) {
            log.warn("handleAccept()");
        }
    }

    public void handleClose(SocketChannel sc, Exception ex) {
        // ex is dereferenced here, so callers must pass a non-null exception; handleTimelineEvent
        // passes a new ClosedChannelException.
        log.warn("handleClose({}, {} {})", sc, ex.getClass().getSimpleName(), ex.getLocalizedMessage());

        // Closes on stale channels are ignored, so the close of an earlier connection cannot tear
        // down the current one.
        if (sc.equals(client)) {
            dispatchError(ex);
            onDisconnect();

            // The check timeline is killed after onDisconnect so it cannot report the same closed
            // channel again.
            if (tlConnected != null) {
                tlConnected.kill();
            }
            tlConnected = null;
        }
    }

    public void handleConnect(SocketChannel sc) {
        if (sc.equals(client)) {
            onConnect();
            // Created once per connection; handleClose clears it, so the next connect creates a
            // new one.
            if (tlConnected == null) {
                tlConnected = new Timeline(this, new long[] { DEFAULT_CHECK_CONNECTED }, true, -1);
                tlConnected.start();
            }
        }
    }

    public void handleReceive(SocketChannel sc, byte[] data, int read) {
        if (sc.equals(client)) {
            log.debug("handleReceive(<byte[{}]>)", read);
            // Copies only the bytes actually read. For example, read 3 into a 1024-byte buffer
            // gives a 3-byte array.
            onReceive(Arrays.copyOfRange(data, 0, read), read);
        }
    }

    public void handleLog(byte[] data, int length, SocketChannel sc, Boolean bIsTransmit) {
        if (sc.equals(client)) {
            log.debug("handleLog() {} {}", Arrays.copyOfRange(data, 0, length), bIsTransmit);
        }
    }

    public void handleTimelineEvent(Timeline timeline) {
        // A keep-alive tick reconnects only if no disconnect was requested and the client is
        // missing or not connected. A check tick that finds the client not connected is treated as
        // a close.
        if (timeline.equals(tlKeepAlive) && !disconnectRequested && (client == null || !client.isConnected())) {
            doConnect();
        } else if (timeline.equals(tlConnected) && (client == null || !client.isConnected())) {
            handleClose(client, new ClosedChannelException());
        }
    }

    public void handleTimerEvent(Timer timer) {
        // The debounce timer connects under the same conditions as a keep-alive tick.
        if (timer.equals(tDebounceConnect) && !disconnectRequested && (client == null || !client.isConnected())) {
            doConnect();
        }
    }

    protected void doConnect() {
        log.debug("doConnect()");

        // check for invalid starting criteria
        if (host == null) {
            log.error("Error at doConnect() - Host has not been set in the Configuration.");
            dispatchError("Host has not been set in the Configuration");
            if (tlKeepAlive != null) {
                tlKeepAlive.kill();
                tlKeepAlive = null;
            }
            return;
        }

        if (port <= 0) {
            log.error("Error at doConnect() - Port has not been set in the Configuration.");
            dispatchError("Port has not been set in the Configuration");
            if (tlKeepAlive != null) {
                tlKeepAlive.kill();
                tlKeepAlive = null;
            }
            return;
        }

        // TLS is requested but no context was loaded. The method returns without touching the
        // timelines, so an existing keep-alive timeline keeps ending up here on each tick.
        if (Boolean.TRUE.equals(isTls) && sslContext == null) {
            log.error("Error at doConnect() - TLS is set but its certificate was not loaded.");
            dispatchError("TLS not enabled, invalid certificate in the Configuration");
            return;
        }

        // Refresh keepalive
        if (tlKeepAlive == null && keepAlive >= 0) {
            tlKeepAlive = new Timeline(this, new long[] { keepAlive }, true, -1);
            tlKeepAlive.start();
        }

        // Check for existing connection
        if (client != null && client.isConnected()) {
            log.debug("Client is already connected.");

        } else if (client != null && client.isConnectionPending()) {
            log.debug("Client connection is pending.");

        } else {
            log.info("Initiating client connection {}:{}", host, port);
            try {
                // A stale channel that is neither connected nor pending is closed before a new one
                // replaces it. If close or open throws, the fault is dispatched and client may
                // still refer to the old channel.
                if (client != null) {
                    client.close();
                }
                client = nioEngine.open(host, port);

            } catch (Exception e) {
                log.error("Exception at doConnect() {} {}", e.getClass(), e.getLocalizedMessage());
                dispatchError(e);
            }
        }
    }

    protected void onConnect() {
        log.info("Connection opened");
        // CONNECT is updated only when the driver declares that parameter; onDisconnect does the
        // same.
        if (driver().parameters().contains(ParameterPath.CONNECT.toString())) {
            update(ParameterPath.CONNECT.toString(), true);
        }
        // A negative autoReconnect leaves the online flag to callers, for example the DEVICEONLINE
        // command.
        if (autoReconnect >= 0) {
            online(true);
        }

        // A successful connect cancels any pending debounce timer so it cannot start a second
        // connect.
        if (tDebounceConnect != null) {
            tDebounceConnect.cancel();
        }
        tDebounceConnect = null;
    }

    protected void doDisconnect() {
        log.debug("doDisconnect()");

        // Unlike onDisconnect, this does not close or clear the channel itself.
        if (client != null) {
            nioEngine.close(client);
        }

        // Stop keep-alive, no retry until connect true
        if (tlKeepAlive != null) {
            tlKeepAlive.set(0L);
        }

        // Cancelled but not cleared here; start and onConnect later cancel or replace it.
        if (tDebounceConnect != null) {
            tDebounceConnect.cancel();
        }
    }

    protected void onDisconnect() {
        log.info("Connection closed");

        SocketChannel channel = client; // the other of stop() and onDisconnect() may clear client meanwhile
        if (channel != null) {
            nioEngine.close(channel);
            try {
                channel.close();
            } catch (IOException ie) {
                // ignored, the channel is discarded
            }
        }
        // Cleared so that send and the engine callbacks treat later events as belonging to no
        // connection.
        client = null;

        // Stop keep-alive, retry later
        if (tlKeepAlive != null) {
            tlKeepAlive.set(0L);
        }
        if (tDebounceConnect != null) {
            tDebounceConnect.cancel();
        }
        tDebounceConnect = null;

        if (driver().parameters().contains(ParameterPath.CONNECT.toString())) {
            update(ParameterPath.CONNECT.toString(), false);
        }

        log.debug("reconnect: {}", autoReconnect);
        // Example: with autoReconnect 2000, the device goes offline and a new 2000 timer is armed,
        // whose event calls doConnect unless CONNECT false was set. With -1 nothing is armed and
        // online is left as it is.
        if (autoReconnect >= 0) {
            online(false);
            if (host != null) { // host is cleared by stop()
                tDebounceConnect = new Timer(this, autoReconnect);
                tDebounceConnect.start();
            }
        }
    }

    /**
     * synchronized together with notifyAll wakes threads waiting on this adapter's monitor once
     * the RECEIVE event has been dispatched.
     */
    protected synchronized void onReceive(byte[] response, int read) {
        log.debug("onReceive(<byte[{}]) -> {}", read, response);
        Map<String, Object> args = new HashMap<>();
        args.put(DATA, response);
        args.put(LENGTH, read);
        dispatch(EventPath.RECEIVE.toString(), args);

        notifyAll();
    }

    // Fault Dispatcher
    private void dispatchError(Exception e) {
        // Uses the class name when the exception has no message, so FAULT is never null. For
        // example, a new ClosedChannelException sets both FAULT and EXCEPTION to
        // ClosedChannelException.
        dispatchError(e.getLocalizedMessage() == null ? e.getClass().getSimpleName() : e.getLocalizedMessage(),
                e.getClass().getSimpleName());
    }

    private void dispatchError(String fault) {
        dispatchError(fault, "");
    }

    private void dispatchError(String fault, String exception) {
        // Faults are dropped silently if the driver declares no FAULT event.
        if (driver().events().contains(EventPath.FAULT.toString())) {
            Map<String, Object> args = new HashMap<>();
            args.put(FAULT, fault);
            args.put(EXCEPTION, exception);
            dispatch(EventPath.FAULT.toString(), args);
        }
    }

    // Standard Configuration Properties
    public void setAutoReconnect(long autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setKeepAlive(long keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * stop resets isTls to null, so the next start reads TLS_ENABLE again unless this setter is
     * called first; the other setter values survive stop.
     */
    public void setIsTls(Boolean isTls) {
        this.isTls = isTls;
    }

}
