/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.thing.driver.adapter;

import com.evvato.mojo.api.driver.DriverContext;

import java.util.Map;

/** A driver instance as the host sees it: started, stopped, set, called; its events reach the host. */
public abstract class Adapter {
    protected DriverContext context;
    private boolean online = false;

    protected Adapter(DriverContext context) {
        this.context = context;
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean set(String path, Object value) {
        return false;
    }

    public boolean call(String path, Map<String, Object> args) {
        return false;
    }

    public abstract void send(byte[] message);

    public synchronized void online(boolean online) {
        if (this.online != online) {
            this.online = online;
            context.host().online(online);
        }
    }

    public synchronized boolean isOnline() {
        return online;
    }

    public void dispatch(String event, Map<String, Object> args) {
        context.host().event(event, args);
    }

    public void update(String parameter, Object value) {
        context.host().parameter(parameter, value);
    }

    public DriverContext.Descriptor driver() {
        return context.descriptor();
    }
}
