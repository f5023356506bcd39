package com.evvato.mojo.driver.ipcomm.descriptorpaths;

/**
 * Looks up the constants of the path vocabularies by their path.
 */
public final class PathUtil {
    private PathUtil () { }
    
    /**
     * @return the constant whose path is the name, or null when none is
     */
    public static <T extends Enum<T>> T getEnumFromString (Class<T> type, String name) {
        for (T constant : type.getEnumConstants()) {
            if (constant.toString().equals(name)) {
                return constant;
            }
        }
        return null;
    }
}
