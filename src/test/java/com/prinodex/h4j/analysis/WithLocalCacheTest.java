/*
 * Tests a cached run with forced sync. It fills "from" with six files whose modification times lie
 * 1 to 3600 s in the past, then checks during the run that "to" matches them. The run then moves
 * one source file's time forward, and the test checks that only that file is copied back.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.share.Files;
import com.prinodex.test.NEMTestBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;

public class WithLocalCacheTest extends NEMTestBase
{
	/**
	 * Taken once per test object; every file time and the changed time are derived from it.
	 */
	long now = System.currentTimeMillis();
	
	@Test
	public void test() throws FileNotFoundException
	{
		File dir = getTestOutputDiretory();

		File from = new File(dir, "from");
		final File to = new File(dir, "to");
		final File changedFile = new File(from, "offset-1.txt");
		
		populateFiles(from);
		
		to.mkdir();
		
		// The constructor that takes source and target needs no ini or frame, so the test can
		// build it without the application.
		WithLocalCache cache = new WithLocalCache(from, to) 
		{
			{
				setAlwaysSync(true);
			}
			
			@Override
			protected void run(File dir)
			{
				// Runs between the two syncs, so it checks that the first copy kept every
				// modification time.
				verifySame(to, from);
				// Moves a source file 5 s into the future, so on the copy back only that file has
				// a differing time and is renamed into place.
				changedFile.setLastModified(now + 5000);
			}};

		cache.execute();
		
		List<File> filesCopied = cache.getFilesChanged();
		
		Assert.assertEquals("Wrong number of files copied back", 1, filesCopied.size());
		Assert.assertEquals("Wrong file copied back", changedFile, filesCopied.get(0));
	}

	private void populateFiles(File dir) throws FileNotFoundException
	{
		if (dir.exists()) Files.recursiveDelete(dir);
		dir.mkdirs();
		
		// Offsets are in seconds; for example 60 gives a time of now minus 60000 ms.
		int offsets[] = { 1, 10, 60, 300, 1800, 3600  };
		
		for (int i : offsets)
		{
			Date d = new Date( now - i * 1000);
			File f = new File(dir, "offset-" + i + ".txt");
			PrintWriter out = new PrintWriter(f);
			out.println("File time should be " + d);
			out.close();
			// Set after the writer closes, so that writing the file does not replace the time.
			f.setLastModified(d.getTime());
		}
	}

	private void verifySame(File to, File from)
	{
		String toPath = to.getPath();
		String fromPath = from.getPath();
		File[] fromFiles = from.listFiles();
		File[] toFiles = to.listFiles();
		
		Assert.assertEquals("From and to do not have the same number of files", fromFiles.length, toFiles.length);
		for (File f : fromFiles)
		{
			// Maps each source file to its copy by swapping the directory prefix in the path
			// string.
			File tf = new File(f.getPath().replace(fromPath, toPath));
			Assert.assertEquals("Files " + f + " and "+ tf + " have different mod times", f.lastModified(), tf.lastModified());			
		}
	}
	

}
