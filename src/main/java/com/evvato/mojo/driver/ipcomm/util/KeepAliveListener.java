package com.evvato.mojo.driver.ipcomm.util;

/**
 * Called on the KeepAlive timer thread once per interval.
 */
public interface KeepAliveListener {

	/**
	 * Callback from Keep Alive Class
	 */
	public void handleKeepAliveEvent();

}
