/*
 * Checks that PatientList picks up every folder in a directory. Setup creates folders 1 to 10 in
 * the test output directory, and the second test adds folders inside folder 1, including one whose
 * all-digit name is beyond int range, then expects each of them to appear as an entry.
 */
package com.prinodex.share;

import com.prinodex.test.NEMTestBase;

import java.io.File;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;

public class PatientListTest extends NEMTestBase {

	private static final int DIR_COUNT = 10;
	File testDir;
	@Before
	public void setupTestDir(){
		testDir = getTestOutputDiretory();
		for (int i = 1; i<=DIR_COUNT ; i++){
			File f = new File(testDir,""+i);
			f.mkdirs();
		}
	}
	@Test
	public void testLoad(){
		PatientList list = new PatientList();
		list.addDir(testDir);
		Assert.assertEquals(DIR_COUNT, list.size());
	}
	@Test
	public void testLoadLongNumericName(){
		// Inside "1", so the folders do not change what testLoad finds in testDir.
		File dir = new File(testDir, "1");
		String[] names = {"9", "10", "12345678901"};
		for (String n : names)
			new File(dir, n).mkdirs();
		PatientList list = new PatientList(dir);
		Assert.assertEquals(names.length, list.size());
		// contains works here because entries are equal by directory alone.
		for (String n : names)
			Assert.assertTrue(n, list.contains(new PatientListEntry(new File(dir, n))));
	}
}
