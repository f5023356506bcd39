/*
 * Drives a WebSocket client connection for the driver framework. start reads host, port, path,
 * reconnect delay, keep-alive interval, timeout, TLS, header and proxy settings from configuration
 * and may arm a reconnect timer. doConnect builds the endpoint lazily through getClient and opens
 * it. The endpoint callbacks (handleOpen, handleClose, handleMessage, handleError) feed onConnect,
 * onDisconnect, onReceive and dispatchError, which update the CONNECT parameter, the online flag
 * and the RECEIVE and FAULT events. A keep-alive timeline and a debounce timer both call doConnect
 * again while no open client exists and no disconnect has been requested.
 */
package com.evvato.mojo.driver.ipcomm.ws.client;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.common.Coerce;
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
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.HEADERS;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.HOST;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.KEEPALIVE_INTERVAL;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.PATH;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.PORT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.PROXY;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.RECONNECT_TIME;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.TIMEOUT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.TLS_ENABLE;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.CAST;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.DATA;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.EXCEPTION;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.FAULT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.LENGTH;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.VALUE;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.codehaus.plexus.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Websocket Client
 *
 */
public class WSClientDriverAdapter extends AnnotatedAdapter implements TimelineListener, TimerListener, WSClientEndpoint.WebSocketClientHandler {

    private static final Logger log = LoggerFactory.getLogger(WSClientDriverAdapter.class);

    private String host;
    private int port;
    private String path;

    /**
     * Long.MIN_VALUE, Integer.MIN_VALUE and null mark a setting as unset, so start reads
     * configuration only for values that no setter has supplied. An autoReconnect below zero turns
     * off reconnect handling, and a keepAlive below zero skips the keep-alive timeline.
     */
    private long autoReconnect = Long.MIN_VALUE;
    private int timeout        = Integer.MIN_VALUE;
    private long keepAlive     = Long.MIN_VALUE;
    private Boolean tlsEnabled = null;
    private String[] httpHeaders = null;
    private Proxy proxy = null;
    /**
     * Both timer callbacks read this flag, so neither of them reopens the link after set(CONNECT,
     * false).
     */
    private boolean disconnectRequested = false; // set connect false: no reconnect until connect true

    /**
     * Created lazily by getClient and set back to null by onDisconnect and stop, so the next
     * doConnect builds a fresh endpoint with the current headers, proxy and TLS settings.
     */
    private WSClientEndpoint client = null;

    private SSLContext sslContext = null;

    /**
     * Optional. When it is present and lists the configured certificate name, its SSL context is
     * used instead of parsing CERTIFICATE as PEM text.
     */
    private com.evvato.mojo.api.security.SecurityManager securityMgr = null;

    // keep alive timer
    private Timeline tlKeepAlive;

    /**
     * Started by start and by onDisconnect with the autoReconnect delay; it is cancelled once a
     * connection opens or a disconnect is requested.
     */
    private Timer tDebounceConnect;

    public WSClientDriverAdapter(DriverContext context) {
        super(context);
    }

    public WSClientDriverAdapter(DriverContext context, com.evvato.mojo.api.security.SecurityManager securityMgr) {
        super(context);
        this.securityMgr = securityMgr;
    }

    @Override
    public void start() {
        super.start();
        try {
            host = Coerce.toString(context.config().get(HOST));
            port = Coerce.toInteger(context.config().get(PORT));
            path = Coerce.toString(context.config().get(PATH));
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (autoReconnect == Long.MIN_VALUE) {
                autoReconnect = Coerce.toInteger(context.config().get(RECONNECT_TIME, ConnectionConfiguration.DEFAULT_AUTO_RECONNECT));
            }

            if (keepAlive == Long.MIN_VALUE) {
                keepAlive = Coerce.toInteger(context.config().get(KEEPALIVE_INTERVAL, ConnectionConfiguration.DEFAULT_KEEPALIVE));
            }

            if (timeout == Integer.MIN_VALUE) {
                timeout = Coerce.toInteger(context.config().get(TIMEOUT, ConnectionConfiguration.DEFAULT_TIMEOUT));
            }

            if(tlsEnabled == null) {
                tlsEnabled = Coerce.toBoolean(context.config().get(TLS_ENABLE, false));
            }
            
            // Configured headers replace any headers set earlier through setHttpHeaders; when
            // HEADERS is absent, the earlier headers are kept.
            if(context.config().get(HEADERS) != null) {
            	setHttpHeaders(Coerce.toStringArray(context.config().get(HEADERS)));
            }

            String prxy = Coerce.toString(context.config().get(PROXY));
            // PROXY is expected as host:port; for example, "proxyhost:3128" becomes an HTTP proxy
            // at proxyhost port 3128. A value without a colon leaves the proxy unchanged.
            if(!StringUtils.isEmpty(prxy) && StringUtils.contains(prxy, ":")) {
            	String[] adr = prxy.split(":");
            	setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(adr[0].trim(), Coerce.toInteger(adr[1].trim()))));
            }

