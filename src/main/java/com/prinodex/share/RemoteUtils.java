package com.prinodex.share;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class RemoteUtils {


	/**
	 * Zip two file names together into an uploadable zip,
	 * using the Holter encryption manager.
	 * 
	 * @param patFile
	 * @param flashFile
	 * @param zipFile
	 * @throws IOException 
	 */
	public static File zipIt(String patFile, String flashFile, String zipFile) throws IOException {
		// get the current manager
		EncryptionManager manager = EncryptionManager.getHolterManager();
		// Security failures from the manager are rethrown as IOException with the original
		// exception as cause. The file is returned only after close, once both entries are
		// written.
		ZipFileWriter file;
		try {
			file = manager.getZipFileWriter(new File(zipFile));
			// add the files to the output
			file.addFile(patFile);
			file.addFile(flashFile);
			
		} catch (GeneralSecurityException e) {
			IOException ex = new IOException("Encryption error");
			ex.initCause(e);
			throw ex;
		}
		
		file.close();
		return file.getFile();
	}

	public static File zipIt(EncryptionManager manager,String patFile, String flashFile, String zipFile,FileProgressListener l) throws IOException {
		ZipFileWriter file;
		try {
			file = manager.getZipFileWriter(new File(zipFile));
			// The listener is registered before either file is added, so progress covers both
			// entries.
			if(null!=l) {
				file.addFileProgressListener(l);
			}
			
			// add the files to the output
			file.addFile(patFile);
			file.addFile(flashFile);
			
		} catch (GeneralSecurityException e) {
			IOException ex = new IOException("Encryption error");
			ex.initCause(e);
			throw ex;
		}
		
		file.close();
		return file.getFile();
	}



	/**
	 * The caller owns the returned reader and must close it.
	 */
	public static ZipFileReader readZipFile(String zipFile) throws IOException {
		// get the current manager
		EncryptionManager manager = EncryptionManager.getHolterManager();
		try {
			ZipFileReader reader = manager.getZipFileReader(new File(zipFile));
			return reader;
		} catch (GeneralSecurityException e) {
			IOException ex = new IOException("Encryption error");
			ex.initCause(e);
			throw ex;
		}

	}

}
