/*
 * Zip file that records its own lifetime and wraps every entry stream for logging. Each
 * constructor opens the archive through ZipFile and then calls init, which stores the logger and a
 * label taken from the path and registers the instance with LifetimeTracker. close deregisters the
 * instance before closing the archive, and finalize asserts through LifetimeTracker that close was
 * called.
 */
package com.prinodex.share;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class LoggedZipFile extends ZipFile {

	NMLogger logger;
	String label;

	public LoggedZipFile(NMLogger logger, File file, Charset charset) throws IOException {
		super(file, charset);
		init(logger,file.toString());
	}

	private void init(NMLogger logger, String name) {
		this.logger = logger;
		label = name;
		LifetimeTracker.open(label,this);
	}

	public LoggedZipFile(NMLogger logger, File file, int mode, Charset charset) throws IOException {
		super(file, mode, charset);
		init(logger,file.toString());
	}

	public LoggedZipFile(NMLogger logger, File file, int mode) throws IOException {
		super(file, mode);
		init(logger,file.toString());
	}

	public LoggedZipFile(NMLogger logger, File file) throws ZipException,
			IOException {
		super(file);
		init(logger,file.toString());
	}

	public LoggedZipFile(NMLogger logger, String name, Charset charset) throws IOException {
		super(name, charset);
		init(logger,name);
	}

	public LoggedZipFile(NMLogger logger, String name) throws IOException {
		super(name);
		init(logger,name);
	}
	
	@Override
	public void close() throws IOException {
		LifetimeTracker.close(this);
		super.close();
	}

	@Override
	public InputStream getInputStream(ZipEntry entry) throws IOException {
		InputStream is = super.getInputStream(entry);
		// The label joins the archive and entry names, so entry "x.txt" of "data/a.zip" is logged
		// as "data/a.zip:x.txt".
		return new LoggedInputStream(logger,label+":"+entry.getName(), is);
	}

	@Override
	protected void finalize() throws Throwable {
		LifetimeTracker.assertClosed(this);
		super.finalize();
	}

}
