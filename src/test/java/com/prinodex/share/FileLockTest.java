/*
 * Exercises FileLock on one temporary path, used as a plain file in some tests and as a directory
 * in others, so both lock-directory layouts are covered. Most tests run two instances on the same
 * path. They check that both instances can see the lock directory, while ownership, decided by
 * hasLock and the stored UUID, stays with the instance that took the lock. Each test ends by
 * unlocking, so no lock directory is left for the next test.
 */
package com.prinodex.share;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FileLockTest {

	static File file;

	@BeforeClass
	public static void setupFile() throws IOException {
		// createTempFile creates the file itself, so the path exists until the first @Before
		// removes it.
		file = File.createTempFile("LockTest", null);
	}

	@Before
	public void ensureFileRemoved() {
		// Clearing the path lets each test recreate it as either a file or a directory. The
		// sibling ".lock" directory of a plain file is not removed here, so each test has to
		// unlock before it returns.
		if (file.exists()) {
			remove(file);
		}
	}

	@Test
	public void testBasicDir() throws Exception {
		file.mkdir();
		testBasic(file);
	}
	
	@Test
	public void testLockExceptionsDir() throws Exception {
		file.mkdir();
		testLockExceptions(file);
	}
	
	@Test
	public void testLockBreakingDir() throws Exception {
		file.mkdir();
		testLockBreaking(file);
	}

	@Test
	public void testBasicFile() throws Exception {
		file.createNewFile();
		testBasic(file);
	}

	@Test
	public void testFindLock() throws IOException {
		file.createNewFile();
		testFindLock(file);
	}

	@Test
	public void testLockExceptionsFile() throws Exception {
		file.createNewFile();
		testLockExceptions(file);
	}

	@Test
	public void testLockBreakingFile() throws Exception {
		file.createNewFile();
		testLockBreaking(file);
	}

	@Test
	public void testLockTakenAfterCheck() throws Exception {
		file.mkdir();
		FileLock f1 = new FileLock(file);
		// f2 found no lock when it checked, and f1 took it before f2 created the lock directory.
		FileLock f2 = new FileLock(file) {
			@Override
			public boolean isLocked() {
				return false;
			}
		};
		f1.lock();
		try {
			f2.lock();
			Assert.fail("lock() returned without taking the lock");
		} catch (FileLockedException e) {
			//pass
		}
		Assert.assertFalse(f2.hasLock());
		f1.unlock();
	}

	private void testBasic(File file) throws LockException, NotOurLockException, ConditionCancelException {
		FileLock f1 = new FileLock(file);
		FileLock f2 = new FileLock(file);
		
		f1.lock();
		
		Assert.assertTrue(f1.isLocked());
		// isLocked only checks that the lock directory exists, so it is also true for the instance
		// that does not own the lock.
		Assert.assertTrue(f2.isLocked());
		
		f1.unlock();
		
		Assert.assertFalse(f1.getLockDir().exists());
		Assert.assertFalse(f1.isLocked());
		Assert.assertFalse(f2.isLocked());
		
	}


	private void testFindLock(File file) throws LockException,
			NotOurLockException, ConditionCancelException {
		FileLock f1 = FileLock.findLock(file);
		FileLock f2 = FileLock.findLock(file);
		
		// findLock caches instances in a static map, so the same File yields the same object.
		Assert.assertTrue(f1 == f2);
	}


	private void testLockExceptions(File file) throws LockException,
			NotOurLockException, ConditionCancelException {
		FileLock f1 = new FileLock(file);
		FileLock f2 = new FileLock(file);
		
		
		f1.lock();
		
		Assert.assertTrue(f1.isLocked());
		Assert.assertTrue(f2.isLocked());
		try {
			f2.lock();
			Assert.fail("lock() succeeded when file was already locked");
		} catch (FileLockedException e) {
			//pass
		}
		
		try {
			// f2 never took the lock, so its false hasLock flag alone makes confirmLock and unlock
			// fail.
			f2.confirmLock();
			Assert.fail("confirmLock() succeeded when file was locked by someone else");
		} catch (NotOurLockException e) {
			//pass
		}

		try {
			f2.unlock();
			Assert.fail("unlock() succeeded when file was locked by someone else");
		} catch (NotOurLockException e) {
			//pass
		}

		f1.confirmLock();
		f1.unlock();
		
		Assert.assertFalse(f1.getLockDir().exists());
		Assert.assertFalse(f1.isLocked());
		Assert.assertFalse(f2.isLocked());
		
	}

	private void testLockBreaking(File file) throws LockException,
			NotOurLockException, ConditionCancelException {
		
		FileLock f1 = new FileLock(file);
		FileLock f2 = new FileLock(file);
		
		
		f1.lock();
		
		Assert.assertTrue(f1.isLocked());
		Assert.assertTrue(f2.isLocked());
		try {
			f2.lock();
			Assert.fail("lock() succeeded when file was already locked");
		} catch (FileLockedException e) {
			//pass
		}
		
		try {
			f2.unlock();
			Assert.fail("unlock() succeeded when file was locked by someone else");
		} catch (NotOurLockException e) {
			//pass
		}

		//f2 takes over the lock
		f2.breakExistingLock();
		
		// breakExistingLock rewrote the info file with f2's UUID and left the directory in place.
		// So f2 now confirms, while f1, whose hasLock is still true, fails the UUID comparison.
		f2.confirmLock();
		
		try {
			f1.confirmLock();
			Assert.fail("confirmLock() succeeded:  Lock was not properly broken");
		} catch (NotOurLockException e) {
			//pass
		}

		//now f1 does a blind unlock
		try {
			// unlock calls confirmLock first, so f1's failed check leaves f2's lock files
			// untouched.
			f1.unlock();
			Assert.fail("unlock(() succeeded:  Lock was not properly broken");
		} catch (NotOurLockException e) {
			//just right
		}

		//back to normal
		f2.unlock();
		
		Assert.assertFalse(f2.getLockDir().exists());
		Assert.assertFalse(f1.isLocked());
		Assert.assertFalse(f2.isLocked());
	}

	private void remove(File toRemove) {
		if (null == toRemove) {
			return;
		}
		// listFiles returns null for a plain file, which ends the recursion at the leaves;
		// children are deleted before their directory.
		File[] files = toRemove.listFiles();
		if (null != files) {
			for (File f : files) {
				remove(f);
			}
		}
		toRemove.delete();
	}

}
