/*
 * Runs an operation, given by the abstract run, on a directory, either in place or on a copy in a
 * local cache directory. execute goes straight to the source when the sync setting is NEVER. It
 * also runs in place when the setting is not ALWAYS and the source and target begin with the same
 * drive letter. In the other cases it copies source to target, runs on the target, then copies
 * back only desiredFiles, or every file when none are named. Each copy stages files in
 * "temp-copy", then renames them into place while parking the files they replace in "temp-save",
 * which allows a rollback if a rename fails. filesChanged holds the files put in place by the most
 * recent copy.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.Ini;
import com.prinodex.share.DataDict;
import com.prinodex.share.Files;
import com.prinodex.share.NMLogger;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class WithLocalCache
{
	  static NMLogger logger = NMLogger.getLogger(WithLocalCache.class);
	  
	  /**
	   * Constant false, so debugDelay never sleeps in this build.
	   */
	  private final static boolean DEBUG_DELAY = false;
	  
	  enum Sync {ALWAYS, NEVER, NORMAL} ;
	  
	  private Frame frame = null;
	  private Sync sync;
	  /**
	   * When true, getCopyList leaves out files whose copy already has the same length and
	   * modification time.
	   */
	  boolean avoidCopyWhenPossible = true;

      /**
       * Limits the copy back from the cache to these exact names; an empty array means every file
       * except ".lock".
       */
      private String[] desiredFiles;
      
	  /**
	   * Overwritten on each sync, so after a cached execute it holds the copy-back result. It
	   * stays null when the operation ran in place.
	   */
	  protected List<File> filesChanged;

      private File source;

      private File target;
	  
	  /**
	   * Leaves the frame and sync unset; a null sync is neither NEVER nor ALWAYS, so only the
	   * drive comparison decides unless setAlwaysSync is called.
	   */
	  public WithLocalCache(File source, File target, String... desiredFiles)
	  {
		  this.source = source;
		  this.desiredFiles = desiredFiles;
		  this.target = target;
	  }
	  
	  /**
	   * Takes the cache directory and the sync mode from the application ini, and takes the
	   * progress dialog's parent from the top frame.
	   */
	  public WithLocalCache(File source, String... desiredFiles)
	  {
		  this.source = source;
		  this.desiredFiles = desiredFiles;
		  frame = ApplicationView.getInstance().getTopFrame();
		  Ini ini = ApplicationModelWithPatient.model().ini();
		  this.target = ini.getLocalAnalysisDirectory();
		  this.sync = loadSyncSetting(ini);
	  }

	  /**
	   * Compares only the first character of each absolute path, ignoring case; for example
	   * "C:\data" and "c:\cache" match, while "D:\data" and "C:\cache" do not.
	   */
	  private boolean isSameFilesystem(File patientDir, File localDir)
	  {
		  logger.trace("Entering isSameFilesystem()");
	      String patientDriveLetter = patientDir.getAbsolutePath().substring(0, 1);
	      String localDriveLetter = localDir.getAbsolutePath().substring(0, 1);
	      if (patientDriveLetter.equalsIgnoreCase(localDriveLetter)) return true;
	      return false;
	  }
	  
	  protected abstract void run(File dir);
	  
	  
	  public void execute()
	  {
		 // NEVER always runs in place; ALWAYS always copies; otherwise a copy is made only when
		 // the drive letters differ, for example with a source on D: and a target on C:.
		 if (!isAvoidSync() && (isAlwaysSync() || !isSameFilesystem(source, target)))
		  {
			  logger.debug(source + " and " + target + " are on different file systems.  Copying to local cache dir");
			  // No file list is passed, so every source file except ".lock" is considered and
			  // cache files missing from the source are deleted.
			  syncDirectories( source, target, true);
              logger.debug("Copied to cache.  Invoking operation on cache");
			  onCache( target );
              logger.debug("Operation complete, copying back");
              // Copies back with deletion off and limited to desiredFiles, so files in the source
              // are never removed on the way back.
              syncDirectories(target, source, false, desiredFiles);
		  }
		  else
		  {
			  logger.debug(source + " and " + target + " are on same file system or avoid sync flag set.  Running locally");
			  onLocal();
		  }		    
	  }
	  
	private boolean isAvoidSync() {
		return sync == Sync.NEVER;
	}

	/**
	 * Load the current sync setting
	 */
	private Sync loadSyncSetting(Ini ini)
	{
      // A null value gives NORMAL, "never" or "no" gives NEVER, and "always" gives ALWAYS, all
      // without regard to case; any other text, such as "yes", gives NORMAL.
      String s = (String) ini.getField(DataDict.CopyFilesLocally);
      if (s == null) return Sync.NORMAL;
      if (isNegative(s)) return Sync.NEVER;
      if (s.equalsIgnoreCase("always")) return Sync.ALWAYS;
      return Sync.NORMAL;
	}

	/**
	 * Determine if string should be interpreted as a negative
	 */
    private boolean isNegative(String s)
    {
        if (null == s) return false;
        if (s.equalsIgnoreCase("never")) return true;
        if (s.equalsIgnoreCase("no")) return true;
        return false;
    }

    /**
	   * Run the operation but do not synchronize any files
	   */
	  public void onLocal()
	  {
			run(source);
	  }
	  
	  /**
	   * Run the operation on the cache directory 
	   */
	  protected void onCache(File cacheDir)
	  {
			// Overridable hook, so a subclass can wrap the cached run with setup and teardown.
			run(cacheDir);
	  }
	  
	  
	  private void syncDirectories(final File src, final File dst, final boolean deleteOtherFiles, final String... filesToSync)
	  {
		  logger.trace("Entering syncDirectories()");
		  
		  logger.debug("Syncing all files from " + src + " to " + dst);
		  // All of the copy work happens in the run method of this progress operation, which
		  // reports byte progress through setMaximum and setProgress.
		  BackgroundProgressOperation  bo = new BackgroundProgressOperation(frame)
		  {
	
			@Override
			public void run()
			{
                
                // Both ends must already exist as directories, or the sync stops with
                // IllegalArgumentException before anything is copied.
                if (!src.isDirectory() || !dst.isDirectory())
                    throw new IllegalArgumentException("Source and destination must be directories");
			    
                boolean delete = deleteOtherFiles;
                File[] srcFiles;
                // With a name list, only exact name matches are copied, and deletion is switched
                // off whatever deleteOtherFiles says.
                if (filesToSync != null && filesToSync.length > 0) 
                {
                    delete = false;
                    srcFiles = src.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name)
                        {
                            for (String s : filesToSync)
                                if (name.equals(s)) return true;

                            return false;
                        }
                    });
                }
                else
                    srcFiles = src.listFiles(NO_LOCKS);
                
				List<File> filesToCopy = getCopyList(srcFiles, dst);

				// Copies land in a subfolder of the destination first, so a copy that breaks
				// partway never overwrites a file already in the destination.
				File landingDir = new File(dst, "temp-copy");
				
				// A landing folder left over from an earlier run is removed first, so stale copies
				// cannot be renamed into place.
				if (landingDir.exists()) Files.recursiveDelete(landingDir);
				landingDir.mkdir();
				try
				{
					List<File> filesCopied = copyFiles(filesToCopy, landingDir);
					
					filesChanged = finalizeCopy(filesCopied, dst);
				}
				finally {
					// The landing folder is removed whether the copy succeeded or threw.
					Files.recursiveDelete(landingDir);
				}
				// Runs after both temporary folders are gone, and deletes each destination file
				// except ".lock" whose name does not match a source file.
				if (delete)
					deleteUnneededFiles(dst, translateTo(dst, srcFiles));
			}
		
			private Set<File> translateTo(File dst, File[] srcFiles)
			{
				Set<File> set = new HashSet<File>();
				for (File f : srcFiles)
					set.add(new File(dst, f.getName()));
				return set;
			}

			// File equality is by path, and both sides are built as dst plus a file name, so a
			// name match is a path match.
			private void deleteUnneededFiles(File dst, Set<File> preservedSet)
			{
				for (File f : dst.listFiles(NO_LOCKS))
				{
					if (!preservedSet.contains(f))
						Files.delete(f);
				}
			}

			/**
			 * @param copied
			 *            files in copied state in the dst directory
			 * @param dst
			 * @throws CopyFailedException
			 *             if copy fails. All finalized files will be rolled
			 *             back.
			 * @return list of copied files
			 */
			private List<File> finalizeCopy(List<File> copied, File dst)
			{
				// Each staged file replaces its destination name in two renames: the existing file
				// moves to temp-save, then the staged file moves in. If either rename fails, files
				// already placed are deleted and saved ones are moved back before
				// CopyFailedException is thrown.
				List<File> inplace = new ArrayList<File>(copied.size());
				List<File> moved = new ArrayList<File>(copied.size());
				List<File> changed = new ArrayList<File>(copied.size());
				File saveDir = new File(dst, "temp-save");

				// clear out previous processing
				if (saveDir.exists())
					Files.recursiveDelete(saveDir);
				
				saveDir.mkdir();
				
				File currentFile = null;
				try
				{
					for (File srcFile : copied)
					{
						currentFile = srcFile;
						String name = srcFile.getName();
						File saveFile = new File(saveDir, name);
						File dstFile = new File(dst, name);

						if (dstFile.exists())
						{

							if (!renameWithRetries(saveFile, dstFile))
							{
								removeFiles(inplace);
								moveFiles(moved, dst);
								throw new CopyFailedException("Failed to rename "+ dstFile +" to " + saveFile, dstFile);
							}
							moved.add(saveFile);
						}
						
						// Read before the rename, because afterwards srcFile names a path that no
						// longer exists.
						long lastModified = srcFile.lastModified();
						if (renameWithRetries(dstFile, srcFile))
						{
							inplace.add(dstFile);
							// A time below 10 ms is logged as an error but is still applied.
							if (lastModified < 10L)
							{
								logger.error("ERROR:  file last modification time is zero");
							}
							dstFile.setLastModified(lastModified);
							changed.add(dstFile);
						}
						else
						{
							removeFiles(inplace);
							moveFiles(moved, dst);
							throw new CopyFailedException("Failed to rename " + srcFile +" to " + dstFile, dstFile);
						}
					}
	
					return changed;
				}
				finally
				{
					// On success the saved originals are discarded here; after a rollback only the
					// emptied folder remains to remove.
					Files.recursiveDelete(saveDir);
				}
			}

			
			// Renames the second argument to the first. It makes up to 10 tries, sleeping 250,
			// 500, ... 2500 ms between failures, so up to 13.75 s in all. An interrupt gives up at
			// once with false.
			private boolean renameWithRetries(File saveFile, File dstFile)
			{
				int max = 10;
				int delay = 250;
				
				for (int i = 0; i < max; i++)
				{
					if (dstFile.renameTo(saveFile))
					{
						return true;
					}
					try
					{
						Thread.sleep(delay * (1 + i));
					}
					catch (InterruptedException e)
					{
						return false;
					}
				}
				return false;
			}

			/**
			 * @throws CopyFailedException
			 *             if any of the files cannot be deleted
			 */
			private void removeFiles(List<File> files)
			{
				String problems = null;
				File currentFile = null;
				for (File f : files)
				{
					currentFile = f;
					if (!Files.delete(f))
					{
						if (problems == null)
							problems = "";
						else problems += "\n";
						
						problems += "Failed to delete " + f;
					}
				}
				if (problems != null)
					throw new CopyFailedException(problems, currentFile);
			}

			/**
			 * @throws CopyFailedException
			 *             if any of the files cannot be moved back
			 */
			private void moveFiles(List<File> moved, File dst)
			{
				String problems = null;
				File currentFile = null; 
				for (File f : moved)
				{
					File target = new File(dst, f.getName());
					currentFile = target;
					if (!renameWithRetries(target, f))
					{
						if (problems == null)
							problems = "";
						else problems += "\n";
						problems += "Failed to delete" + f;
					}
				}
				if (problems != null)
					throw new CopyFailedException(problems, target);
			}	
		  
			private List<File> copyFiles(List<File> filesToCopy, File dst)
			{
				int totalBytes = 0;
				List<File> copied = new ArrayList<File>(filesToCopy.size());
				
				for (File f : filesToCopy)
				{
					totalBytes += f.length();
				}
				
				// The maximum is the sum of all file lengths, so progress is shown in bytes
				// copied.
				setMaximum(totalBytes);
				
				int totalCopied = 0;
				File currentFile = null;
				
				try	
				{
					for (File f : filesToCopy)
					{
						setNote("Copying " + f );
						currentFile = f;
						
						// copy contents
						FileInputStream fin = null;
						FileOutputStream fout = null;
						try
						{
							 // The input stream is opened through the logger's
							 // getLoggedInputStream.
							 fin = logger.getLoggedInputStream(f);
								
							File dstFile = new File(dst, f.getName());
							 fout = new FileOutputStream(dstFile);
							byte buffer[] = new byte[4 * 1024 * 1024];
							int count;	
							while ( (count = fin.read(buffer)) > 0)
							{
								fout.write(buffer, 0, count);
								totalCopied += count;
								setProgress(totalCopied);
								
								debugDelay();
							}
							copied.add(dstFile);
							// The streams are closed before the time stamp is set; the close calls
							// in finally then have no further effect on already closed streams.
							fin.close();
							fout.close();
							
							// Copies keep the source's modification time, so the next getCopyList
							// comparison can treat them as up to date.
							dstFile.setLastModified(f.lastModified());
						}
						finally 
						{
							if (fin != null) fin.close();
							if (fout != null) fout.close();
						}
						setProgress(totalBytes);
					}
				}
				catch (FileNotFoundException fnf) {
					// Copy failures are wrapped in CopyFailedException that carries the file being
					// copied.
					throw new CopyFailedException(currentFile, "Filed to copy " + currentFile, fnf);
				}
				catch (IOException ioe) {
					throw new CopyFailedException(currentFile, "Unable to sync files from " + src + " to " + dst, ioe);
				}
				return copied;
			}

			// With avoidCopyWhenPossible, a file is copied when its copy is missing, differs in
			// length or differs in modification time either way. For example, two 100-byte files
			// stamped 1000 and 2000 are copied, and the newer destination is logged as a warning.
			private List<File> getCopyList(File[] files, File dst)
			{
				// identify the files which need to be copied
				List<File> filesToCopy;
				if (avoidCopyWhenPossible)
				{
					filesToCopy = new ArrayList<File>();
					for (File f : files)
					{
						File dFile = new File(dst, f.getName());
						long destLastModified = dFile.lastModified();
						long srcLastModified = f.lastModified();

						if (!dFile.exists())
						{
							logger.debug("COPYING " + f + " because target does not exist");
							filesToCopy.add(f);
						}
						else if (dFile.length() != f.length())
						{
							logger.debug("COPYING " + f + " because target is different length");
							filesToCopy.add(f);
						}
						else if (destLastModified != srcLastModified)
						{
							logger.debug("COPYING " + f + " because target is different date.  Src is '" + new Date(srcLastModified) + "' ("
							        + srcLastModified + "), dest is '" + new Date(destLastModified) + "'(" + destLastModified + ")");
							filesToCopy.add(f);
							if (srcLastModified < destLastModified)
							{
								logger.debug("WARNING:  destination was newer");
							}
						}
						else
						{
							logger.debug("SKIP copying " + f + " as it is up to date (last mod " + new Date(srcLastModified) + ")");
						}
					}
				}
				else
				{
					// Every listed file is copied, as a fixed-size list view over the array.
					filesToCopy = Arrays.asList(files);
				}
				return filesToCopy;
			}
		};
		bo.execute();
	  }
	  
      /**
       * Pauses 200 ms after each buffer write, but only when DEBUG_DELAY is true.
       */
      protected void debugDelay() {
        if (DEBUG_DELAY)
        {
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
	}

	  // accepts every file except the .lock file
	  static FilenameFilter NO_LOCKS = new FilenameFilter()
	  {
		@Override
		public boolean accept(File dir, String name)
		{
		    boolean result = false;
		    if (name.equals(".lock"))
		        result =  false;
		    else
			    result =  true;
			return result;
		}};

	  protected boolean isAlwaysSync() 
      {
	    return sync == Sync.ALWAYS;
	  }

	/**
	 * Forces Sync.ALWAYS, so directories on the same drive, as in the test, still go through the
	 * cache copy.
	 */
	protected void setAlwaysSync(boolean alwaysSync)
	{
		this.sync = Sync.ALWAYS;
	}
	
	/**
	 * Null until a sync has run.
	 */
	public List<File> getFilesChanged()	{
		return filesChanged;
	}

}
