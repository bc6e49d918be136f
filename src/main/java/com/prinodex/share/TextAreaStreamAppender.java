/*
 * A daemon thread, started by its constructor, that reads the stream as lines in the platform
 * charset and appends each one, with a newline, to an AWT TextArea until the stream ends.
 */
package com.prinodex.share;

import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Appends the lines of a stream (e.g. a child process's output) to a text area on its own thread.
 * Starts at construction; join() waits for the end of the stream.
 */
public class TextAreaStreamAppender extends Thread {
	private static NMLogger logger = NMLogger.getLogger(TextAreaStreamAppender.class);
	private final InputStream _in;
	private final TextArea _area;

	public TextAreaStreamAppender(InputStream in, TextArea area) {
		_in = in;
		_area = area;
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		// try-with-resources closes the reader, and with it the input stream, whether the thread
		// ends normally or on an error.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(_in))) {
			String line;
			while ((line = r.readLine()) != null) {
				// readLine strips the line ending, so "\n" is added back; "\r\n" in the input
				// becomes "\n".
				_area.append(line + "\n");
			}
		} catch (IOException e) {
			// A read error ends the thread with only a debug log.
			logger.debug("Stream read ended", e);
		}
	}
}
