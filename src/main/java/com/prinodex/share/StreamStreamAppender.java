/*
 * A daemon thread, started by its constructor, that copies bytes from one stream to another in
 * 4096-byte chunks until the input ends. close joins the thread before closing the input and
 * leaves the output open for the caller.
 */
package com.prinodex.share;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream (e.g. a child process's output) to another stream on its own thread, so that the
 * child never blocks on a full pipe. Starts at construction.
 */
public class StreamStreamAppender extends Thread {
	private static NMLogger logger = NMLogger.getLogger(StreamStreamAppender.class);
	private final InputStream _in;
	private final OutputStream _out;

	public StreamStreamAppender(InputStream in, OutputStream out) {
		_in = in;
		_out = out;
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		byte[] buf = new byte[4096];
		try {
			int n;
			// read returns -1 at end of stream, which ends the loop; the output is flushed only
			// after a normal end.
			while ((n = _in.read(buf)) > 0) {
				_out.write(buf, 0, n);
			}
			_out.flush();
		} catch (IOException e) {
			// A read or write failure ends the copy quietly with a debug log, and close still
			// returns normally.
			logger.debug("Stream copy ended", e);
		}
	}

	/**
	 * Waits until everything up to the end of the input is copied, then closes the input.
	 */
	public void close() throws IOException, InterruptedException {
		// join must come first, because closing the input while the thread is still reading could
		// cut the copy short.
		join();
		_in.close();
	}
}
