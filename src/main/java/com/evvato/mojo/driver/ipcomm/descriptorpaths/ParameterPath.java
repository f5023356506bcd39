package com.evvato.mojo.driver.ipcomm.descriptorpaths;

/**
 * Contains a controlled vocabulary of the parameter paths supported in the IP Communications driver family.
 */
public enum ParameterPath {
	CONNECT ("connect");
	
    private final String path;
    
    private ParameterPath (String path) {
        this.path = path;
    }
    
    /**
     * The adapters compare against this string, so "connect" must match the parameter declared in
     * the descriptor.
     */
    public String toString() {
        return this.path;
    }
    
    public static ParameterPath fromString (String name) {
        return PathUtil.getEnumFromString (ParameterPath.class, name);
    }
}
