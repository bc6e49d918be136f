/*
 * Wraps a RandomAccessFile and converts multi-byte numbers and arrays through a little-endian
 * ByteBuffer, while single bytes and byte arrays pass straight through. Values of up to 8 bytes
 * reuse one scratch array; larger ones allocate. Each instance registers with LifetimeTracker when
 * opened and deregisters in close(), so every constructed LEio should be closed.
 */
package com.prinodex.share;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian random access to a file (the recording files are written least significant byte
 * first): like RandomAccessFile, whose own number readers are big-endian. E.g. bytes 34 12 read as
 * the short 0x1234. Reads past the end throw EOFException.
 */
public class LEio {
	private final RandomAccessFile _f;
	private final String _name;
	/**
	 * Scratch space for values of up to 8 bytes; see buffer.
	 */
	private final byte[] _b = new byte[8];

	/**
	 * @param mode "r" or "rw", as for RandomAccessFile
	 */
	public LEio(File file, String mode) throws IOException {
		_f = new RandomAccessFile(file, mode);
		_name = file.getPath();
		// Registered only after the file opened; if opening throws, nothing is registered.
		LifetimeTracker.open(_name, this);
	}

	public LEio(String fname, String mode) throws IOException {
		this(new File(fname), mode);
	}

	/**
	 * A fresh work buffer of 64 KB: for copying, and for C strings and status text.
	 */
	public static byte[] newbuf() {
		return new byte[1024 * 64];
	}

	public void close() throws IOException {
		_f.close();
		LifetimeTracker.close(this);
	}

	public void seek(long pos) throws IOException {
		_f.seek(pos);
	}

	public void setLength(long len) throws IOException {
		_f.setLength(len);
	}

	public long length() throws IOException {
		return _f.length();
	}

	public long getFilePointer() throws IOException {
		return _f.getFilePointer();
	}

	private ByteBuffer readLE(int n) throws IOException {
		// readFully fills exactly n bytes or throws, so the buffer never carries stale bytes from
		// an earlier read.
		ByteBuffer bb = buffer(n);
		_f.readFully(bb.array(), 0, n);
		return bb;
	}

	public byte readByte() throws IOException {
		return _f.readByte();
	}

	public int readUnsignedShort() throws IOException {
		// & 0xffff maps the signed short to 0..65535; e.g. bytes ff ff give 65535, not -1.
		return readLE(2).getShort() & 0xffff;
	}

	public int readInt() throws IOException {
		return readLE(4).getInt();
	}

	public long readLong() throws IOException {
		return readLE(8).getLong();
	}

	public double readDouble() throws IOException {
		return readLE(8).getDouble();
	}

	/**
	 * @return the number of bytes read, -1 at the end of the file
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		return _f.read(b, off, len);
	}

	public void read(short[] b) throws IOException {
		read(b, b.length);
	}

	/**
	 * Fills the first len elements of b.
	 */
	public void read(short[] b, int len) throws IOException {
		// Reads 2 * len bytes in one call; e.g. len 3 reads 6 bytes.
		readLE(len * 2).asShortBuffer().get(b, 0, len);
	}

	public void read(int[] b) throws IOException {
		readLE(b.length * 4).asIntBuffer().get(b);
	}

	public void read(byte[][] b) throws IOException {
		// Rows are read in order and each is filled completely; rows may differ in length.
		for (byte[] row : b)
			_f.readFully(row);
	}

	public void read(short[][] b) throws IOException {
		for (short[] row : b)
			read(row);
	}

	public void read(short[][][] b) throws IOException {
		for (short[][] plane : b)
			read(plane);
	}

	private ByteBuffer buffer(int n) {
		// Wrapping with offset 0 and length n sets the limit to n, which writeLE uses as the byte
		// count. For n of 8 or less the shared _b is reused, so the buffer is valid only until the
		// next call.
		return ByteBuffer.wrap(n <= _b.length ? _b : new byte[n], 0, n).order(ByteOrder.LITTLE_ENDIAN);
	}

	private void writeLE(ByteBuffer bb) throws IOException {
		// Writes from index 0 up to the limit; puts move only the position, so the limit still
		// equals n.
		_f.write(bb.array(), 0, bb.limit());
	}

	/**
	 * Writes the low byte of c.
	 */
	public void write(int c) throws IOException {
		_f.write(c);
	}

	public void writeShort(int c) throws IOException {
		// E.g. 0x1234 is written as bytes 34 12; only the low 16 bits of c are kept.
		writeLE(buffer(2).putShort((short) c));
	}

	public void writeInt(int c) throws IOException {
		writeLE(buffer(4).putInt(c));
	}

	public void writeLong(long c) throws IOException {
		writeLE(buffer(8).putLong(c));
	}

	public void writeDouble(double c) throws IOException {
		writeLE(buffer(8).putDouble(c));
	}

	public void write(byte[] b, int off, int len) throws IOException {
		_f.write(b, off, len);
	}

	public void write(short[] b) throws IOException {
		ByteBuffer bb = buffer(b.length * 2);
		// The short view writes through to bb's array in bb's little-endian order without moving
		// bb's position.
		bb.asShortBuffer().put(b);
		writeLE(bb);
	}

	public void write(int[] b) throws IOException {
		ByteBuffer bb = buffer(b.length * 4);
		bb.asIntBuffer().put(b);
		writeLE(bb);
	}

	public void write(byte[][] b) throws IOException {
		for (byte[] row : b)
			_f.write(row);
	}

	public void write(short[][] b) throws IOException {
		for (short[] row : b)
			write(row);
	}

	public void write(short[][][] b) throws IOException {
		for (short[][] plane : b)
			write(plane);
	}

	@Override
	public String toString() {
		return "LEio(" + _name + ")";
	}
}
