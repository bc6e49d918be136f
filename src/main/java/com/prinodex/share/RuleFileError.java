/*
 * Gathers every problem found in a report rule file into one checked exception. add appends each
 * problem, and getMessage reports them all, falling back to the constructor's message when none
 * were added.
 */
package com.prinodex.share;

import java.util.ArrayList;
import java.util.List;

/**
 * Error in a report rule file. Holds every problem found while reading it.
 */
public class RuleFileError extends Exception {

	private static final long serialVersionUID = 1L;

	private List<Exception> _errors = new ArrayList<Exception>();

	public RuleFileError(String message) {
		super(message);
	}

	public RuleFileError(Exception cause) {
		super(cause.getMessage(), cause);
	}

	public void add(Exception e) {
		_errors.add(e);
	}

	@Override
	public String getMessage() {
		// Once errors are added, the constructor message is no longer shown: added errors "a" and
		// "b" give "a; b".
		if (_errors.isEmpty())
			return super.getMessage();
		StringBuilder sb = new StringBuilder();
		for (Exception e : _errors) {
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(e.getMessage());
		}
		return sb.toString();
	}
}
