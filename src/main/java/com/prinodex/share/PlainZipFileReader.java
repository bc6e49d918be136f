/*
 * Presents a path as an ordinary ZipFileReader without encryption: the object is itself the File,
 * opens the archive through the logger's getLoggedZipFile when constructed, and forwards entry
 * listing, lookup, stream opening and closing to that ZipFile.
 */
package com.prinodex.share;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Simplified ZipFileReader that forwards all calls to 
 * encapsulated ZipFile.  Just needed so we can log
 * regular ZipFiles.
 */
public class PlainZipFileReader extends File implements ZipFileReader	{

	private static NMLogger logger = NMLogger.getLogger(PlainZipFileReader.class);

	ZipFile _zipFile;

	PrivateKey _myKey;
	
	public PlainZipFileReader(File path) throws ZipException, IOException, GeneralSecurityException	{
      super(path.getPath());
      // The archive is opened here, so constructing the reader is what can fail on a missing or
      // unreadable file.
      _zipFile = logger.getLoggedZipFile(this);
	}

	@Override
	public Enumeration<? extends ZipEntry> entries() {
		return _zipFile.entries();
	}

	@Override
	public ZipEntry getEntry(String entry) {
	   return _zipFile.getEntry(entry);   
	}

	@Override
	public InputStream getInputStream(ZipEntry ze) throws IOException, GeneralSecurityException {
	   return _zipFile.getInputStream(ze);   
	}

	@Override
	public void close() throws IOException	{
	    _zipFile.close(); 
	}

	@Override
	public File getFile() {
		// The reader is its own File and holds the same path it was built with.
		return this;
	}

}
