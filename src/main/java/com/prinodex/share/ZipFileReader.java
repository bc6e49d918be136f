/*
 * Reads a zip archive, plain or encrypted: it lists entries, looks one up by name, opens an
 * entry's data, which may need decryption and can fail with a security exception, and reports the
 * underlying file.
 */
package com.prinodex.share;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

/**
 * Reader obtained from an EncryptionManager for a plain or an encrypted zip file. The caller
 * closes it.
 */
public interface ZipFileReader {
	Enumeration<? extends ZipEntry> entries();

	ZipEntry getEntry(String entry);

	InputStream getInputStream(ZipEntry ze) throws IOException, GeneralSecurityException;

	void close() throws IOException;

	File getFile();
}
