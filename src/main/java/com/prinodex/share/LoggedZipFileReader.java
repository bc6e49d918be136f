/*
 * Decorator over another ZipFileReader that passes entry listing, entry lookup and getFile
 * straight through, but hands each entry's stream to the logger under "label:entryName". The
 * wrapper registers with LifetimeTracker when built and deregisters on close before closing the
 * wrapped reader. At finalization it asserts that it was closed.
 */
package com.prinodex.share;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

public class LoggedZipFileReader implements ZipFileReader {
	private NMLogger logger;
	private String label;
	private ZipFileReader reader;
	
	public LoggedZipFileReader(NMLogger logger, String label, ZipFileReader reader){
		this.logger = logger;
		this.label = label;
		this.reader = reader;
		LifetimeTracker.open(label,this);
	}

	@Override
	public Enumeration<? extends ZipEntry> entries() {
		return reader.entries();
	}

	@Override
	public ZipEntry getEntry(String entry) {
		return reader.getEntry(entry);
	}

	@Override
	public InputStream getInputStream(ZipEntry ze) throws IOException,GeneralSecurityException {
		return logger.getLogged(label+":"+ze.getName(),reader.getInputStream(ze));
	}

	@Override
	public void close() throws IOException {
		LifetimeTracker.close(this);
		reader.close();
	}

	@Override
	public File getFile() {
		return reader.getFile();
	}

	@Override
	protected void finalize() throws Throwable {
		LifetimeTracker.assertClosed(this);
		super.finalize();
	}
}
