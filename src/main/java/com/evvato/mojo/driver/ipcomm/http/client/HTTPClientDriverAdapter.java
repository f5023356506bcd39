/*
 * Implements a connectionless HTTP or HTTPS client. Each send opens a new connection, POSTs the
 * message to the configured host, port and path, and dispatches the response body as a receive
 * event. start reads the configuration and, when TLS is enabled, builds an SSL context from the
 * configured certificate through the security manager; stop clears the host and TLS state. Setting
 * the connect parameter opens no socket: it only checks that a host was resolved and then switches
 * the online state, and send refuses to run while offline. Offline sends, error status codes and
 * exceptions become fault events when the driver declares a fault event.
 */
package com.evvato.mojo.driver.ipcomm.http.client;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.common.Coerce;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.CommandPath;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.EventPath;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.ParameterPath;
import com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments;
import com.evvato.mojo.driver.ipcomm.util.SSLContextProvider;
import com.evvato.mojo.thing.driver.adapter.AnnotatedAdapter;

import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.CERTIFICATE;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.HOST;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.PATH;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.PORT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.ConfigurationPaths.TLS_ENABLE;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.DATA;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.EXCEPTION;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.FAULT;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.LENGTH;
import static com.evvato.mojo.driver.ipcomm.descriptorpaths.PathArguments.VALUE;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.codehaus.plexus.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <div class='tag-line'></div>
 * Implementation of the HTTP client (and secure HTTP)
 */
public class HTTPClientDriverAdapter extends AnnotatedAdapter {
	
    private final static Logger log = LoggerFactory.getLogger(HTTPClientDriverAdapter.class);
    
    /**
     * Resolved once in start, and null when the configuration has no host entry or the lookup
     * threw; doConnect refuses to go online while it is null.
     */
    private InetAddress host;
    private int port;
    private String path;
    
    // flag indicating an override to the TLS configuration flag
    private Boolean isTls = null;
    
    // The SSL context
    private SSLContext sslContext = null;
    
    // The certificate store
    private com.evvato.mojo.api.security.SecurityManager securityMgr = null;

    /**
     * Default constructor
     * 
     * @param c The driver context.
     */
    public HTTPClientDriverAdapter (DriverContext c) {
        super(c);
    }
    
    /**
     * Default constructor
     * 
     * @param c The driver context.
     * @param sm The certificate manager
     */
    public HTTPClientDriverAdapter (DriverContext c, com.evvato.mojo.api.security.SecurityManager sm) {
        super(c);
        
        this.securityMgr = sm;
    }

    /**
     * Start the adapter. Gather configuration values.
     */
    public void start () {
        super.start();

        try {            
            // The name is resolved to an address only here, so a changed DNS entry is not seen
            // until the adapter is started again.
            this.host = context.config().has(HOST) ? InetAddress.getByName(Coerce.toString(context.config().get(HOST))) : null;
            this.port = Coerce.toInteger(context.config().get(PORT));
            this.path = Coerce.toString(context.config().get(PATH, "/"));
            
            // A value set through setIsTls before start overrides the configuration; stop resets
            // it to null, so the next start reads the configuration again.
            if (isTls == null)
                isTls = Coerce.toBoolean(context.config().get(TLS_ENABLE, false));
            // An SSL context is built only for TLS; otherwise it stays null and send installs no
            // socket factory.
            if (Boolean.TRUE.equals(isTls))
                sslContext = SSLContextProvider.getTrustedContext(Coerce.toString(context.config().get(CERTIFICATE)), securityMgr);
        }
        catch (Exception e) { 
            // Any exception, for example an unresolvable host, is only logged; fields assigned
            // before it keep their values and the adapter keeps running.
            log.error("Exception at start() {} {}.", e.getClass().getSimpleName(), e.getLocalizedMessage()); 
        }
    }

    /**
     * Stop the adapter. Clear the host and TLS settings.
     */
    public void stop () {
        this.host = null;
        
        this.sslContext = null;
        // Because the override is cleared here, a TLS choice made with setIsTls lasts for a single
        // start.
        this.isTls = null;
        
        super.stop();
    }
    
