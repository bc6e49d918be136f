package com.prinodex.share;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class LEioTest {
	@Test
	public void testRoundTrip() throws Exception {
		File f = File.createTempFile("leio", ".dat");
		try {
			// LEout writes least significant byte first; LEio reads it back that way.
			LEout out = new LEout(f.getPath());
			out.writeInt(0x12345678);
			out.writeShort(-2);
			out.write(new byte[][] { { 1, 2 }, { 3 } });
			out.close();
			Assert.assertEquals(9, f.length());

			LEio io = new LEio(f, "rw");
			Assert.assertEquals(0x12345678, io.readInt());
			Assert.assertEquals(0xfffe, io.readUnsignedShort());
			io.seek(4);
			io.write(new short[] { 0x0102 });
			io.seek(4);
			short[] s = new short[1];
			io.read(s);
			Assert.assertEquals(0x0102, s[0]);
			io.close();
		} finally {
			f.delete();
		}
	}
}
