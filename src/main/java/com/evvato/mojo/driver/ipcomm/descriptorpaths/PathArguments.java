package com.evvato.mojo.driver.ipcomm.descriptorpaths;

/**
 * Contains a controlled vocabulary of the arguments supported in the IP Communications driver family command, event and parameter paths.
 */
public final class PathArguments {
    private PathArguments () { }
    
    /**
     * Keys of the maps passed to call() and dispatch(). Receive events carry data and length;
     * fault events carry fault and, when non-empty, exception.
     */
    public static final String DATA   = "data";
    public static final String LENGTH = "length";
    public static final String SOURCE = "source";
    public static final String VALUE  = "value";
    
    public static final String FAULT     = "fault";
    public static final String EXCEPTION = "exception";
    public static final String CAST      = "cast";
}
