/*
 * Checks FlashFile type detection and copying against two synthetic images written once into a
 * class-level temporary folder. Each copy goes to a temp file that is deleted after every test. A
 * Tracker records that the start, progress and finish callbacks all occurred. The two empty-image
 * tests are ignored and read fixed relative paths outside the temporary folder.
 */
package com.prinodex.share;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads sample flash images that the class setup writes to a temporary folder.
 */
public class FlashFileTest {
	/**
	 * JUnit creates this folder before makeSamples runs and deletes it after the last test of the
	 * class.
	 */
	@ClassRule
	public static TemporaryFolder samples = new TemporaryFolder();

	@BeforeClass
	public static void makeSamples() throws IOException {
		// DR180: header bytes 3-4 are 00 0E, no zero blocks, so the whole file is copied.
		makeImage("DR180.dat", (byte) 0x0E, 5341853L, 0);
		// DR200: header bytes 3-4 are 00 20; 4 blocks of an older recording (another ID at 0x1D2)
		// follow the recording and must not be copied.
		makeImage("DR200.dat", (byte) 0x20, 52271104L, 4);
	}

	/**
	 * Writes length bytes of 512-byte blocks, each with recording ID 1 at 0x1D2, then
	 * staleBlocks blocks with ID 2.
	 */
	private static void makeImage(String name, byte type, long length, int staleBlocks) throws IOException {
		byte[] block = new byte[0x200];
		Arrays.fill(block, (byte) 0x55);
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(samples.newFile(name)))) {
			// The loop runs over whole 512-byte steps until the recording plus stale blocks is
			// covered. DR200 is 52271104 bytes, exactly 102092 blocks, followed by 4 stale blocks
			// for a 52273152-byte file.
			for (long n = 0; n < length + staleBlocks * 0x200L; n += 0x200) {
				// Only the first block carries the type bytes; every other byte outside the ID
				// field stays 0x55.
				block[3] = (byte) (n == 0 ? 0x00 : 0x55);
				block[4] = (n == 0 ? type : 0x55);
				// A block belongs to the recording when it starts before length, including DR180's
				// short final block.
				block[0x1D2] = (byte) (n < length ? 1 : 2);
				block[0x1D3] = block[0x1D4] = block[0x1D5] = 0;
				// Trims the last write to the bytes left; e.g. DR180's last block at offset
				// 5341696 writes 157 bytes, giving 5341853 in total.
				os.write(block, 0, (int) Math.min(0x200, length + staleBlocks * 0x200L - n));
			}
		}
	}

	private static String sample(String name) {
		return new File(samples.getRoot(), name).getPath();
	}

	File tmpFile = null;
	/**
	 * JUnit makes a new instance per test, so this removes only the file the current test created.
	 */
	@After
	public void removeTempFile() {
		if(null != tmpFile && tmpFile.exists()) tmpFile.delete();
	}
	@Test
	public void testBasic() throws IOException {
		FlashFile f = new FlashFile(sample("DR180.dat"));
		Assert.assertEquals("Flash type failed", FlashFile.Type.DR180, f.getType());
		f = new FlashFile(sample("DR200.dat"));
		Assert.assertEquals("Flash type failed", FlashFile.Type.DR200, f.getType());
	}
	@Test
	public void testDR180Copy() throws IOException {
		FlashFile f = new FlashFile(sample("DR180.dat"));
		Assert.assertEquals("Flash type failed", FlashFile.Type.DR180, f.getType());
		tmpFile = File.createTempFile("flash", ".dat");
		Tracker t = new Tracker();
		f.copyTo(tmpFile, t);
		Assert.assertTrue(tmpFile.exists());
		// With no stale blocks, the copy must equal the whole DR180 image.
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
		FlashFile f = new FlashFile(sample("DR200.dat"));
		Assert.assertEquals("Flash type failed", FlashFile.Type.DR200, f.getType());
		tmpFile = File.createTempFile("flash", ".dat");
		Tracker t = new Tracker();
		f.copyTo(tmpFile, t);
		Assert.assertTrue(tmpFile.exists());
		// The copy keeps the 102092 recording blocks and drops the 2048 bytes of blocks tagged
		// with ID 2.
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
	 * Each flag only records that its callback was called at least once; the arguments are
	 * ignored.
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
