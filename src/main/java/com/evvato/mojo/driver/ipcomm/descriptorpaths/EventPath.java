package com.evvato.mojo.driver.ipcomm.descriptorpaths;

/**
 * Contains a controlled vocabulary of the event paths supported in the IP Communications driver family.
 */
public enum EventPath {
    RECEIVE ("receive"),
    STATUS ("status"),
    FAULT ("fault");
    
    private final String path;
    
    private EventPath (String path) {
        this.path = path;
    }
    
    /**
     * Adapters dispatch events under this string, for example "receive", so changing a value
     * renames the event that listeners see.
     */
    public String toString() {
        return this.path;
    }
    
    public static EventPath fromString (String name) {
        return PathUtil.getEnumFromString (EventPath.class, name);
    }
}
