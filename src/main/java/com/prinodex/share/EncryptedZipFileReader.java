/*
 * The constructor opens the archive through the logger, finds this recipient's wrapped key by the
 * fingerprint of the public key, unwraps it with the private key and decrypts the directory into
 * two maps keyed by file name. A reader that exists therefore already has its key and directory;
 * if any step fails, the zip is closed before the exception goes on. getInputStream maps a stored
 * name to its data entry, reads the IV that leads it, and returns a stream that decrypts and
 * inflates on the fly. close() must be called to release the zip.
 */
package com.prinodex.share;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Reads a zip file written by EncryptedZipFileWriter, with the key pair of one of its
 * recipients. Entries are the stored files, under their own names.
 */
public class EncryptedZipFileReader extends EncryptedZipFileBase implements ZipFileReader {

	private static final long serialVersionUID = 1L;

	private static NMLogger logger = NMLogger.getLogger(EncryptedZipFileReader.class);

	private ZipFile _zipFile;
	private SecretKey _key;
	/** File name to its entry, and to the name of the entry that holds its data. */
	private final Map<String, ZipEntry> _entries = new LinkedHashMap<String, ZipEntry>();
	/**
	 * Filled in the same loop as _entries, so both maps hold the same names; the i-th name maps to
	 * DataEntryPrefix + i, e.g. the third file maps to data/2.
	 */
	private final Map<String, String> _dataEntries = new LinkedHashMap<String, String>();

	/**
	 * Opens the archive and decrypts its directory.
	 * 
	 * @throws GeneralSecurityException if the archive is not encrypted to pubKey or priKey does
	 *             not match it
	 */
	public EncryptedZipFileReader(File path, PublicKey pubKey, PrivateKey priKey) throws ZipException, IOException,
			GeneralSecurityException {
		super(path);
		if (pubKey == null || priKey == null)
			throw new InvalidKeyException("No key to decrypt " + path);
		_zipFile = logger.getLoggedZipFile(this);
		try {
			// The public key only selects the recipient record by its fingerprint; the private key
			// does the unwrapping.
			readDirectory(EncryptionManager.keyFingerprintString(pubKey), priKey);
		} catch (IOException | GeneralSecurityException e) {
			// A constructor that throws leaves the caller nothing to close, so the zip is closed
			// here before rethrowing.
			_zipFile.close();
			throw e;
		}
	}

	private void readDirectory(String fingerprint, PrivateKey priKey) throws IOException, GeneralSecurityException {
		ZipEntry metaEntry = _zipFile.getEntry(DirMetafileName);
		if (metaEntry == null)
			throw new ZipException("No " + DirMetafileName + " in " + this);
		DataInputStream meta = new DataInputStream(_zipFile.getInputStream(metaEntry));
		try {
			int version = meta.readInt();
			if (version != Version)
				throw new ZipException("Unknown encrypted zip version " + version + " in " + this);
			byte[] wrapped = null;
			// Every recipient record is read even after a match, because the IV and the directory
			// follow the last record; a later record with the same fingerprint replaces an earlier
			// one.
			for (int n = meta.readInt(); n > 0; n--) {
				String id = meta.readUTF();
				byte[] k = new byte[meta.readInt()];
				meta.readFully(k);
				if (id.equals(fingerprint))
					wrapped = k;
			}
			if (wrapped == null)
				throw new InvalidKeyException(this + " is not encrypted to key " + fingerprint);
			Cipher unwrap = Cipher.getInstance(KeyWrap);
			unwrap.init(Cipher.UNWRAP_MODE, priKey);
			// The key comes back as an AES SecretKey, which decrypts both the directory and every
			// data entry.
			_key = (SecretKey) unwrap.unwrap(wrapped, DataKey, Cipher.SECRET_KEY);

			byte[] iv = new byte[IvLength];
			meta.readFully(iv);
			byte[] encrypted = new byte[meta.readInt()];
			meta.readFully(encrypted);
			// The whole directory is decrypted in memory, then read in the writer's order: the
			// count, then name, size and time for each file.
			DataInputStream dir = new DataInputStream(new ByteArrayInputStream(cipher(iv).doFinal(encrypted)));
			for (int i = 0, n = dir.readInt(); i < n; i++) {
				ZipEntry e = new ZipEntry(dir.readUTF());
				e.setSize(dir.readLong());
				e.setTime(dir.readLong());
				// LinkedHashMap keeps directory order, so entries() lists files in the order they
				// were added.
				_entries.put(e.getName(), e);
				_dataEntries.put(e.getName(), DataEntryPrefix + i);
			}
		} finally {
			meta.close();
		}
	}

	/**
	 * A new Cipher is made for each call because each entry has its own IV and a Cipher holds
	 * state while decrypting; this lets several entry streams be open at once.
	 */
	private Cipher cipher(byte[] iv) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance(DataCipher);
		c.init(Cipher.DECRYPT_MODE, _key, new IvParameterSpec(iv));
		return c;
	}

	@Override
	public Enumeration<? extends ZipEntry> entries() {
		return Collections.enumeration(_entries.values());
	}

	@Override
	public ZipEntry getEntry(String entry) {
		return _entries.get(entry);
	}

	@Override
	public InputStream getInputStream(ZipEntry ze) throws IOException, GeneralSecurityException {
		// The lookup uses the name only, so any ZipEntry with a stored name works, not just ones
		// from getEntry; an unknown name and a missing data entry both end in ZipException.
		String name = _dataEntries.get(ze.getName());
		ZipEntry data = name == null ? null : _zipFile.getEntry(name);
		if (data == null)
			throw new ZipException("No entry " + ze.getName() + " in " + this);
		InputStream in = _zipFile.getInputStream(data);
		byte[] iv = new byte[IvLength];
		try {
			// The first IvLength bytes of the entry are the IV; consuming them here makes the
			// cipher stream start at the cipher text.
			new DataInputStream(in).readFully(iv);
			// Decrypts, then inflates: the reverse of the writer's deflate-then-encrypt.
			return new InflaterInputStream(new CipherInputStream(in, cipher(iv)));
		} catch (IOException | GeneralSecurityException e) {
			// Closes the entry stream when the IV is short or the cipher cannot be set up, because
			// the caller never receives it.
			in.close();
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		_zipFile.close();
	}

	@Override
	public File getFile() {
		// The reader is itself the File of the archive.
		return this;
	}
}
