package com.evvato.mojo.driver.ipcomm.descriptorpaths;

/**
 * Contains a controlled vocabulary of the command paths supported in the IP Communications driver family.
 */
public enum CommandPath {
	SEND ("send"),
	DEVICEONLINE ("deviceonline");
	
    private final String path;
    
    private CommandPath (String path) {
        this.path = path;
    }
    
    /**
     * Returns the descriptor path rather than the constant name, so descriptors use "send" and
     * "deviceonline".
     */
    public String toString() {
        return this.path;
    }
    
    public static CommandPath fromString (String name) {
        return PathUtil.getEnumFromString (CommandPath.class, name);
    }
}
