/*
 * Lock exception whose message gives the file's absolute path, plus who took the lock, from where
 * and when.
 */
package com.prinodex.share;

import java.io.File;

public class NotOurLockException extends LockException {

	public NotOurLockException(final ILock lock, final File f) {
		super(lock, "Unlocking file " + f.getAbsolutePath() + " but lock was not ours.  Lock taken by " + lock.getWho() + " from " + lock.getWhere() + " at " + lock.getTime());
	}
}
