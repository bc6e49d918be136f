/*
 * Reports that a file is already locked, naming the holder recorded in the lock info.
 */
package com.prinodex.share;

import java.io.File;

public class FileLockedException extends LockException {
	public FileLockedException(ILock lock, File f) {
		super(lock, "File " + f.getAbsolutePath() + " is already locked by " + lock.getWho());
	}
}
