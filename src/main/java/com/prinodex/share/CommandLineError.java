/*
 * Exception for a failed command-line parse; for example, errors "a" and "b" give the message "a;
 * b".
 */
package com.prinodex.share;

import java.util.List;

/**
 * Thrown by CommandLineProcessor.parse when the command line holds errors; the message lists them all.
 */
public class CommandLineError extends Exception {
	private static final long serialVersionUID = 1L;

	public CommandLineError(List<String> errors) {
		super(String.join("; ", errors));
	}
}
