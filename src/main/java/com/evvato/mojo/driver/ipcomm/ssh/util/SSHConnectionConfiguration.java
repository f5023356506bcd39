/*
 * Adds three SSH settings to the shared connection settings, each held in a plain mutable field
 * with a getter and setter: a session idle value, a legacy key-exchange flag and an authentication
 * configuration.
 */
package com.evvato.mojo.driver.ipcomm.ssh.util;

import com.evvato.mojo.driver.ipcomm.util.ConnectionConfiguration;

public class SSHConnectionConfiguration extends ConnectionConfiguration {
    private int sessionIdle = 0;

    public void setSessionIdle(int sessionIdle) {
        this.sessionIdle = sessionIdle;
    }

    public int getSessionIdle() {
        return sessionIdle;
    }

    private boolean legacyKex = false;

    public void setLegacyKex(boolean legacyKex) {
        this.legacyKex = legacyKex;
    }

    public boolean isLegacyKex() {
        return legacyKex;
    }

    /**
     * Stays null until setAuth is called, so callers of getAuth must handle null; sessionIdle
     * starts at 0 and legacyKex at false.
     */
    private SSHAuthConfiguration auth = null;

    public void setAuth(SSHAuthConfiguration auth) {
        this.auth = auth;
    }

    public SSHAuthConfiguration getAuth() {
        return auth;
    }
}
