/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.api.doc;

import java.io.InputStream;

public interface DocProvider {
    InputStream readme();

    String description();

    String id();
}
