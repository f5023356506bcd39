/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.api.driver;

import com.evvato.mojo.thing.driver.adapter.Adapter;

public interface DriverProvider {
    Adapter createAdapter(String driverId, DriverContext context);
}
