/*
 * Passes reads straight to the wrapped stream while LifetimeTracker keeps the stream listed from
 * construction until close.
 */
package com.prinodex.share;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream wrapper that registers itself with the LifetimeTracker while open, so that a stream
 * left unclosed shows up in the logs under its label.
 */
public class LoggedInputStream extends FilterInputStream {

	public LoggedInputStream(NMLogger logger, String label, InputStream is) {
		super(is);
		LifetimeTracker.open(label, this);
	}

	@Override
	public void close() throws IOException {
		// The wrapped stream is closed before the tracker entry is dropped.
		super.close();
		LifetimeTracker.close(this);
	}

	@Override
	protected void finalize() throws IOException {
		// When the stream is garbage collected, the tracker is asked to check that close() was
		// called.
		LifetimeTracker.assertClosed(this);
	}
}
