package com.prinodex.share;

/**
 * Thrown when attempt to get unreleased lock.
 *
 */
public class LockException extends RuntimeException{
// ---------------------------------------------------------------------------
// 		I N S T A N C E   V A R I A B L E S 
// ---------------------------------------------------------------------------
	private ILock lock;
// ---------------------------------------------------------------------------
// 		C O N S T R U C T O R
// ---------------------------------------------------------------------------
	public LockException(ILock lock, String message, Throwable cause) {
		super(message, cause);
		// Every constructor stores the lock so a handler can tell which lock was still held.
		this.lock = lock;
	}

	public LockException(ILock lock, String message) {
		super(message);
        this.lock = lock;
	}

	/**
	 * Has no message or cause, so getMessage returns null.
	 */
	public LockException(ILock lock) {
        this.lock = lock;

	}

	public LockException(ILock lock, Throwable cause) {
		super(cause);
        this.lock = lock;

    }
// ---------------------------------------------------------------------------
// 		P U B L I C   M E T H O D S 
// ---------------------------------------------------------------------------
	public ILock getLock() {
		return lock;
	}
}
