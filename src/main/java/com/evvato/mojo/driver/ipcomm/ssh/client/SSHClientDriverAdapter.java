/*
 * Implements an SSH client adapter that keeps a connection open through an SSHConnection and turns
 * its callbacks into driver events. start gathers the buffer, timeout, session, key-exchange and
 * authentication settings into one SSHConnectionConfiguration. With a positive reconnect delay,
 * start also arms a timer whose event makes the first doConnect call. The connection reports back
 * through the ISSHConnectionListener methods: received bytes become receive events, status changes
 * drive onConnect and onDisconnect, and errors become fault events. Retries come from two sources,
 * a keep-alive timeline created by doConnect and a reconnect timer re-armed in onDisconnect, and
 * both check disconnectRequested, so connect false stops retries until connect true.
 */
package com.evvato.mojo.driver.ipcomm.ssh.client;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.common.Coerce;
import com.evvato.mojo.common.time.Timeline;
import com.evvato.mojo.common.time.TimelineListener;
import com.evvato.mojo.common.time.Timer;
import com.evvato.mojo.common.time.TimerListener;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.CommandPath;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.EventPath;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.ParameterPath;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments;
import com.evvato.mojo.driver.ipcomm.ssh.util.SSHAuthConfiguration;
import com.evvato.mojo.driver.ipcomm.ssh.util.SSHConnectionConfiguration;
import com.evvato.mojo.driver.ipcomm.util.ConnectionConfiguration;
import com.evvato.mojo.driver.ipcomm.util.ConnectionState;
import com.evvato.mojo.thing.driver.adapter.AnnotatedAdapter;

import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.BUFFER_SIZE;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.HOST;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.KEEPALIVE_INTERVAL;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.PASSWORD;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.PORT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.RECONNECT_TIME;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.TIMEOUT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.USERNAME;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.DATA;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.EXCEPTION;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.FAULT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.LENGTH;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.VALUE;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.plexus.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the SSH client
 */
