/*
 * Writes plain ZIP archives to its own path, with one entry per added file, and reports progress
 * to registered FileProgressListeners. The output stream is opened once, either by open or by the
 * first addFile; a second open throws IllegalStateException. Each addFile copies its source
 * through a logged input stream in 2048-byte chunks, sends a progress event after each read and a
 * completion event at the end, and close finishes the archive.
 */
package com.prinodex.share;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.event.EventListenerList;

/**
 * Simplified ZipFileWriter that just forwards all calls to 
 * encapsulated ZipOutputStream.  Just needed so we can log
 * regular ZipFiles.
 */
public class PlainZipFileWriter extends File	implements ZipFileWriter
{
	static NMLogger logger = NMLogger.getLogger(PlainZipFileWriter.class);

	List<PublicKey> _keys;

	private ZipOutputStream _zipOS;
	private EventListenerList listeners = new EventListenerList();
	
	public PlainZipFileWriter(File file) throws IOException, GeneralSecurityException 
	{
	    super(file.getPath());
    }

	@Override
	public void open() throws IOException, GeneralSecurityException{
		// Guards against replacing a stream that already holds entries.
		if (_zipOS != null)
			throw new IllegalStateException("Zip file has already been opened once");
		_zipOS = new ZipOutputStream(new FileOutputStream(PlainZipFileWriter.this));
	}

	@Override
	public void close() throws IOException{
		_zipOS.close();
	}

	@Override
	public void addFile(String path) throws IOException, GeneralSecurityException {
		addFile(new File(path));
	}	
	
	@Override
	public void addFile(File path) throws IOException, GeneralSecurityException {

		if (_zipOS == null)
			open();
		
		// Only the file's name becomes the entry name; its folders are dropped.
		_zipOS.putNextEntry(new ZipEntry(path.getName()));
		FileInputStream fis = logger.getLoggedInputStream(path);
	    	
	    byte[] buffer = new byte[2048];
		int len;
		long totalSize = 0;
		long fileSize = path.length();
		
		// Runs until a read returns no bytes, sending the running total and the file length after
		// every read.
		do {
			len = fis.read(buffer);
			totalSize+=len;
			if (len>0)
				_zipOS.write(buffer, 0, len);
			fireFileProgressListeners(path, totalSize, fileSize);
		} while (len > 0);

		fireFileDone(path);
		
		fis.close();
		_zipOS.closeEntry();
	}

  @Override
  public File getFile()
  {
    return this;
  }

	@Override
	public void addFileProgressListener(FileProgressListener listener) {
		listeners.add(FileProgressListener.class,listener);
	}

	@Override
	public void removeFileProgressListener(FileProgressListener listener) {
		listeners.remove(FileProgressListener.class,listener);
	}

	/**
	 * Exceptions from listeners are swallowed so a failing listener cannot stop the archive being
	 * written, though it does skip later listeners for that event.
	 */
	private void fireFileDone(File file) {
		try {
			for (FileProgressListener listener : listeners
					.getListeners(FileProgressListener.class))
				listener.complete(file);
		} catch (Exception e) {
		}
	}

	/**
	 * Same swallowing as fireFileDone, applied to progress events.
	 */
	private void fireFileProgressListeners(File file, long progress, long max) {
		try {
			for (FileProgressListener listener : listeners
					.getListeners(FileProgressListener.class))
				listener.progress(file, progress, max);
		} catch (Exception e) {
		}
	}

}
