/*
 * Static helpers over java.io.File that log each operation at debug level; a failed delete is
 * reported by the return value or only logged, never thrown.
 */
package com.prinodex.share;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.StandardCopyOption;

/**
 * File operations: copy, delete, delete a whole tree, touch.
 */
public class Files {
	private static NMLogger logger = NMLogger.getLogger(Files.class);

	private Files() {
	}

	/**
	 * Copies src over dst, replacing dst if it exists.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		logger.debug("Copying file " + src + " to " + dst);
		// With REPLACE_EXISTING an existing dst is overwritten rather than making copy throw; a
		// non-empty directory at dst still throws.
		java.nio.file.Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes a file or an empty directory; false when it could not be deleted.
	 */
	public static boolean delete(File f) {
		logger.debug("Deleting file " + f);
		boolean deleted = f.delete();
		if (!deleted)
			logger.debug("Could not delete " + f);
		return deleted;
	}

	/**
	 * Deletes a file, or a directory with everything under it (a link is deleted, not followed).
	 */
	public static void recursiveDelete(File f) {
		// listFiles gives null for a plain file, so one path handles both files and directories; a
		// link is deleted as itself and never listed.
		File[] children = java.nio.file.Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
		if (children != null) {
			for (File child : children)
				recursiveDelete(child);
		}
		// Children go first because a directory can be deleted only once empty; a failure is
		// logged and the walk goes on.
		delete(f);
	}

	/**
	 * Creates the file if missing and sets its date to now. False when the file cannot be opened
	 * for writing, e.g. while another program holds it open.
	 */
	public static boolean touchFile(File f) {
		try {
			// Opening in append mode creates a missing file without truncating an existing one.
			new FileOutputStream(f, true).close();
		} catch (IOException e) {
			logger.debug("Cannot touch " + f + ": " + e);
			return false;
		}
		// Reached only after the open succeeded; the result of setLastModified is not checked.
		f.setLastModified(System.currentTimeMillis());
		return true;
	}
}
