/*
 * Holds the configuration key names as string constants, so the HTTP and SSH adapters look up
 * settings under the same names.
 */
package com.evvato.mojo.driver.ipcomm.descriptorpaths;

/**
 * Contains a controlled vocabulary of the paths supported in the IP Communications driver family descriptors.
 */
public final class ConfigurationPaths {
    /**
     * The private constructor keeps the class from being instantiated, so only the constants are
     * used.
     */
    private ConfigurationPaths () { }
    
    public static final String HOST               = "host"; 
    public static final String PORT               = "port";
    public static final String BOUND_PORT         = "bound-port";
    /**
     * The SSH adapter reads this as a reconnect delay in milliseconds and treats a negative value
     * as never reconnecting.
     */
    public static final String RECONNECT_TIME     = "reconnect";
    public static final String KEEPALIVE_INTERVAL = "keepalive";
    public static final String TIMEOUT            = "timeout";
    public static final String BUFFER_SIZE        = "buffersize";
    public static final String USERNAME           = "username";
    public static final String PASSWORD           = "password";
    public static final String TLS_ENABLE         = "tls";
    public static final String CERTIFICATE        = "certificate";
    public static final String PROXY              = "proxy";
    public static final String HEADERS            = "headers";
    /**
     * The HTTP adapter reads this as the request path and uses "/" when it is absent.
     */
    public static final String PATH               = "path";
}
