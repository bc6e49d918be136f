/*
 * Reads little-endian binary values from a file through the logger's logged input stream, buffered
 * in 64 KB blocks. Multi-byte values are read into one 1024-byte scratch buffer and assembled with
 * the lowest byte first. The array overloads fill their arrays in row-major order from repeated
 * readShort or readInt calls.
 */
package com.prinodex.share;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

public class LEin {
	static NMLogger logger = NMLogger.getLogger(LEin.class);
	public BufferedInputStream _r;
	/**
	 * A shared scratch buffer that every readShort, readInt, readLong and readCstr call
	 * overwrites.
	 */
	private byte _buf[]=new byte[1024];
	/**
	 * The file size in bytes, taken at construction and cast to int.
	 */
	public final int _length;
	
	public void close() throws IOException {
		_r.close();
	}
	public int read() throws IOException
	{
		return _r.read();
	}
	public int read(byte[] b, int off, int len) throws IOException
	{
		return _r.read(b,off,len);
	}
	public int read(byte[] b) throws IOException
	{
		return _r.read(b);
	}
	public float readFloat() throws IOException
	{
		return Float.intBitsToFloat(readInt());
	}
	public double readDouble() throws IOException
	{
		return Double.longBitsToDouble(readLong());
	}
	public char readChar()throws IOException
	{
		// Reads one 16-bit little-endian unit and returns it as a char.
		return (char)readShort();
	}
	public byte readByte() throws IOException
	{
		// At end of stream the -1 from read becomes the byte 0xFF, which is -1.
		return (byte)_r.read();
	}
	public long skip(long n) throws IOException {
		return _r.skip(n);
	}
	public void reset() throws IOException {
		_r.reset();
	}
	public LEin(String fname) throws IOException {
		_length = (int)new File(fname).length();
		_r=new BufferedInputStream(logger.getLoggedInputStream(new File(fname)),1024*64);
		_r.mark(0);
	}
	public short readShort() throws IOException {
		_r.read(_buf,0,2);
		// The second byte is the high byte: bytes 0x34 then 0x12 give 0x1234, or 4660.
		return (short)(((_buf[1] & 0xff) << 8) | (_buf[0] & 0xff));
	}
	public int readInt() throws IOException {
		_r.read(_buf,0,4);
		// The top byte is left unmasked because shifting by 24 discards its sign-extended bits;
		// bytes 01 00 00 80 give 0x80000001, a negative int.
		return ((_buf[3]) << 24 | ((_buf[2] & 0xff) << 16) | ((_buf[1] & 0xff) << 8) | (_buf[0] & 0xff));
	}
	public long readLong() throws IOException
	{
		_r.read(_buf,0,8);
		// Shifting by 56 keeps only the low 8 bits of the sign-extended top byte, so no mask is
		// needed there either.
		return ( ((long)_buf[7])<<56 | ((long) (_buf[6] & 0xff) << 48) | ((long) (_buf[5] & 0xff) << 40)
				| ((long) (_buf[4] & 0xff) << 32) | ((long) (_buf[3] & 0xff) << 24) | ((long) (_buf[2] & 0xff) << 16)
				| ((long) (_buf[1] & 0xff) << 8) | (_buf[0] & 0xff));
	}
	public int read(short[] b) throws IOException
	{
		for (int ia=0;ia<b.length;ia++)
		{
			b[ia]=readShort();
		}
		// The return value is 0 whatever the number of values read.
		return 0;
	}
	public int read(int[] b) throws IOException
	{
		for (int ia=0;ia<b.length;ia++)
		{
			b[ia]=readInt();
		}
		return 0;
	}
	public int read(short[][] b) throws IOException
	{
		int a0 = b.length;
		// Every row is filled up to the length of the first row, so the array must be non-empty
		// and rectangular.
		int b0 = b[0].length;
		for (int ia=0;ia<a0;ia++)
		{
			for (int ib=0;ib<b0;ib++)
			{
				b[ia][ib]=readShort();
			}
		}
		return 0;
	}
	public int read(short[][][] b) throws IOException
	{
		int a0 = b.length;
		int b0 = b[0].length;
		int c0 = b[0][0].length;
		for (int ia=0;ia<a0;ia++)
		{
			for (int ib=0;ib<b0;ib++)
			{
				for (int ic=0;ic<c0;ic++)
				{
					b[ia][ib][ic]=readShort();
				}
			}
		}
		return 0;
	}
	public String readCstr(int len) throws IOException
	{
		// At most 1024 bytes are read, the size of the scratch buffer, and they are passed to
		// S.c2str.
		len=Math.min(len,this._buf.length);
		_r.read(_buf,0,len);
		return S.c2str(_buf,0,len);
	}
}