    public boolean set (String path, Object value) {
        log.debug("set({})", path);
        
        switch (ParameterPath.fromString(path)) {
            case CONNECT:
                // Only a value that coerces to true connects; false, null or anything that cannot
                // be coerced takes the disconnect path.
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
                // Only a non-empty byte array is accepted; a string or an empty array is logged as
                // an error and the call returns false.
                if  (args.get(PathArguments.DATA) instanceof byte[] 
                    && ((byte[]) args.get(PathArguments.DATA)).length > 0) {
                    // With the cast flag the data goes through the String overload, which encodes
                    // again with getBytes and the platform default charset.
                    if (Boolean.TRUE.equals(Coerce.toBoolean(args.get(PathArguments.CAST))))
                        send(Coerce.toString(args.get(PathArguments.DATA)));
                    else
                        send(Coerce.toByteArray(args.get(PathArguments.DATA)));
                    
                    return true;
                }
                else {
                    log.error("Invalid argument [{}={}] for command [{}].", PathArguments.DATA, args.get(PathArguments.DATA), path);
                    return false;
                }
                
            case DEVICEONLINE:
                // Sets the online state directly and skips the host check in doConnect.
                online(Boolean.TRUE.equals(Coerce.toBoolean(args.get(VALUE))));
                return true;
                
            default:
                log.warn("The command path [{}] is not supported.", path);
                return false;
        }
    }
            
    public void send (String message) {
    	log.debug("send(<String>({}))", message.length());
    	// getBytes without arguments uses the platform default charset.
    	send(message.getBytes());
    }

    /**
     * Sends a byte message.
     * 
     * @param message
     */
    @Override
    public void send (byte[] message)   {
        log.debug("send(<byte[{}]>)", message.length);
        
        // An offline send is dropped and reported as a fault whose text includes the message
        // decoded with the default charset.
        if (!isOnline()) {
            dispatchError("Device is offline, <byte[]> message not sent " + new String(message));
            return;
        }
        
        try {
            // The URL is rebuilt on every send from the resolved address rather than the name;
            // with TLS off, port 8080 and path /api it uses the http scheme, the address text,
            // port 8080 and file /api.
            URL url = new URL((Boolean.TRUE.equals(isTls) ? "https" : "http"), host.getHostAddress(), port, path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The custom socket factory is installed only when start built an SSL context;
            // otherwise an HTTPS connection uses the JVM default factory.
            if (sslContext != null)
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The request stream is closed before the status is read, which completes the request
            // body.
            try (OutputStream os = connection.getOutputStream()) {
                os.write(message);
            }
            
            // A status of 400 or more becomes a fault such as "HTTP 404 Not Found" and the body is
            // not read.
            if (connection.getResponseCode() >= 400) {
                dispatchError("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            try (InputStream is = connection.getInputStream()) {
                // The whole response body is read into memory and dispatched as a single receive
                // event together with its length.
                byte[] response = is.readAllBytes();
                Map<String, Object> args = new HashMap<>();
                args.put(DATA,   response);
                args.put(LENGTH, response.length);
                dispatch(EventPath.RECEIVE.toString(), args);
            }
        }
        catch (Exception e) {
            // Any failure while connecting, writing or reading is logged and becomes a fault that
            // carries the exception's simple class name.
            log.error("Exception at send(<byte[]>) {} {}.", e.getClass(), e.getLocalizedMessage());
            dispatchError(e);
        }
    }
    
    protected void doConnect () {
        log.debug("doConnect()");
        
        // No socket is opened here; going online only requires that start resolved a host.
        if (host == null) {
            log.error("Error at doConnect() - Host has not been set in the Configuration.");
            dispatchError("Host has not been set in the Configuration");
            return;
        }
        
        onConnect();
    }

    protected void onConnect () {
        log.warn("Connection opened");

        // The connect parameter is echoed back only when the driver declares it, so the reported
        // value follows the online state.
        if (driver().parameters().contains(ParameterPath.CONNECT.toString()))
            update(ParameterPath.CONNECT.toString(), true);
        
        online(true);
    }
    
    protected void doDisconnect () {
        log.debug("doDisconnect()");
        // There is no connection to close, so disconnecting only reports connect as false and goes
        // offline.
        onDisconnect();
    }
    
    protected void onDisconnect () {
        log.warn("Connection closed");

        if (driver().parameters().contains(ParameterPath.CONNECT.toString()))
            update(ParameterPath.CONNECT.toString(), false);
        
        online(false);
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
        // Faults are dropped silently when the driver declares no fault event; the exception key
        // is added only for a non-empty class name.
        if(driver().events().contains(EventPath.FAULT.toString())) {
            Map<String, Object> args = new HashMap<>();
            args.put(FAULT, fault);
            if(!StringUtils.isEmpty(exception)) {
                args.put(EXCEPTION, exception);
            }
            dispatch(EventPath.FAULT.toString(), args);
        }
    }

    /**
     * start uses the value present at that moment to decide whether to build an SSL context, while
     * send reads the flag live to pick the URL scheme.
     */
    public void setIsTls(Boolean isTls) {
        this.isTls = isTls;
    }
}
