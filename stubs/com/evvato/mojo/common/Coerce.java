/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.common;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

/** Turns the values the host holds (typed strings, numbers, booleans, bytes, arrays, lists) into the asked type. */
public final class Coerce {
    private Coerce() {
    }

    public static String toString(Object value) {
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? null : String.valueOf(value);
    }

    public static Integer toInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? null : Integer.valueOf(toString(value).trim());
    }

    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value == null ? null : Boolean.valueOf(toString(value).trim());
    }

    public static byte[] toByteArray(Object value) {
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        return toString(value).getBytes(StandardCharsets.UTF_8);
    }

    /** Arrays and lists item by item; a string is a comma-separated list. */
    public static String[] toStringArray(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Coerce::toString).toArray(String[]::new);
        }
        if (value instanceof Object[]) {
            return Arrays.stream((Object[]) value).map(Coerce::toString).toArray(String[]::new);
        }
        return value == null ? null : toString(value).split(",");
    }
}
