package com.prinodex.share;

import java.io.IOException;

/**
 * Used to send back a message about an exception to the user.  Handles dialogs
 * differently depending on whether an application or applet is calling the report.
 */
public interface ErrorMessageHandler {
	/**
	 * Report a fatal error to the end user.  When the user acknowledges the error,
	 * it will cause the application to terminate.
	 */
	void fatal(String title, String message, Throwable t );
	/**
	 * Overload for I/O failures, taking the exception first and the message text second.
	 */
	void fatal(IOException e, String string);
	
	/**
	 * Display information about an error
	 */
	void warning(String message, Throwable e);

}
