/*
 * Reads one section ahead: the constructor reads the first, and each next() hands it out and reads
 * the following one. A header line ends the section being read; its name is kept in _pendingName
 * with _pending set, so the next read starts that section without seeing the header again.
 */
package com.prinodex.share;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;

/**
 * Splits a description file into its sections. Blank lines and comments (see UIFile.empty) are
 * dropped; "#include" lines are kept for UIDescription.
 */
public class FileSectionIterator implements Iterator<FileSection> {
	static NMLogger logger = NMLogger.getLogger(FileSectionIterator.class);

	private final BufferedReader _reader;
	private String _pendingName;
	/**
	 * True when the last read stopped at a header rather than at the end of input.
	 */
	private boolean _pending;
	private FileSection _next;

	public FileSectionIterator(BufferedReader reader) {
		_reader = reader;
		_next = read(null, true);
	}

	/**
	 * Reads the lines of one section up to the next header or the end of the input. The lines
	 * before the first header make a section only when there are some.
	 */
	private FileSection read(String name, boolean first) {
		FileSection section = new FileSection(name);
		try {
			String line;
			while ((line = _reader.readLine()) != null) {
				if (UIFile.empty.matcher(line).matches())
					continue;
				Matcher m = UIFile.section.matcher(line);
				if (m.matches()) {
					_pending = true;
					_pendingName = m.group(1).trim();
					// E.g. a file that begins with "[A]" yields section A first, not an empty
					// unnamed section.
					if (first && section.getLines().isEmpty())
						return read(_pendingName, false);
					return section;
				}
				section.getLines().add(line.trim());
			}
		} catch (IOException e) {
			// A read error ends the section as if input had ended; the lines read so far are still
			// returned.
			logger.warning("Error reading a description file", e);
		}
		_pending = false;
		// Only the first, unnamed section can be null; a named section with no lines is still
		// returned.
		if (first && section.getLines().isEmpty())
			return null;
		return section;
	}

	@Override
	public boolean hasNext() {
		return _next != null;
	}

	@Override
	public FileSection next() {
		if (_next == null)
			throw new NoSuchElementException();
		FileSection r = _next;
		// Cleared first, so iteration ends unless a header is pending.
		_next = null;
		if (_pending) {
			_pending = false;
			_next = read(_pendingName, false);
		}
		return r;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Can't remove");
	}
}
