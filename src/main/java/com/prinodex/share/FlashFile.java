/*
 * Wraps a flash data file, classifies it from its header bytes at construction, and then reads it
 * in blocks of 0x200 bytes to test for emptiness or to copy it. The type chosen by init() selects
 * both the emptiness test and the copy routine. A DR180 file ends at a run of 16 all-zero blocks;
 * a DR200 file ends at the first block whose four-byte ID at offset 0x1D2 differs from the fourth
 * block's. Emptiness is computed lazily and cached in a nullable Boolean, which copyDR200 can also
 * set. Copies report through a ProgressTracker and signal failure through finished(false) instead
 * of throwing.
 */
package com.prinodex.share;

import com.prinodex.h4j.ClericInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FlashFile {
	NMLogger logger = NMLogger.getLogger(FlashFile.class);
	public enum Type { 
		Unknown(-1), 
		DR180(14), 
		DR200(0x200);
		int typeCode;
		Type(int code) {
			typeCode = code;
		}
		
		/**
		 * Code 0 also maps to DR180; a code that matches no constant, for example 7, yields
		 * Unknown.
		 */
		public static Type getType(int code) {
			if (code == 0) {
				return DR180;
			}
			for (Type t : Type.values()) {
				if (t.typeCode == code) {
					return t;
				}
			}
			return Type.Unknown;
		}
	};
	
	//instance data
	private File file;
	private Type type;
	private ClericInfo cl = null;
	/**
	 * Null means not yet computed: isEmpty() fills it on its first call, and copyDR200 sets it to
	 * true when it finds a zero reference block.
	 */
	private Boolean isEmpty = null;
	
	public boolean isEmpty() {
		if (isEmpty == null) {
			try {
				// An unreadable file is cached as empty, so later calls do not try the read again.
				isEmpty = fillEmpty();
			} catch (IOException e) {
				//assume empty
				isEmpty = true;
			}
		}
		return isEmpty;
	}

	/** Create a FlashFile instance for the flash file at path.
	 * @param path
	 * @throws IOException
	 */
	public FlashFile(String path) throws IOException {
		this(new File(path));
	}

	/** Create a FlashFile instance for the flash file at file.
	 * @param file
	 */
	public FlashFile(File file) {
		this.file = file;
		init();
	}
	
	/** Returns the ClericInfo for this flash file, created on the first call.
	 * @param debugDir 
	 * @return 
	 */
	public ClericInfo getClericInfo(File debugDir) {
		// The instance is built only once, so a debugDir passed on a later call, or through the
		// no-argument overload after this one, has no effect.
		if (null == cl) {
			cl = new ClericInfo(file, debugDir);
		}
		return cl;
	}

	/** Returns the ClericInfo for this flash file, created on the first call
	 *  without a debug directory.
	 * @return 
	 */
	public ClericInfo getClericInfo() {
		if (null == cl) {
			cl = new ClericInfo(file, null);
		}
		return cl;
	}
	
	/**
	 * Determines the file type from the header bytes.
	 */
	private void init() {
		FileInputStream fis = null;
		try {
			fis = logger.getLoggedInputStream(file);
			byte[] bytes = new byte[5];
			int count = fis.read(bytes);
			if (count != 5) {
				//Something we don't recognize
				logger.fine("Unable to read bytes 4&5 from " + file);
				type = Type.Unknown;
			}
			type = Type.Unknown;
			// Only bytes 3 and 4 are compared, and any other header also becomes DR180, so Unknown
			// comes only from an IOException here.
			if (bytes[3] == 0x00 && bytes[4] == 0x20) {
				type = Type.DR200;
			} else if (bytes[3] == 0x00 && bytes[4] == 0x0E) {
				type = Type.DR180;
			} else {
				//unrecognised header:  default to DR180
				type = Type.DR180;
			}
		} catch (IOException e) {
			type = Type.Unknown;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// not expected
					logger.error("Error closing flash file", e);
				}
			}
		}
	}

	public Type getType() {
		return type;
	}

	private Boolean fillEmpty() throws IOException {
		switch (type)	{
			case DR180:
				return fillEmpty180();
			case DR200:
				return fillEmpty200();
			// Unknown files count as empty.
			default:
				break;
		}
		return true;
	}

	private boolean fillEmpty200() throws IOException {
		logger.debug("Copying flash.dat with DR200 protocol");
		BufferedInputStream bis = null;
		
			try {
				bis = new BufferedInputStream(logger.getLoggedInputStream(file));
				
				byte[] block = new byte[0x200];
				int cBlock = 0;
				do {
					if (bis.read(block) <= 0) {
						isEmpty = true;
						return isEmpty;
					}
					if (Thread.interrupted()) {
						throw new RuntimeException("Thread Interrupted");
					}
					// cBlock is compared before it is incremented, so only the fourth block
					// decides. A 1536-byte file hits end of stream on the fourth read and counts
					// as empty; a 2048-byte file with any non-zero byte in its fourth block counts
					// as not empty.
					if (cBlock++ == 3) {
						if (blockIsZero(block)) {
							isEmpty = true;
							return isEmpty;
						} else {
							isEmpty = false;
							return isEmpty;
						}
					}
				} while (cBlock < 4);
				
			} finally {
				if (null != bis) {
					bis.close();
				}
				logger.trace("Flash file " + file + "is " + (isEmpty == null ? "undetermined" : isEmpty ? "empty" : "not empty"));
			}
			return isEmpty;

	}

	private boolean fillEmpty180() throws IOException {
		logger.debug("Determining flash.dat  empty DR180 protocol");
		
		BufferedInputStream bis = null;
		
		try {
			bis = new BufferedInputStream(logger.getLoggedInputStream(file));
			
			byte[] block = new byte[0x200];
			int zeroBlockCount = 0;
			int blockCount = 0;
			
			do {
				if (bis.read(block) <= 0) {
					logger.debug("Empty determined TRUE by default");
					// A stream that ends before 16 zero blocks in a row are seen also counts as
					// empty.
					isEmpty = true;
					return isEmpty;
				}
				if (Thread.interrupted()) {
					throw new RuntimeException("Thread Interrupted");
				}
				blockCount++;
				if (blockIsZero(block)) {
					zeroBlockCount++;
				} else {
					zeroBlockCount = 0;
				}
				// At most 17 blocks are read, and emptiness needs 16 consecutive zero blocks. One
				// data block followed by 16 zero blocks gives blockCount 17 and zeroBlockCount 16,
				// so the file is empty. Two leading data blocks cap the run at 15, so the file is
				// not empty.
				if (zeroBlockCount >= 0x10) {
					logger.debug("Found 16 zero blocks.  Copy complete after " + blockCount + " blocks");
					isEmpty = true;
					return isEmpty;
				}
			} while (blockCount <= 16);
			isEmpty = false;
			
		} finally {
			if (null != bis) {
				bis.close();
			}
			logger.trace("Flash file " + file + "is " + (isEmpty == null ? "undetermined" : isEmpty ? "empty" : "not empty"));
		}
		return isEmpty;

	}

	/**
	 * @param file
	 * @param tracker
	 * @throws IOException 
	 */
	public void copyTo(File file, ProgressTracker tracker) throws IOException {
		logger.debug("Copying flash file " + this.file + " to " + file);
		
		switch (type) {
			case DR180:
				copyDR180(file, tracker);
				break;
			case DR200:
				copyDR200(file, tracker);
				break;
			case Unknown:
				// Unknown is refused outright; only DR180 and DR200 files can be copied.
				throw new RuntimeException("Can't copy file of unknown type: " + file);
		}
		
	}

	/**
	 * @param file
	 * @throws IOException 
	 */
	public void copyTo(File file) throws IOException {
		// A one-element array lets the anonymous tracker record the outcome, because a captured
		// local variable cannot be reassigned.
		final boolean[] ok = { false };
		copyTo(file, new ProgressTracker() {
			@Override
			public void started() {
				// Nothing
			}
			@Override
			public void progress(long current, long max) {
				// Nothing
			}
			@Override
			public void finished(boolean success) {
				ok[0] = success;
			}
		});
		if (!ok[0]) {
			// Both copy routines catch their own exceptions and report them only through
			// finished(false); that outcome is turned into an IOException here.
			throw new IOException("Copy failed: " + file);
		}
	}

	private void copyDR200(File dest, ProgressTracker tracker) throws IOException {
		logger.debug("Copying flash.dat with DR200 protocol");
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;		
		boolean success = false;
			try {
				tracker.started();
				bis = new BufferedInputStream(logger.getLoggedInputStream(file));
				bos = new BufferedOutputStream(logger.getLoggedOutputStream(dest));
				
				long length = file.length();
				long current = 0;
				byte[] block = new byte[0x200];
				byte[] refBlock = null;
				int cBlock = 0;
				int i;
				int refId = 0;
				while ((i = bis.read(block)) > 0) {
					if (Thread.interrupted()) {
						logger.debug("Copy thread interrupted");
						throw new RuntimeException("Thread Interrupted");
					}
					// The fourth block becomes the reference, and its ID at 0x1D2 is saved as
					// refId. The first three blocks are written without any check.
					if (cBlock++ == 3) {
						// refBlock points at the read buffer itself, so after this it only marks
						// that a reference was seen; comparisons use the saved refId.
						refBlock = block;
						refId = readInt(block, 0x1D2);
						// An all-zero reference block is written, then the copy stops and the file
						// is marked empty.
						if (blockIsZero(refBlock)) {
							//write last block then break out
							bos.write(block, 0, i);
							
							//a zero reference block means the flash file is empty
							isEmpty = true;
							break;
						}
						logger.debug("Reference ID is " + refId);
					}
					if (refBlock != null) {
						// The first block whose ID differs from refId is not written, and the copy
						// ends there.
						if (!hasSameIDBytes(block, refId)) {
							logger.debug("Block " + cBlock + " has different reference ID.  Copy complete");
							break;
						}
					}
					bos.write(block, 0, i);
					// Progress advances by a full block even when the last read was shorter, so
					// current can exceed the file length.
					current += 0x200;
					notifyProgress(tracker, length, current);
				}
				logger.debug("flash.dat copy complete after " + cBlock + " blocks, " + current + " bytes");
				
				//success!
				success = true;
			} catch (Exception e) {
				// Any failure, including a thread interrupt or a write error, is logged and leaves
				// success false; the finally block still calls finished(false).
				logger.error("Unexpected exception", e);
				e.printStackTrace();
			} finally {
				if (null != bis) {
					bis.close();
				}
				if (null != bos) {
					bos.close();
				}
				logger.trace("Copy streams closed");
				tracker.finished(success);
			}
		
		
	}

	private void notifyProgress(ProgressTracker tracker, long length,
			long current) {
		// Exceptions from the tracker are logged and swallowed, so a failing listener does not
		// abort the DR200 copy.
		try {
			tracker.progress(current, length);
		} catch (Exception e) {
			//getting events from external source:  
			//trap all
			logger.error("Error update progress", e);
		}
	}

	/**
	 * Combines the four bytes at offset i into an int, low byte first.
	 */
	private int readInt(byte[] block, int i) {
		int refId = 0;
		// Example: bytes 0x01, 0x02, 0x00, 0x00 give 0x0201, which is 513.
		refId ^= block[i] << 0;
		refId ^= block[i + 1] << 8;
		refId ^= block[i + 2] << 16;
		refId ^= block[i + 3] << 24;
		return refId;
	}

	private boolean hasSameIDBytes(byte[] block, int refId) {
		if (readInt(block, 0x1D2) == refId) {
			return true;
		}
		return false;
	}

	private void copyDR180(File dest, ProgressTracker tracker) throws IOException {

		logger.debug("Copying flash.dat with DR180 protocol");
		
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;		
		boolean success = false;
			try {
				tracker.started();
				bis = new BufferedInputStream(logger.getLoggedInputStream(file));
				bos = new BufferedOutputStream(logger.getLoggedOutputStream(dest));
				
				long size = file.length();
				long current = 0;
				byte[] block = new byte[0x200];
				int zeroBlockCount = 0;
				int blockCount = 0;
				int i;
				while ((i = bis.read(block)) > 0) {
					if (Thread.interrupted()) {
						logger.debug("Copy thread interrupted");
						throw new RuntimeException("Thread Interrupted");
					}
					blockCount++;
					if (blockIsZero(block)) {
						zeroBlockCount++;
					} else {
						zeroBlockCount = 0;
					}
					// The sixteenth zero block in a row stops the copy before it is written, so
					// the 15 zero blocks before it remain in the copy.
					if (zeroBlockCount >= 0x10) {
						logger.debug("Found 16 zero blocks.  Copy complete after " + blockCount + " blocks");
						break;
					}
					bos.write(block, 0, i);
					current += 0x200;
					// Unlike copyDR200, progress is reported directly here, so an exception thrown
					// by the tracker ends this copy as a failure.
					tracker.progress(current, size);
				}
				logger.debug("Copy complete after " + blockCount + " blocks, " + current + " bytes");
				// Closing here flushes the buffered output before success is set, so a failed
				// flush counts as a failed copy.
				bos.close();
				bis.close();
				
				//success!
				success = true;
				logger.debug("Copy successful");
			} catch (Exception e) {
				logger.error("Unexpected exception", e);
				e.printStackTrace();
			} finally {
				if (null != bis) {
					bis.close();
				}
				if (null != bos) {
					bos.close();
				}
				logger.trace("Copy streams closed");
				tracker.finished(success);
			}
	}


	/**
	 * A block counts as zero only if every byte of the 0x200-byte array is zero.
	 */
	private boolean blockIsZero(byte[] block) {
		for (byte b : block) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}
	
	/**Returns the length of the underlying file, in bytes.
	  
	 * @see File#length()
	 */
	public long length() {
		return file.length();
	}

	/**Tests whether the underlying file denoted by this abstract pathname is a normal file.
	 * @see File#isFile()
	 */
	public boolean isFile() {
		return file.isFile();
	}

	/**Returns the time that the underlying file was last modified.

	 * @see File#lastModified()
	 */
	public long lastModified() {
		return file.lastModified();
	}

	/**Tests whether the underlying file denoted by this abstract pathname exists.

	 * @see File#exists()
	 */
	public boolean exists() {
		return file.exists();
	}

	/** Return the wrapped file object
	 */
	public File getFile() {
		return file;
	}

}
