/*
 * Adds a user to a file-backed UserDatabase, reads the file into a new database, and checks login
 * by name and password and the refusal of a taken name.
 */
package com.prinodex.share;

import java.io.File;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserDatabaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A user added to the file logs in from a database read back from it; a wrong password and a
	 * taken name are refused.
	 */
	@Test
	public void testAddAndLogin() throws Exception {
		File f = new File(folder.getRoot(), "user.db");
		// The user is added through one database object; the login below uses another one read
		// from the same file.
		User added = new UserDatabase(f).addUser("alice", "secret".toCharArray());
		Assert.assertNotNull(added);

		UserDatabase db = new UserDatabase(f);
		User u = db.login("alice", "secret".toCharArray());
		Assert.assertNotNull(u);
		// The user who logs in has the uid that addUser gave.
		Assert.assertEquals(added.getUid(), u.getUid());
		Assert.assertNull(db.login("alice", "wrong".toCharArray()));
		// A name that differs only in case counts as taken: addUser returns null.
		Assert.assertNull(db.addUser("Alice", "other".toCharArray()));
	}
}
