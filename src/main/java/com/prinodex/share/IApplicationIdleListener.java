package com.prinodex.share;

/**
 * Listener told through appIdle that the application has been idle.
 */
public interface IApplicationIdleListener {

	/**
	 * Called when the application has been idle.
	 */
	public abstract void appIdle();

}
