/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.thing.driver;

import com.evvato.mojo.api.thing.exception.ThingException;

import java.io.IOException;

public abstract class AbstractDriverProvider {
    protected String version;
    protected String name;
    protected String manufacturer;
    protected String description;

    protected AbstractDriverProvider(String name) throws IOException, ThingException {
        this.name = name;
    }
}
