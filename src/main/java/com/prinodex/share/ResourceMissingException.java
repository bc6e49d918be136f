/*
 * Unchecked exception whose message names the missing resource path; UIDescription(String) throws
 * it when the file yields no description.
 */
package com.prinodex.share;

/**
 * A class-path resource (a dialog description file, for example) could not be found.
 */
public class ResourceMissingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ResourceMissingException(String resource) {
		super("Resource not found: " + resource);
	}
}
