package com.prinodex.share;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * An instance of FileLock is an object that represents the state of a lock 
 * on a File.  
 * 
 * <p>To create or find a FileLock use {@link FileLock#FileLock(File)} or
 * {@link FileLock#findLock(File)}.
 * 
 * <p>This implementation uses the following approach:<ol>
 * 
 *       <li>Create a lock directory named after the file + ".lock", or a 
 *           ".lock" directory inside it if the file is a directory</li>
 *       <li>Store the user and machine that took the lock in the lock directory</li>
 *       <li>Store the time that the lock was taken</li>
 *       <li>Store A GUID associated with the lock instance in the .lock directory.</li> 
 *       
 *       <li>A FileLock considers the lock its own if the lock directory 
 *           exists and the stored GUID matches its GUID.
 *           
 *           <p>If a lock directory with unexpected GUID information is 
 *           found it is assumed to be  held by some other client.</li>
 *           
 *       <li>Program clients may acquire a lock by creating an instance of 
 *           this class and then calling {@link #lock()}</li>
 *           
 *       <li>If the user that holds the lock is gone, it is possible to
 *           grab the lock by creating a new instance of this class and then 
 *           calling {@link #breakExistingLock()}</li> 
 *           
 *       <li>Once a lock has been taken, it may be released by calling
 *           {@link #unlock()} on the FileLock instance that holds it</li>
 *       </ol>
 */
public class FileLock implements ILock {
    private static final String LOCK_TIME = "lock.time";
	private static final String LOCK_MACHINE = "lock.machine";
	private static final String LOCK_USER = "lock.user";
	private static final String LOCK_UUID = "lock.uuid";
	private File file;
	private File lockDir;
	private UUID lockUUID = UUID.randomUUID();
	private boolean hasLock = false;
	private File lockInfoFile;
	/**
	 * Keyed by the File as passed, so two different path strings for the same file get separate
	 * instances.
	 */
	private static Map<File,FileLock> locks = new HashMap<File,FileLock>();

	
	/**
	 * Returns the shared FileLock for the given file, creating it on first use.
	 * 
	 * @param file
	 * @return
	 */
	public static FileLock findLock(File file) {
		FileLock lock = locks.get(file);
		if (lock != null) {
			return lock;
		}
		lock = new FileLock(file);
		locks.put(file, lock);
		return lock;
	} 
	
	
	/**
	 * The lock location is fixed here: a directory gets a .lock child, and anything else,
	 * including a path that does not exist yet, gets a sibling named path + ".lock".
	 */
	FileLock(File file) {
		this.file = file;
		if (file.isDirectory()) {
			lockDir = new File(file, ".lock");
		} else {
			lockDir = new File(file.getPath() + ".lock");
		}
		lockInfoFile = new File(lockDir, "lock-info.txt");
	}


	/**
	 * True if any FileLock object has a lock on the file.
	 * 
	 */
	@Override
	public boolean isLocked() {
		//lock exists
		return lockDir.exists();
	}


	/**
	 * True if the current FileLock was the one that originated the lock on the
	 * file.
	 * 
	 */
	@Override
	public boolean isOurLock() {
		try {
			Properties props = getLockProps();
			UUID l = UUID.fromString((String) props.get(LOCK_UUID));
			if (lockUUID.equals(l)) {
				return true;
			}
		} catch (FileNotFoundException e) {
			//File not locked;
			return false;
		} catch (IOException e) {
			return false;
		}
		return false;
	}

	/**
	 * Take a lock, failing if the file is already locked by someone else.
	 * 
	 * @throws LockException
	 */
	@Override
	public void lock() throws LockException, ConditionCancelException {
		// The condition handler decides what happens when a lock is already present; the tests
		// expect a FileLockedException to come out of lock().
		if (isLocked()) {
			ConditionHandler.handler().handle(new FileLockedException(this, file));
		}
		// mkdir returns true only for the caller that created the directory, so it is the step
		// that actually claims the lock. If it returns false and this instance holds no lock, the
		// file is locked by someone else and lock() throws.
		if (lockDir.mkdir()) {
			//got the lock!  Lock
			try {
				writeInfoFile();
				// Set only after the info file is written, so a failed write never leaves this
				// instance believing it holds the lock.
				hasLock = true;
			} catch (IOException e) {
				//failed to write properties:  clean up
				Files.delete(lockDir);
				throw new LockException(this, "Failed to write info file");
			}
		} else if (!hasLock) {
			throw new FileLockedException(this, file);
		}
	}


	private void writeInfoFile() throws IOException {
		
		Properties props = new Properties();
		props.put(LOCK_UUID, lockUUID.toString());
		props.put(LOCK_TIME, new Date().toString());
		String host = getLocalHostName();
		if (host != null) {
			props.put(LOCK_MACHINE, host);
		}
		props.put(LOCK_USER, getLocalUserName());
		
		FileWriter out = new FileWriter(lockInfoFile);
		props.store(out, "Lock file information");
		out.close();
	}


	/**
	 * Release this file.
	 * 
	 * @throws NotOurLockException 
	 */
	@Override
	public void unlock() throws NotOurLockException   {
		// confirmLock runs first, so an instance whose lock was taken over cannot delete the new
		// holder's directory. The info file goes before the directory because the directory only
		// becomes empty once it is gone.
		confirmLock();
		Files.delete(lockInfoFile);
		Files.delete(lockDir);
		hasLock = false;
	}
	
	/**
	 * Confirm that this lock still matches what is stored on disk.
	 * @throws NotOurLockException
	 */
	@Override
	public void confirmLock() throws NotOurLockException {
		// The flag alone is not enough: the UUID on disk is re-read so that a takeover through
		// breakExistingLock is noticed.
		if (!hasLock) {
			throw new NotOurLockException(this, file);
		}
		try {
			Properties props = getLockProps();
			UUID l = UUID.fromString((String) props.get(LOCK_UUID));
			if (!lockUUID.equals(l)) {
				throw new NotOurLockException(this, file);
			}
		} catch (FileNotFoundException e) {
			throw new NotOurLockException(this, file);
		} catch (IOException e) {
			throw new NotOurLockException(this, file);
		}
		
	}
	
	/**
	 * Throws FileNotFoundException when there is no lock directory or info file; callers treat
	 * that as not locked.
	 */
	public Properties getLockProps() throws FileNotFoundException, IOException {
		Properties props = new Properties();
		FileReader in = new FileReader(lockInfoFile);
		props.load(in);
		in.close();
		return props;
	}
	

	/**
	 * The host name of this machine, or null if it can't be resolved
	 * 
	 * @return
	 */
	public String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return null;
		}
	}


	/**
	 * Get the user account associated with this operation
	 * 
	 * @return
	 */
	public String getLocalUserName() {
		// The login name of the running process.
		return System.getProperty("user.name");
	}

	
	/**
	 * Get rid of the 'other' lock and replace it with this one.
	 * 
	 * @throws LockException
	 */
	@Override
	public void breakExistingLock() throws LockException {
		//overwrite previous info file
		try {
			// Overwrites lock-info.txt with this instance's UUID without checking who held it; the
			// previous holder's next confirmLock or unlock then fails. With no lock directory the
			// write fails and a LockException is thrown.
			writeInfoFile();
			hasLock = true;
		} catch (IOException e) {
			throw new LockException(this, "Failed to write info file");
		}
		
	}
	
	/**
	 * The lock file that has been or would be created
	 * 
	 * @return
	 */
	File getLockDir() {
		return lockDir;
	}


	/**
	 * True if this FileLock instance has the lock.
	 * 
	 */
	@Override
	public boolean hasLock() {
		return hasLock;
	}
	
	
	/**
	 * Takes a lock on each directory argument and then sleeps, so the locks stay in place until
	 * the process is stopped.
	 */
	public static void main(String[] args) throws FileLockedException, InterruptedException, IOException {
		
		 
		for (String s : args) {
			File f = new File(s);
			if (!f.isDirectory()) {
				System.out.println("'" + f + "' is not a directory!");
				continue;
			}
			FileLock d = new FileLock(f);
			d.lock();
			System.out.println("*took lock on " + s);
			
		}
		System.out.println("End program to release locks");

		while (true) {
			Thread.sleep(100000000);
		}
		
	}


	@Override
	public String getWho() {
		Properties props;
		try {
			props = getLockProps();
			return props.getProperty(LOCK_USER);
		} catch (IOException e) {
			return null;
		}
		
	}


	@Override
	public String getWhere() {
		Properties props;
		try {
			props = getLockProps();
			return props.getProperty(LOCK_MACHINE);
		} catch (IOException e) {
			return null;
		}
	}


	@Override
	public String getTime() {
		Properties props;
		try {
			props = getLockProps();
			return props.getProperty(LOCK_TIME);
		} catch (IOException e) {
			return null;
		}
	}


	/**
	 * Format is user@machine time; a missing key appears as "null".
	 */
	@Override
	public String getAttribution() {
		try {
			Properties props = getLockProps();
			return props.getProperty(LOCK_USER) + "@" +
					 props.getProperty(LOCK_MACHINE) + " " +
					 props.getProperty(LOCK_TIME);
		} catch (IOException e) {
			return null;
		}
	}
}
