/*
 * Writes shorts and ints in little-endian order, and raw byte arrays, through a 64 KiB buffer to a
 * file. Each instance is registered with LifetimeTracker when opened and removed when closed, so
 * every use must end with close().
 */
package com.prinodex.share;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Little-endian writer to a file, the counterpart of LEin: the least significant byte goes first,
 * e.g. the short 0x1234 is written as bytes 34 12. Buffered: close() must be called.
 */
public class LEout {
	private final OutputStream _w;
	/**
	 * A scratch array reused by writeShort and writeInt, so no array is made for each value.
	 */
	private final byte[] _b = new byte[4];

	public LEout(String fname) throws IOException {
		this(fname, false);
	}

	/**
	 * @param append true to add to the end of an existing file, false to replace it
	 */
	public LEout(String fname, boolean append) throws IOException {
		_w = new BufferedOutputStream(new FileOutputStream(fname, append), 1024 * 64);
		LifetimeTracker.open(fname, this);
	}

	public void close() throws IOException {
		_w.close();
		LifetimeTracker.close(this);
	}

	public void write(byte[] b) throws IOException {
		_w.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		_w.write(b, off, len);
	}

	public void write(byte[][] b) throws IOException {
		for (byte[] row : b)
			_w.write(row);
	}

	public void writeShort(int v) throws IOException {
		// Only the low 16 bits are kept: 0x12345 is written as 45 23, and -1 as FF FF.
		_b[0] = (byte) v;
		_b[1] = (byte) (v >> 8);
		_w.write(_b, 0, 2);
	}

	public void writeInt(int v) throws IOException {
		_b[0] = (byte) v;
		_b[1] = (byte) (v >> 8);
		_b[2] = (byte) (v >> 16);
		_b[3] = (byte) (v >> 24);
		_w.write(_b, 0, 4);
	}
}