public class SSHClientDriverAdapter extends AnnotatedAdapter 
        implements TimelineListener,
                   TimerListener,
                   ISSHConnectionListener {
    private final static Logger log = LoggerFactory.getLogger(SSHClientDriverAdapter.class);
    
    private String host;
    private int port;
    
    // Connection specific configuration parameters
    private long    autoReconnect  = Long.MIN_VALUE;    // Milliseconds, Negative values indicate 'never'
    /**
     * Long.MIN_VALUE means not set yet, so a value from setKeepAlive before start overrides the
     * configuration; the other fields with MIN_VALUE or null defaults work the same way.
     */
    private long    keepAlive      = Long.MIN_VALUE;    // Milliseconds, Negative values indicate 'don't'
    private int     sessionIdle    = Integer.MIN_VALUE; // Milliseconds
    private Boolean legacyKex      = null;
    private boolean disconnectRequested = false;            // set connect false: no reconnect until connect true
    // Protocol specific configuration parameters
    private int     bufferSize     = Integer.MIN_VALUE; // Bytes (reception buffer size)
    /**
     * stop does not restore these sentinels, so values read on the first start are reused on later
     * starts and the configuration is not read again for them.
     */
    private int     timeout        = Integer.MIN_VALUE; // Milliseconds (initial connection timeout)

    /**
     * Created on first use in doConnect and set to null in onDisconnect and stop, so a connect
     * after a close builds a new SSHConnection.
     */
    private SSHConnection client = null;
    /**
     * Built in start, passed to each SSHConnection created afterwards, and cleared by stop.
     */
    private SSHConnectionConfiguration connectionConfig = null;
    
    // Timers
    private Timeline tlKeepAlive;
    /**
     * Pending delayed reconnect; it is null when no reconnect is scheduled.
     */
    private Timer tDebounceConnect;

    /**
     * Default constructor
     * 
     * @param c The driver context.
     */
    public SSHClientDriverAdapter (DriverContext c) {
        super(c);
    }
    
    /**
     * Start the adapter.
     */
    public void start () {
        super.start();
        
        try {
            this.host = Coerce.toString(context.config().get(HOST));
            // The port falls back to SSHConnection.DEFAULT_PORT when the configuration does not
            // set one.
            this.port = Coerce.toInteger(context.config().get(PORT, SSHConnection.DEFAULT_PORT));
            
            // 1. Set configuration
            // a. Connection specific
            this.connectionConfig = new SSHConnectionConfiguration();
            
            // b. Protocol specific (and transport level)
            if (bufferSize == Integer.MIN_VALUE)
                this.bufferSize = Coerce.toInteger(context.config().get(BUFFER_SIZE, SSHConnection.DEFAULT_BUFFER_SIZE));
            this.connectionConfig.setBufferSize(this.bufferSize);
            
            if (timeout == Integer.MIN_VALUE)
                this.timeout = Coerce.toInteger(context.config().get(TIMEOUT, SSHConnection.DEFAULT_CONNECT_TIMEOUT));
            this.connectionConfig.setTimeout(this.timeout);
            
            // 2. Set configuration
            // a. Connection specific
            if (autoReconnect == Long.MIN_VALUE)
                this.autoReconnect = Coerce.toInteger(context.config().get(RECONNECT_TIME, ConnectionConfiguration.DEFAULT_AUTO_RECONNECT));
            // The reconnect and keep-alive values are coerced as integers and widened to long, so
            // the configured milliseconds must fit in an int.
            if (keepAlive == Long.MIN_VALUE)
                this.keepAlive = Coerce.toInteger(context.config().get(KEEPALIVE_INTERVAL, ConnectionConfiguration.DEFAULT_KEEPALIVE));
            
            // b. Session specific
            if (sessionIdle == Integer.MIN_VALUE)
                this.sessionIdle = Coerce.toInteger(context.config().get("sessionidle", SSHConnection.DEFAULT_SESSION_TIMEOUT));
            // Session idle, legacy key exchange, auth timeout, private key and passphrase are read
            // under literal key names instead of ConfigurationPaths constants.
            this.connectionConfig.setSessionIdle(this.sessionIdle);            
            if (legacyKex == null)
                this.legacyKex = Coerce.toBoolean(context.config().get("legacykex", false));
            this.connectionConfig.setLegacyKex(this.legacyKex);
            
            // c. Authorisation specific
            SSHAuthConfiguration authConfig = new SSHAuthConfiguration();
            authConfig.setUsername(Coerce.toString(context.config().get(USERNAME)));
            authConfig.setAuthTimeOut(Coerce.toInteger(context.config().get("authtimeout", SSHConnection.DEFAULT_AUTH_TIMEOUT)));
            String password = Coerce.toString(context.config().get(PASSWORD));
            String privatekey = Coerce.toString(context.config().get("privatekey"));
            String passphrase = Coerce.toString(context.config().get("passphrase"));
            // Password and private key are each set only when non-empty, so both can be
            // configured; the passphrase is passed only together with a private key.
            if (!StringUtils.isEmpty(password))
                authConfig.setPassword(password);
            if (!StringUtils.isEmpty(privatekey)) {
                authConfig.setPrivateKey(privatekey);
                authConfig.setPassphrase(passphrase);
            }
            // Authentication settings are rebuilt from the configuration on every start, unlike
            // the sentinel-guarded settings above.
            this.connectionConfig.setAuth(authConfig);
                
            // 3. Configure the auto reconnect timer...
            if (autoReconnect > 0) {
                // Any pending timer is cancelled before a new one is armed, so repeated starts do
                // not stack reconnect timers.
                if (tDebounceConnect != null)
                    tDebounceConnect.cancel();
                 
                tDebounceConnect = null;
                // This timer is what connects the adapter on its own after start; with a reconnect
                // of zero or less nothing connects until connect is set true.
                tDebounceConnect = new Timer(this, autoReconnect);
                tDebounceConnect.start();
            }
        }
        catch (Exception e) { 
            // Failures are only logged, so settings read before the exception keep their values
            // and the reconnect timer may not have been armed.
            log.error("Exception at start() {} {}.", e.getClass(), e.getLocalizedMessage()); 
        }
    }
    
    /**
     * Stop the adapter. Disconnect the socket and kill the timers.
     */ 
    public void stop () {
        // Host is cleared first, so a timer that still fires makes doConnect return early instead
        // of opening a new connection.
        this.host = null;
        this.connectionConfig = null;
        
        if (this.client != null)
            this.client.stop(true);
        this.client = null;
        
        if (tlKeepAlive != null)          tlKeepAlive.kill();
        tlKeepAlive = null;
        
        if (tDebounceConnect != null)     tDebounceConnect.cancel();
        tDebounceConnect = null;
        
        // stop goes offline directly without calling onDisconnect, so the connect parameter is not
        // updated here.
        online(false);
        super.stop();
    }

    /**
     * Process changes
     */
    public boolean set (String path, Object value) {
        log.debug("set({}, {})", path, value);

        switch (ParameterPath.fromString(path)) {
            case CONNECT:
                // The flag is recorded before acting, so the timer handlers stop retrying after
                // connect false and resume after connect true.
                disconnectRequested = !Boolean.TRUE.equals(Coerce.toBoolean(value));
                if (Boolean.TRUE.equals(Coerce.toBoolean(value)))   doConnect();
                else                                                doDisconnect();
                return true;
                
            default:
                log.warn("The parameter path [{}] is not supported.", path);
                return false;
        }
    }
    
    
    public boolean call (String path, Map<String, Object> args) {
        log.debug("call({})", path);

        switch (CommandPath.fromString(path)) {
            case SEND:
                if  (args.get(PathArguments.DATA) instanceof byte[] 
                    && ((byte[]) args.get(PathArguments.DATA)).length > 0) {
                    // Only non-empty byte arrays are accepted, and unlike the HTTP adapter there
                    // is no cast option.
                    send(Coerce.toByteArray(args.get(PathArguments.DATA)));
                    return true;
                }
                else {
                    log.error("Invalid argument [{}={}] for command [{}].", PathArguments.DATA, args.get(PathArguments.DATA), path);
                    return false;
                }
                
            case DEVICEONLINE:
                // Forces the online state without touching the connection.
                online(Boolean.TRUE.equals(Coerce.toBoolean(args.get(VALUE))));
                return true;
                
            default:
                log.warn("The command path [{}] is not supported.", path);
                return false;
        }
    }
    
            
    /**
     * Sends a byte message when the device is online.
     * 
     * @param message
     */
    @Override
    public void send (byte[] message)   {
        log.debug("send(<byte[{}]>)", message.length);
        
        // While online but without a connected client the message is dropped with no fault; only
        // offline sends produce one.
        if (isOnline()) {
            try {
                if(client != null && client.isConnected()) {
                    client.send(message);
                }
            }
            catch (Exception e) {
                log.error("Exception at send(<byte[]>) {} {}.", e.getClass(), e.getLocalizedMessage());
                dispatchError(e);
            }
        }
        else
            dispatchError("Device is offline, message not sent " + new String(message)); 
    }
    
    /**
     * Implemented ISSHConnectionListener method.
     * 
     * @param readBuff
     */
    @Override
    public void handleReceive (int bytesRead, byte[] readBuff){
        log.debug("handleReceive(<byte[{}]>)", bytesRead);
        // Only the bytes read are copied, so 5 bytes from a 1024-byte buffer give a 5-element
        // array that does not share the connection's read buffer.
        onReceive(Arrays.copyOfRange(readBuff, 0, bytesRead), bytesRead);
    }
    
    /**
     * Implemented ISSHConnectionListener method.
     * 
     * @param status
     */
    @Override
    public void handleSocketStatus (ConnectionState status) {
        log.debug("handleSocketStatus({})", status);
        
        // CONNECTED and CLOSED drive the normal lifecycle, the failure states raise a fault named
        // after the state and then run doDisconnect, and any other state is ignored.
        switch(status) {
            case CONNECTED: 
                onConnect(); 
                break;
            case CLOSED:
                onDisconnect(); 
                break;
            case FAILED_CONNECT:
            case AUTH_FAILED:
            case TIMEOUT:
            case INVALID_HOST:
                dispatchError(status.toString());
                doDisconnect();
                break;
            default:
                break;
        }
    }

    @Override
    public void handleConnectionError(String message, String exception) {
        dispatchError(message, exception);
    }
    
    @Override
    public void handleConnectionError(Exception exception) {
        dispatchError(exception);
    }
    
    public void handleTimelineEvent (Timeline timeline) {
        // A keep-alive tick reconnects only when no disconnect was requested and no client is
        // connected, so ticks while connected do nothing.
        if      (timeline.equals(tlKeepAlive) && !disconnectRequested
            && (client == null || !client.isConnected()))        doConnect();
    }
    
    public void handleTimerEvent (Timer timer) {
        // The reconnect timer applies the same two checks before it calls doConnect.
        if      (timer.equals(tDebounceConnect) && !disconnectRequested
            && (client == null || !client.isConnected()))        doConnect();
    }


    /**
     * Knock the door and see if someone will answer
     */
    protected void doConnect () {
        log.debug("doConnect()");
        
        // A missing host also kills the keep-alive timeline, so it stops retrying with no host to
        // reach.
        if (host == null) {
            log.error("Error at doConnect() - Host has not been set in the Configuration.");
            dispatchError("Host has not been set in the Configuration");
            
            if (tlKeepAlive != null) {
                tlKeepAlive.kill();
                tlKeepAlive = null;       
            }

            return;
        }
        
        // Periodically retry the connection while it is down
        if (tlKeepAlive == null && keepAlive >= 0)         {
            // The timeline is created once, on the first attempt, with keepAlive as its single
            // step; a negative keepAlive skips it, and zero is accepted.
            tlKeepAlive = new Timeline(this, new long[] {keepAlive}, true, -1);
            tlKeepAlive.start();
        }

        // This return comes after the timeline is started, so repeated connect requests on a live
        // connection change nothing else.
        if (client != null && client.isConnected()) {
            log.debug("Client is already connected.");
            return;
        }

        // An existing but disconnected client is reused; only onDisconnect and stop discard it.
        if (client == null)         
            client = new SSHConnection(host, port, connectionConfig, this);

        log.info("Initiating client connection {}:{}", host, port);
        // The outcome is reported through handleSocketStatus, where CONNECTED leads to onConnect
        // and failure states lead to a fault.
        client.connect();
    }

    protected void onConnect () {
        log.debug("Connection opened");
        
        if (driver().parameters().contains(ParameterPath.CONNECT.toString()))
            update(ParameterPath.CONNECT.toString(), true);
               
        // With a negative autoReconnect the connection opens without marking the device online, so
        // send reports offline unless online was set some other way, such as the deviceonline
        // command.
        if (autoReconnect >= 0)
            online(true);
        
        // A successful connection cancels any pending reconnect timer.
        if (tDebounceConnect != null)    tDebounceConnect.cancel();
        tDebounceConnect = null;
    }
    
    protected void doDisconnect () {
        log.debug("doDisconnect()");
        
        // The client is asked to disconnect but the reference is kept; it is dropped in
        // onDisconnect.
        if (client != null)     client.disconnect();
        // The timeline is set to 0 instead of killed, so the field stays non-null and doConnect
        // does not create a second one.
        if (tlKeepAlive != null)       tlKeepAlive.set(0);
        if (tDebounceConnect != null)  tDebounceConnect.cancel();
    }
    
    protected void onDisconnect () {
        log.warn("Connection closed");

        // The old client is disconnected and dropped, so the next doConnect builds a new
        // SSHConnection.
        if (client != null)     client.disconnect();
        client = null;
        if (tlKeepAlive != null)       tlKeepAlive.set(0);
        if (tDebounceConnect != null)  tDebounceConnect.cancel();
        tDebounceConnect = null;
        
        if (driver().parameters().contains(ParameterPath.CONNECT.toString()))
            update(ParameterPath.CONNECT.toString(), false);
        
        log.debug("reconnect: {}", autoReconnect);
        // With autoReconnect of zero or more the device goes offline and, if stop has not cleared
        // host, a timer is armed; for example 5000 triggers handleTimerEvent after 5000 ms, which
        // reconnects unless disconnectRequested is set. A negative value arms nothing and leaves
        // the online state alone.
        if (autoReconnect >= 0) {
            online(false);
            
            if (host != null) {
                tDebounceConnect = new Timer(this, autoReconnect);
                tDebounceConnect.start();
            }
        }
    }
    
    /**
     * Synchronized because notifyAll requires holding this object's monitor, and notifyAll wakes
     * threads waiting on the adapter after each receive event is dispatched.
     */
    protected synchronized void onReceive (byte[] response, int read) {
        log.debug("onReceive(<byte[{}]) -> {}", read, response);

        Map<String, Object> args = new HashMap<>();
        args.put(DATA,   response);
        args.put(LENGTH, read);
        dispatch(EventPath.RECEIVE.toString(), args);

        this.notifyAll();
    }
    
    
    /**
     * Dispatch a fault event
     *
     * @param e
     */
    private void dispatchError (Exception e) {
        dispatchError(e.getLocalizedMessage(), e.getClass().getSimpleName());
    }

    private void dispatchError (String fault) {
        dispatchError(fault, null);
    }

    private void dispatchError (String fault, String exception) {
        // Faults are dropped when the driver declares no fault event; the exception name is added
        // only when it is non-empty.
        if(driver().events().contains(EventPath.FAULT.toString())) {
            Map<String, Object> args = new HashMap<>();
            args.put(FAULT, fault);
            if(!StringUtils.isEmpty(exception)) {
                args.put(EXCEPTION, exception);
            }
            dispatch(EventPath.FAULT.toString(), args);
        }
    }
    

    // -----------------------------------------------------------------
    // Connection configuration
    // -----------------------------------------------------------------
    /**
     * Configure the delay, in milliseconds, before attempting to reconnect.
     * 
     * @param autoReconnect Milliseconds, Negative values indicate 'never' attempt to reconnect
     */
    public void setAutoReconnect(long autoReconnect) {
        // A value set before start overrides the configuration, and because onConnect and
        // onDisconnect read the field live, a later change applies at the next connection event.
        this.autoReconnect = autoReconnect;
    }
    
    /**
     * Configure the interval, in milliseconds, at which a lost connection is re-established.
     * 
     * @param keepAlive Milliseconds, Negative values indicate 'don't'
     */
    public void setKeepAlive(long keepAlive) {
        // Used only when doConnect first creates the keep-alive timeline; an existing timeline is
        // not rebuilt with the new interval.
        this.keepAlive = keepAlive;
    }
    
    /**
     * Configure the inactivity timeout for SSH sessions.
     * 
     * @param sessionIdle Milliseconds, default is 10 minutes
     */
    public void setSessionIdle(int sessionIdle) {
        // Copied into connectionConfig only during start, so it affects connections built after
        // the next start.
        this.sessionIdle = sessionIdle;
    }
    
    /**
     * Configure whether or not legacy Key Exchange algorithms are used.
     * 
     * @param legacyKex Flag indicating whether to use legacy Key Exchange algorithms.
     */
    public void setLegacyKex(Boolean legacyKex) {
        // Passing null makes the next start read the legacykex configuration entry again.
        this.legacyKex = legacyKex;
    }
    
    // -----------------------------------------------------------------
    // Protocol configuration
    // -----------------------------------------------------------------
    /**
     * Configure the buffer size, in bytes for packet reading. 
     * 
     * @param bufferSize Reception buffer size
     */
    public void setBufferSize(int bufferSize) {
        // Applied to connectionConfig only during start.
        this.bufferSize = bufferSize;
    }
    
    /**
     * Configure the socket timeout when first connected.
     * 
     * @param timeout Milliseconds
     */
    public void setTimeout(int timeout) {
        // Applied to connectionConfig only during start, as the initial connection timeout.
        this.timeout = timeout;
    }
}
