/*
 * Exception type with no state of its own; each constructor passes its message, its cause or both
 * to DataDictException.
 */
package com.prinodex.share;

public class NoDefaultFormatterException extends DataDictException {


	public NoDefaultFormatterException() {
	}

	public NoDefaultFormatterException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoDefaultFormatterException(String message) {
		super(message);
	}

	public NoDefaultFormatterException(Throwable cause) {
		super(cause);
	}

}
