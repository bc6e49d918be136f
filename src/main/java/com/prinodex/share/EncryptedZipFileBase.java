/*
 * Holds the constants that EncryptedZipFileWriter and EncryptedZipFileReader must agree on, so
 * that an archive written by one can be read by the other: the format version, the two cipher
 * transformations, the IV length and the name prefix of the data entries. Both subclasses are
 * Files that name the archive itself.
 */
package com.prinodex.share;

import java.io.File;

/**
 * Layout shared by EncryptedZipFileWriter and EncryptedZipFileReader.
 * <p>
 * The archive holds one random AES key per file. Each file is deflated, encrypted with that key
 * (AES/CBC, a fresh IV written before the data) and stored in entry DataEntryPrefix + i, i
 * counting from 0. The entry DirMetafileName, written last, holds for each recipient the
 * fingerprint of its RSA public key and the AES key wrapped with it (RSA/OAEP), then the
 * encrypted directory: the file names in entry order with their sizes and times.
 */
public abstract class EncryptedZipFileBase extends File {

	private static final long serialVersionUID = 1L;

	/** Entry of the encrypted directory; its presence marks an archive as encrypted. */
	public static final String DirMetafileName = "META-INF/encrypted-directory";

	/**
	 * Written first in the directory entry; the reader refuses any other value.
	 */
	static final int Version = 1;
	static final String KeyWrap = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	static final String DataCipher = "AES/CBC/PKCS5Padding";
	static final String DataKey = "AES";
	/**
	 * 16 bytes, the AES block size, because CBC needs an IV of exactly one block.
	 */
	static final int IvLength = 16;
	static final String DataEntryPrefix = "data/";

	protected EncryptedZipFileBase(File file) {
		super(file.getPath());
	}
}
