package com.prinodex.share;

/**
 * A lock held both locally and with a broker. The two views can disagree, so isLocked is a hint;
 * lock() and unlock() settle ownership.
 */
public interface ILock {
	/**
	 * Get lock status of object, without confirming.
	 * Note that this could be true locally, but false in broker or vice-versa.
	 * Application should call explicit lock() on edit, and unlock() when done
	 * to avoid race condition wrt "did someone else grab lock on the object?" queries 
	 * @return true if locked "recently" to broker OR locally
	 */
	public abstract boolean isLocked();

	/**
	 * Warn if somebody else's lock will be broken
	 * 
	 * @throws LockException
	 *             We thought we'd get the lock, but can't.
	 * @throws ConditionCancelException
	 *             User interrupted op
	 */
	public abstract void lock() throws LockException,
			ConditionCancelException;

	public abstract void unlock() throws NotOurLockException;

	/**
	 * Have another go at refreshing a lock, to minimise the chance of
	 * somebody"grabbing" it instead of us. And to check if it was really
	 * grabbed.
	 * 
	 * @throws NotOurLockException
	 *             We lost the lock record (or it was maliciously changed),
	 *             grr.
	 */
	public abstract void confirmLock() throws NotOurLockException;

	public abstract void breakExistingLock() throws LockException;

	public abstract boolean hasLock();

	public abstract boolean isOurLock();

	/**
	 * These describe the current lock record as strings.
	 */
	public abstract String getWho();

	public abstract String getWhere();

	public abstract String getAttribution();

	public abstract String getTime();

}