            // Only a positive delay schedules a first connect attempt here. With 0 the adapter
            // waits for set(CONNECT, true), although onDisconnect still reconnects with a zero
            // delay. Any earlier timer is cancelled first, so a restart never leaves two timers
            // running.
            if (autoReconnect > 0) {
                if(tDebounceConnect != null) {
                    tDebounceConnect.cancel();
                }
                tDebounceConnect = null;
                tDebounceConnect = new Timer(this, autoReconnect);
                tDebounceConnect.start();
            }
        } catch(Exception e) {
            // Failures are logged and not rethrown, so the adapter keeps whichever fields were set
            // before the step that failed.
            log.error("Exception at start() {} {}.", e.getClass().getSimpleName(), e.getLocalizedMessage());
        }
    }

    @Override
    public void stop() {
        // Clearing host makes doConnect refuse to connect and onDisconnect skip rescheduling;
        // clearing tlsEnabled and sslContext makes the next start re-read the TLS settings.
        host = null;
        path = null;
        sslContext = null;
        tlsEnabled = null;
        if(client != null) {
            client.setMessageHandler(null);
            client.close();
        }
        client = null;

        if(tlKeepAlive != null) {
            tlKeepAlive.kill();
        }
        tlKeepAlive = null;
        if(tDebounceConnect != null) {
            tDebounceConnect.cancel();
        }
        tDebounceConnect = null;
        online(false);
        super.stop();
    }

    public boolean set(String path, Object value) {
        log.debug("set({})", path);

        switch(ParameterPath.fromString(path)) {
            case CONNECT:
                // The intent is recorded before connecting or disconnecting, so any timer callback
                // that runs meanwhile already sees it. For example, false sets disconnectRequested
                // to true, which stops both timers from reconnecting.
                disconnectRequested = !Boolean.TRUE.equals(Coerce.toBoolean(value));
                if (Boolean.TRUE.equals(Coerce.toBoolean(value))) {
                    doConnect();
                } else {
                    doDisconnect();
                }
                return true;
            default:
                log.warn("The parameter path [{}] is not supported.", path);
                return false;
        }
    }

    public boolean call(String path, Map<String, Object> args) {
        log.debug("call({})", path);

        switch(CommandPath.fromString(path))
        {
            case SEND: {

                // SEND requires a non-empty byte[] in DATA. When CAST is true, the data goes
                // through the String overload of send; otherwise it goes through the byte[]
                // overload.
                if(!(args.get(DATA) instanceof byte[]) || ((byte[]) args.get(DATA)).length <= 0) {
                    log.error("Invalid argument [{}={}] for command [{}].", DATA, args.get(DATA), path);
                    return false;
                }

                if (Boolean.TRUE.equals(Coerce.toBoolean(args.get(CAST)))) {
                    send(Coerce.toString(args.get(DATA)));
                } else {
                    send(Coerce.toByteArray(args.get(DATA)));
                }
                break;
            }
            case DEVICEONLINE: {
                // Sets the online flag directly from VALUE; any value that does not coerce to TRUE
                // sets the device offline.
                online(Boolean.TRUE.equals(Coerce.toBoolean(args.get(VALUE))));
                break;
            }
            default:
                log.warn("The command path [{}] is not supported.", path);
                return false;
        }
        return true;
    }

    /**
     * Send String message through the client.
     *
     * @param message
     */
    public void send(String message) {
        log.debug("send(<String>({}))", message.length());

        // The online flag is checked first. If it says online but the client is missing or closed,
        // the flag is corrected to offline and the message is dropped without a FAULT event.
        if(isOnline()) {
            if (client == null || !client.isOpen()) {
                online(false);
                return;
            }
            try {
                client.send(message);
            } catch (Exception e) {
                log.error("Exception at client write <String> {} {}.", e.getClass(), e.getLocalizedMessage());
                dispatchError(e);
            }
        } else {
            // While offline, the message is not sent; a FAULT event carrying the message text is
            // raised instead.
            dispatchError("Device is offline, <String> message not sent " + new String(message));
        }
    }

    @Override
    public void send(byte[] message) {
        log.debug("send(<byte[{}]>)", message.length);

        if(isOnline()) {
            if (client == null || !client.isOpen()) {
                online(false);
                return;
            }
            try {
                client.send(message);
            } catch (Exception e) {
                log.error("Exception at client write <byte[]> {} {}.", e.getClass(), e.getLocalizedMessage());
                dispatchError(e);
            }
        } else {
            dispatchError("Device is offline, <byte[]> message not sent " + new String(message));
        }
    }

    @Override
    public void handleMessage(byte[] message) {
        // The whole array counts as read, so LENGTH always equals the array length.
        onReceive(message, message.length);
    }

    @Override
    public void handleOpen() {
        log.debug("Connection opened.");
        onConnect();
    }

    @Override
    public void handleClose() {
        onDisconnect();
    }

    @Override
    public void handleError(Exception ex) {
        dispatchError(ex);
    }

    public void handleTimelineEvent(Timeline timeline) {
        //if is keepalive event, redo connect
        if(timeline.equals(tlKeepAlive) && !disconnectRequested && (client == null || !client.isOpen())) {
            // The keep-alive timeline only reopens a closed or missing client; if the client is
            // already open, no action is taken.
            doConnect();
        }
    }

    public void handleTimerEvent(Timer timer) {
        //only debounce timer now
        if(timer.equals(tDebounceConnect) && !disconnectRequested && (client == null || !client.isOpen())) {
            doConnect();
        }
    }

    /**
     * Add HTTP client headers.
     * 
     * @param client
     * @param headers
     */
    private void addHeaders(WSClientEndpoint client, String[] headers) {
    	log.debug("addHeaders(): {} {}", client.getURI(), getHttpHeaders()==null ? null : Arrays.toString(getHttpHeaders()));
    	
    	// With no headers the endpoint is left unchanged. Entries without '=' or with a blank key
    	// are skipped; for example, "X-Token = a=b" adds key "X-Token" with value "a=b".
    	if (headers == null || headers.length <= 0) return;
    	
        for (String hdr : headers) {
            if(StringUtils.contains(hdr, "=")) {
                // split at the first '=' only, the value may contain '=' or be empty
                String[] h = hdr.split("=", 2);
                String key = h[0].trim();
                String value = h[1].trim();
                if(!StringUtils.isEmpty(key)) {
                    client.addHeader(key, value);
                }
            }
        }
    }

    private WSClientEndpoint getClient() {
        if(client == null) {
            client = new WSClientEndpoint(URI.create((getTlsEnabled() ? "wss://" : "ws://") + host + ":" + port + path));
            client.addClientHandler(this);
            addHeaders(client, getHttpHeaders());
            if(getProxy() != null) {
            	log.info("Setting proxy for client[{}] to {}", client.getURI(), getProxy());
        		client.setProxy(getProxy());
        	}

            // If no SSL context can be built, the endpoint is still returned without a custom
            // socket factory, and the error is only logged.
            if(Boolean.TRUE.equals(tlsEnabled)) {
                // Parse Cert
                String certificate = Coerce.toString(context.config().get(CERTIFICATE));

                sslContext = SSLContextProvider.getTrustedContext(certificate, securityMgr);
                if(sslContext != null) {
                    client.setSocketFactory(sslContext.getSocketFactory());
                } else {
                    log.error("TLS not enabled!  Invalid certificate file submitted in the Configuration.  Certificate property must be 64-Bit PEM formatted string.");
                }
            }
        }
        return client;
    }

    /**
     * Try to open connection.
     */
    protected void doConnect() {
        log.debug("doConnect()");
        // host is null before start and after stop. The keep-alive timeline is killed here so that
        // it stops retrying a connect that cannot succeed.
        if(host == null) {
            log.error("Error at doConnect() - Host has not been set in the Configuration.");
            dispatchError("Host has not been set in the Configuration");
            if(tlKeepAlive != null){
                tlKeepAlive.kill();
                tlKeepAlive = null;
            }
            return;
        }
        // Create KeepAlive timer to confirm connection is alive
        if(tlKeepAlive == null && keepAlive >= 0) {
            // The timeline is created once and reused: doDisconnect and onDisconnect only call
            // set(0) on it, and only stop or a missing host kill it.
            tlKeepAlive = new Timeline(this, new long[] {keepAlive}, true, -1);
            tlKeepAlive.start();
        }
        // All looks good, open connection
        if(client != null && client.isOpen()) {
            log.debug("Client is already connected.");
        } else {
            log.info("Initiating client connection {}:{}{}", host, port, path);
            getClient().connect();
        }
    }

    protected void onConnect() {
        log.debug("Connection opened");
        // CONNECT is updated only if the driver declares that parameter.
        if (driver().parameters().contains(ParameterPath.CONNECT.toString())) {
            update(ParameterPath.CONNECT.toString(), true);
        }
        // With a negative autoReconnect, this method and onDisconnect leave the online flag alone;
        // the flag then changes only through DEVICEONLINE, send or stop.
        if (autoReconnect >= 0) {
            //set offline to false if autoconnect is enabled
            online(true);
        }
        // An opened connection ends any pending debounce attempt.
        if(tDebounceConnect != null) {
            tDebounceConnect.cancel();
        }
        tDebounceConnect = null;
    }

    protected void doDisconnect() {
        // Only closes the endpoint and quiets the timers. If onDisconnect runs afterwards, the
        // debounce timer it starts finds disconnectRequested set and does not reconnect.
        log.debug("doDisconnect()");
        if (client != null) {
            client.close();
        }
        if(tlKeepAlive != null) {
            tlKeepAlive.set(0);
        }
        if(tDebounceConnect != null) {
            tDebounceConnect.cancel();
        }
    }

    protected void onDisconnect() {
        log.debug("Connection closed");
        // close is called even if the endpoint has already closed. The reference is then dropped
        // so that the next connect builds a new endpoint.
        if (client != null) {
            client.close();
        }
        client = null;
        //kill keepalive alarm
        if(tlKeepAlive != null) {
            tlKeepAlive.set(0);
        }
        if(tDebounceConnect != null) {
            tDebounceConnect.cancel();
        }
        tDebounceConnect = null;

        if (driver().parameters().contains(ParameterPath.CONNECT.toString())) {
            update(ParameterPath.CONNECT.toString(), false);
        }
        log.debug("reconnect: {}", autoReconnect);

        // For example, with autoReconnect 5000 the device goes offline and a debounce timer with
        // 5000 is armed. That timer's event calls doConnect only if the client is still closed and
        // no disconnect was requested. A null host after stop prevents the timer from being
        // rescheduled.
        if (autoReconnect >= 0) {
            //set offline true if autoconnect is enabled.
            online(false);
            //initiate debounce
            if(host != null) {
                tDebounceConnect = new Timer(this, autoReconnect);
                tDebounceConnect.start();
            }
        }
    }

    /**
     * Synchronized so that notifyAll is allowed; any thread waiting on this adapter's monitor
     * wakes after each RECEIVE event has been dispatched.
     */
    protected synchronized void onReceive(byte[] response, int read){
        log.debug("onReceive(<byte[{}]) -> {}", read, response);
        Map<String, Object> args = new HashMap<String, Object>();
        args.put(DATA, response);
        args.put(LENGTH, read);
        dispatch(EventPath.RECEIVE.toString(), args);
        this.notifyAll();
    }

    private void dispatchError(Exception e) {
        dispatchError(e.getLocalizedMessage(), e.getClass().getSimpleName());
    }

    private void dispatchError(String fault) {
        dispatchError(fault, null);
    }

    /**
     * FAULT is raised only if the driver declares that event. EXCEPTION holds the exception's
     * simple class name and is left out when it is null or empty.
     */
    private void dispatchError(String fault, String exception) {
        if(driver().events().contains(EventPath.FAULT.toString())) {
            Map<String, Object> args = new HashMap<String, Object>();
            args.put(FAULT, fault);
            if(!StringUtils.isEmpty(exception))
                args.put(EXCEPTION, exception);
            dispatch(EventPath.FAULT.toString(), args);
        }
    }

    /*-------------------------------------------------*/
    /*------------- SETTERS/ GETTERS ------------------*/
    /*-------------------------------------------------*/

    /**
     * @param autoReconnect the autoReconnect to set
     */
    public void setAutoReconnect(long autoReconnect) {
        // These setters take effect only when called before start, which fills only unset values.
        // stop resets tlsEnabled but not autoReconnect, timeout or keepAlive, so later starts keep
        // those values.
        this.autoReconnect = autoReconnect;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * @param keepAlive the keepAlive to set
     */
    public void setKeepAlive(long keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setTlsEnabled(Boolean tlsEnabled) {
        this.tlsEnabled = tlsEnabled;
    }

    /**
     * @return whether TLS is enabled
     */
    public Boolean getTlsEnabled() {
        return this.tlsEnabled;
    }

    /**
     * @return the headers
     */
    public String[] getHttpHeaders() {
        return httpHeaders;
    }
    /**
     *@param httpHeaders the headers to set
     */
    public void setHttpHeaders(String[] httpHeaders) {
        // Headers are applied only when getClient creates a new endpoint, so a change reaches an
        // open connection only after it reconnects.
        this.httpHeaders = httpHeaders;
    }

    /**
     * @return the proxy
     */
    public Proxy getProxy() {
        return proxy;
    }

    /**
     * @param proxy the proxy to set
     */
    public void setProxy(Proxy proxy) {
        // Like the headers, the proxy is applied only when getClient creates a new endpoint.
        this.proxy = proxy;
    }
}
