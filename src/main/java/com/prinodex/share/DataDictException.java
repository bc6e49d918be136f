/*
 * Unchecked exception whose four constructors pass an optional message and cause unchanged to
 * RuntimeException.
 */
package com.prinodex.share;

public class DataDictException extends RuntimeException {

	public DataDictException() {
		super();
	}

	public DataDictException(String msg, Throwable e) {
		super(msg, e);
	}

	public DataDictException(String msg) {
		super(msg);
	}

	public DataDictException(Throwable t) {
		super(t);
	}

}
