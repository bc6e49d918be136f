package com.prinodex.h4j;

import com.prinodex.share.Files;
import com.prinodex.share.FlashFile;
import com.prinodex.share.NMLogger;
import com.prinodex.share.ProgressTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies a FlashFile to a target file on its own thread and passes progress on to any number of
 * registered trackers.
 */
public class FlashCopier extends Thread {
	
	private static NMLogger logger = new NMLogger(FlashCopier.class);
	
	private File fileTarget;
	private FlashFile flash;
	protected boolean isStarted;
	
	private transient Exception terminatingException = null;
	
	private boolean isComplete = false;

	private List<ProgressTracker> trackers = new ArrayList<ProgressTracker>(1);

	private boolean cancel;
	
	public FlashCopier(FlashFile flash, File fileTarget) {
		this.flash = flash;
		this.fileTarget = fileTarget;
		// Runs at below-normal priority so the copy yields to the user interface.
		setPriority(3);
	}

	/**
	 * A tracker added late is told at once that the copy has started or finished, so it still sees
	 * those events.
	 */
	public void addTracker(ProgressTracker t) {
		trackers.add(t);
		if (isStarted) {
			t.started();	
		}
		if (isComplete) {
			t.finished(isSuccessful());
		}
	}

	public void run() {
		try {
			flash.copyTo(fileTarget, new ProgressTracker() {

				@Override
				public void started() {
					FlashCopier.this.isStarted = true;
					// Loops over a snapshot so that a tracker added during notification cannot
					// disturb the iteration.
					for (ProgressTracker t : copyOf(trackers)) {
						t.started();
					}
				}
				
				@Override
				public void progress(long current, long size) {
					// The cancelCopy flag is checked only here, so cancelling takes effect at the
					// next progress report.
					if (cancel) {
						throw new ThreadDeath();
					}
					List<ProgressTracker> trackersCopy = copyOf(trackers);
					for (ProgressTracker t : trackersCopy) {
						t.progress(current, size);
					}
				}
				
				@Override
				public void finished(boolean success) {
					// A failed copy is recorded for isSuccessful and deletes the partial target file
					// before the trackers are told.
					if (! success && terminatingException == null) {
						terminatingException = new IOException("Copy failed: " + fileTarget);
					}
					if (! success && fileTarget.exists()) {
						Files.delete(fileTarget);
					}
					for (ProgressTracker t : copyOf(trackers)) {
						t.finished(success);
					}
				}
			});
		} catch (IOException | RuntimeException e) {
			// An IOException or RuntimeException from copyTo is recorded and makes isSuccessful
			// return false; the thread still marks itself complete.
			logger.error("Exception copying flash.dat file", e);
			synchronized (this) {
				logger.debug("Have lock on " + this);
				terminatingException = e;
			}
		}
		// Reached after success, after an IOException and after a RuntimeException, so isComplete
		// is set in each of those cases.
		synchronized (this) {
			logger.debug("Have lock on " + this);
			isComplete = true;
		}
	}
	
	/**
	 * Make a snapshot of the tracker objects.
	 * @param original the original list
	 * @return a snapshot of the list, using a different list object from the original list.
	 */
	protected static List<ProgressTracker> copyOf(List<ProgressTracker> original) {
		List<ProgressTracker> target = new ArrayList<ProgressTracker>(original.size());
		target.addAll(original);
		return target;
	}
	
	@SuppressWarnings("deprecation")
	public void cancel() {
		interrupt();
		synchronized (this) {
			logger.debug("Have lock on " + this);
			try {
				wait(1000);
				if (isAlive()) {
					stop();
				}
			} catch (InterruptedException e) {
				//ignore
			}
		}
		if (fileTarget.exists()) {
			Files.delete(fileTarget);
		}
	}

	public boolean isComplete() {
		return isComplete;
	}

	/**
	 * @return true if no exception occurred during the copying
	 */
	public boolean isSuccessful() {
		return terminatingException == null;
	}

	public void cancelCopy() {
		cancel  = true;
	}

}
