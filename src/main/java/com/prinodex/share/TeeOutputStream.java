/*
 * A PrintStream that copies every write, flush and close to several streams. The first constructor
 * argument becomes the PrintStream's own target and the rest follow it in order. An exception from
 * one of the extra streams is printed and skipped, so the remaining streams still get the data. At
 * least one stream must be passed.
 */
package com.prinodex.share;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TeeOutputStream extends PrintStream {

	private List<OutputStream> others;
	public TeeOutputStream(OutputStream ... others)
	{
		super(others[0]);
		this.others = new ArrayList<OutputStream>(others.length);
		this.others.addAll(Arrays.asList(others));
		// The first stream is already the superclass target; removing it here keeps it from
		// receiving each byte twice.
		this.others.remove(0);
	}
	
	@Override
	public void write(byte[] b) throws IOException {		
		// the superclass delegates to write(byte[], int, int), which already feeds the other streams
		super.write(b);
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		super.write(buf,off,len);
		for (OutputStream os : others)
			try { os.write(buf,off,len); } catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public void write(int b) {
		super.write(b);
		for (OutputStream os : others)
			try { os.write(b); } catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public void flush() {
		super.flush();
		for (OutputStream os : others)
			try { os.flush(); } catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public void close() {
		super.close();
		for (OutputStream os : others)
			try { os.close(); } catch (Exception e) { e.printStackTrace(); }
	}

}
