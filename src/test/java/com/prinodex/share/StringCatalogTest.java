/*
 * Tests StringCatalog in fresh temp directories: interning returns stable indexes from 0, lookup
 * past the end gives null, and a new catalog on the same directory reloads what was saved,
 * including non-ASCII text. Each directory is recorded for deletion after all tests.
 */
package com.prinodex.share;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.Test;

public class StringCatalogTest {

	/**
	 * Static so that the AfterClass cleanup sees directories made by every test.
	 */
	private static List<File> cleanupList = new ArrayList<File>();

	@Test
	public void testBasic() throws IOException {
		File f = createTempDir();
		f.mkdirs();
		StringCatalog sc = new StringCatalog(f);
		int o1 = sc.intern("one");
		int o2 = sc.intern("one");
		int o3 = sc.intern("three");
		Assert.assertEquals(0, o1);
		Assert.assertEquals(o1, o2);
		Assert.assertEquals(1, o3);

		Assert.assertEquals("one", sc.lookup(0));
		Assert.assertEquals("three", sc.lookup(1));
		Assert.assertNull(sc.lookup(2));
	}

	private File createTempDir() throws IOException {
		File f = File.createTempFile("string-catalog", ".d");
		// Deletes the temp file and recreates its unique name as a directory.
		f.delete();
		f.mkdir();
		cleanupList.add(f);
		return f;
	}

    @AfterClass
    public static void cleanup()
    {
    	for (File f : cleanupList)
    		Files.recursiveDelete(f);
    }

    @Test
    public void testPersistence() throws IOException {
    	File f = createTempDir();
		f.mkdir();
    	StringCatalog sc = new StringCatalog(f);
    	sc.intern("one");
    	// A second catalog on the same directory must read back what intern saved.
    	sc = new StringCatalog(f);
		Assert.assertEquals("one", sc.lookup(0));
    }

    @Test
    public void testUnicodePersistence() throws IOException {
    	File f = createTempDir();
		f.mkdir();
    	StringCatalog sc = new StringCatalog(f);
    	// A non-ASCII string built through UnicodeUtils, so the test checks that escaping on save
    	// and unescaping on load round-trip it.
    	final String s = UnicodeUtils.instance.unescape("&#1048.&#1074.&#1077.&#1085.&#1090.-&#1089.&#1086.&#1073.&#1099.&#1090.&#1080.&#1077.");
    	sc.intern(s);
    	sc = new StringCatalog(f);
		Assert.assertEquals(s, sc.lookup(0));
    }

}
