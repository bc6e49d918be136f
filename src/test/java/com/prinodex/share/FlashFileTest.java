package com.prinodex.share;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Reads the sample flash images under the testdata directory. The paths are relative to the
 * working directory, so tests must run from the project root.
 */
public class FlashFileTest {
	/**
	 * Only tests that create a temp file set this. JUnit makes a new instance per test, so a test
	 * that creates none leaves it null.
	 */
	File tmpFile = null;
	@After
	public void removeTempFile() {
		if(null != tmpFile && tmpFile.exists()) tmpFile.delete();
	}
	@Test
	public void testBasic() throws IOException {
		FlashFile f = new FlashFile("source/testdata/com.prinodex.share.FlashFileTest/DR180.dat");
		Assert.assertEquals("Flash type failed", FlashFile.Type.DR180, f.getType());
		f = new FlashFile("source/testdata/com.prinodex.share.FlashFileTest/DR200.dat");
		Assert.assertEquals("Flash type failed", FlashFile.Type.DR200, f.getType());
	}
	@Test
	public void testDR180Copy() throws IOException {
		FlashFile f = new FlashFile("source/testdata/com.prinodex.share.FlashFileTest/DR180.dat");
		Assert.assertEquals("Flash type failed", FlashFile.Type.DR180, f.getType());
		tmpFile = File.createTempFile("flash", ".dat");
		Tracker t = new Tracker();
		f.copyTo(tmpFile, t);
		Assert.assertTrue(tmpFile.exists());
		// The copy must be exactly this many bytes for the DR180 sample. A size change means the
		// copy no longer matches the source layout.
		Assert.assertEquals(5341853L, tmpFile.length());
		Assert.assertTrue("Tracker failed to start", t.started);
		Assert.assertTrue("Tracker failed to make progress", t.progress);
		Assert.assertTrue("Tracker failed to finish", t.finished);
		Assert.assertFalse(f.isEmpty());
	}
	@Test
	@Ignore
	public void testDR180Empty() throws IOException {
		FlashFile f = new FlashFile("source/testdata/com.prinodex.share.FlashFileTest/DR180-empty.dat");
		Assert.assertTrue(f.isEmpty());
		Assert.assertEquals("Flash type failed", FlashFile.Type.DR180, f.getType());
		tmpFile = File.createTempFile("flash", ".dat");
		Tracker t = new Tracker();
		f.copyTo(tmpFile, t);
		Assert.assertTrue(tmpFile.exists());
		Assert.assertEquals(7680L, tmpFile.length());
		Assert.assertTrue("Tracker failed to start", t.started);
		Assert.assertTrue("Tracker failed to make progress", t.progress);
		Assert.assertTrue("Tracker failed to finish", t.finished);
		Assert.assertTrue(f.isEmpty());
	}
	@Test
	public void testDR200Copy() throws IOException {
		FlashFile f = new FlashFile("source/testdata/com.prinodex.share.FlashFileTest/DR200.dat");
		Assert.assertEquals("Flash type failed", FlashFile.Type.DR200, f.getType());
		tmpFile = File.createTempFile("flash", ".dat");
		Tracker t = new Tracker();
		f.copyTo(tmpFile, t);
		Assert.assertTrue(tmpFile.exists());
		// The exact byte count expected for the DR200 sample copy.
		Assert.assertEquals(52271104L, tmpFile.length());
		Assert.assertTrue("Tracker failed to start", t.started);
		Assert.assertTrue("Tracker failed to make progress", t.progress);
		Assert.assertTrue("Tracker failed to finish", t.finished);
		Assert.assertFalse(f.isEmpty());
	}
	@Test
	@Ignore
	public void testDR200Empty() throws IOException {
		FlashFile f = new FlashFile("source/testdata/com.prinodex.share.FlashFileTest/DR200-empty.dat");
		Assert.assertTrue(f.isEmpty());
		Assert.assertEquals("Flash type failed", FlashFile.Type.DR200, f.getType());
		tmpFile = File.createTempFile("flash", ".dat");
		Tracker t = new Tracker();
		f.copyTo(tmpFile, t);
		Assert.assertTrue(tmpFile.exists());
		Assert.assertEquals(2048L, tmpFile.length());
		Assert.assertTrue("Tracker failed to start", t.started);
		Assert.assertTrue("Tracker failed to make progress", t.progress);
		Assert.assertTrue("Tracker failed to finish", t.finished);
		Assert.assertTrue(f.isEmpty());
	}
	/**
	 * Records only that each callback fired at least once. Arguments, call counts and the success
	 * flag are ignored.
	 */
	class Tracker implements ProgressTracker {
		
		public boolean progress;
		public boolean started;
		public boolean finished;

		@Override
		public void started() {
			this.started = true;
		}

		@Override
		public void progress(long current, long size) {
			this.progress = true;
		}

		@Override
		public void finished(boolean success) {
			this.finished = true;
		}
		
	}
}
