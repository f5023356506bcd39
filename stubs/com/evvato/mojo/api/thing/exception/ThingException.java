/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.api.thing.exception;

public class ThingException extends Exception {
    private static final long serialVersionUID = 1L;
}
