/*
 * Builds an encrypted archive in three stages. The constructor makes one random 256-bit AES key
 * and wraps it for every recipient. addFile deflates each file, encrypts it with that key under a
 * new IV and stores it as the next numbered data entry, remembering its name, size and time.
 * close() encrypts that remembered directory and writes it, with the wrapped keys, as the last
 * entry. open() runs on demand at the first addFile or at close(), and only once; progress
 * listeners hear of each buffer copied and each finished file.
 */
package com.prinodex.share;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.swing.event.EventListenerList;

/**
 * Writes a zip file that only the holders of the private keys matching the given public keys
 * can read (see EncryptedZipFileBase for the layout). close() writes the directory and must be
 * called.
 */
public class EncryptedZipFileWriter extends EncryptedZipFileBase implements ZipFileWriter {

	private static final long serialVersionUID = 1L;

	static NMLogger logger = NMLogger.getLogger(EncryptedZipFileWriter.class);

	/**
	 * One generator serves key creation, OAEP wrapping and every IV.
	 */
	private final SecureRandom _random = new SecureRandom();
	private final SecretKey _key;
	/** Fingerprint of each recipient and the data key wrapped with its public key. */
	private final Map<String, byte[]> _wrappedKeys = new LinkedHashMap<String, byte[]>();
	/** Stored files in order, with name, size and time; the i-th is held in entry DataEntryPrefix + i. */
	private final List<ZipEntry> _directory = new ArrayList<ZipEntry>();
	/**
	 * Null until open(); once set, it also marks the writer as used, so open() cannot run twice.
	 */
	private ZipOutputStream _zipOS;
	private EventListenerList listeners = new EventListenerList();

	public EncryptedZipFileWriter(File file, List<PublicKey> keys) throws IOException, GeneralSecurityException {
		super(file);
		// An archive that no one could decrypt is refused up front.
		if (keys.isEmpty())
			throw new InvalidKeyException("No public key to encrypt " + file + " to");
		KeyGenerator gen = KeyGenerator.getInstance(DataKey);
		gen.init(256, _random);
		_key = gen.generateKey();
		for (PublicKey pub : keys) {
			Cipher wrap = Cipher.getInstance(KeyWrap);
			wrap.init(Cipher.WRAP_MODE, pub, _random);
			// Keyed by fingerprint, so two equal public keys leave one record, the later wrap
			// replacing the earlier.
			_wrappedKeys.put(EncryptionManager.keyFingerprintString(pub), wrap.wrap(_key));
		}
	}

	@Override
	public void open() throws IOException, GeneralSecurityException {
		if (_zipOS != null)
			throw new IllegalStateException("Zip file has already been opened once");
		_zipOS = new ZipOutputStream(new FileOutputStream(this));
		// The entries are deflated before encryption; compressing the cipher text gains nothing.
		_zipOS.setLevel(Deflater.NO_COMPRESSION);
	}

	@Override
	public void close() throws IOException {
		// A close() with no addFile before it still opens the file, so the archive holds only the
		// directory entry.
		if (_zipOS == null) {
			try {
				open();
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		try {
			ByteArrayOutputStream dir = new ByteArrayOutputStream();
			DataOutputStream dirOut = new DataOutputStream(dir);
			// The field order must match the reader's: count, then name, size and time for each
			// file.
			dirOut.writeInt(_directory.size());
			for (ZipEntry e : _directory) {
				dirOut.writeUTF(e.getName());
				dirOut.writeLong(e.getSize());
				dirOut.writeLong(e.getTime());
			}
			dirOut.close();

			byte[] iv = newIv();
			// The directory gets its own IV, separate from every data entry's, though all of them
			// share the key.
			byte[] encryptedDir = cipher(iv).doFinal(dir.toByteArray());

			_zipOS.putNextEntry(new ZipEntry(DirMetafileName));
			DataOutputStream meta = new DataOutputStream(_zipOS);
			meta.writeInt(Version);
			// Entry layout: version, recipient count, then for each recipient its fingerprint, key
			// length and wrapped key, then the IV, the length and the encrypted directory.
			meta.writeInt(_wrappedKeys.size());
			for (Map.Entry<String, byte[]> k : _wrappedKeys.entrySet()) {
				meta.writeUTF(k.getKey());
				meta.writeInt(k.getValue().length);
				meta.write(k.getValue());
			}
			meta.write(iv);
			meta.writeInt(encryptedDir.length);
			meta.write(encryptedDir);
			// Only flushed: closing meta would close _zipOS before closeEntry.
			meta.flush();
			_zipOS.closeEntry();
		} catch (GeneralSecurityException e) {
			throw new IOException("Failed to encrypt directory of " + this, e);
		} finally {
			_zipOS.close();
		}
	}

	@Override
	public void addFile(String path) throws IOException, GeneralSecurityException {
		addFile(new File(path));
	}

	/**
	 * Stores the file under its name alone, as PlainZipFileWriter does; a second file of the
	 * same name is refused.
	 */
	@Override
	public void addFile(File path) throws IOException, GeneralSecurityException {
		// The first call opens the zip.
		if (_zipOS == null)
			open();
		// A linear scan over names already stored; only the file's name counts, so same-named
		// files from different folders clash.
		for (ZipEntry e : _directory) {
			if (e.getName().equals(path.getName()))
				throw new ZipException("duplicate entry: " + path.getName());
		}

		ZipEntry logical = new ZipEntry(path.getName());
		// Size and time are taken from the file on disk, so they describe the uncompressed
		// original.
		logical.setSize(path.length());
		logical.setTime(path.lastModified());

		// Named by the count so far: the first file goes to data/0 and the second to data/1,
		// matching the reader's DataEntryPrefix + i.
		_zipOS.putNextEntry(new ZipEntry(DataEntryPrefix + _directory.size()));
		byte[] iv = newIv();
		// The IV is written in the clear ahead of the cipher text, where the reader expects it.
		_zipOS.write(iv);
		// Bytes flow from the file through the deflater, then the cipher, into the zip entry.
		DeflaterOutputStream out = new DeflaterOutputStream(new EncryptingStream(cipher(iv)));
		FileInputStream fis = logger.getLoggedInputStream(path);
		try {
			byte[] buffer = new byte[2048];
			long totalSize = 0;
			long fileSize = path.length();
			int len;
			while ((len = fis.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				totalSize += len;
				// Progress counts bytes read against the length taken before the copy; e.g. a
				// 5000-byte file reports 2048, 4096 and then 5000.
				fireFileProgressListeners(path, totalSize, fileSize);
			}
		} finally {
			fis.close();
		}
		// Closing the deflater finishes compression, and EncryptingStream.close then writes the
		// last padded block; this must happen before closeEntry.
		out.close();
		_zipOS.closeEntry();
		// Added only after the entry is complete, so the next data entry index equals the
		// directory size.
		_directory.add(logical);
		fireFileDone(path);
	}

	@Override
	public File getFile() {
		return this;
	}

	@Override
	public void addFileProgressListener(FileProgressListener listener) {
		listeners.add(FileProgressListener.class, listener);
	}

	@Override
	public void removeFileProgressListener(FileProgressListener listener) {
		listeners.remove(FileProgressListener.class, listener);
	}

	/**
	 * 16 random bytes, fresh for each entry and for the directory.
	 */
	private byte[] newIv() {
		byte[] iv = new byte[IvLength];
		_random.nextBytes(iv);
		return iv;
	}

	private Cipher cipher(byte[] iv) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance(DataCipher);
		c.init(Cipher.ENCRYPT_MODE, _key, new IvParameterSpec(iv));
		return c;
	}

	/**
	 * Encrypts what is written into the current zip entry; close() ends the cipher and leaves
	 * the zip stream open.
	 */
	private class EncryptingStream extends OutputStream {
		private final Cipher _cipher;

		EncryptingStream(Cipher cipher) {
			_cipher = cipher;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// update may hold bytes back until a full 16-byte block is there, returning null in
			// that case; only bytes it produces are passed on.
			byte[] out = _cipher.update(b, off, len);
			if (out != null)
				_zipOS.write(out);
		}

		@Override
		public void close() throws IOException {
			try {
				// doFinal emits the last block with PKCS5 padding without closing _zipOS, so more
				// entries can follow.
				_zipOS.write(_cipher.doFinal());
			} catch (GeneralSecurityException e) {
				throw new IOException("Failed to encrypt entry", e);
			}
		}
	}

	private void fireFileDone(File file) {
		try {
			// An exception from a listener ends this notice for the remaining listeners and is
			// dropped, so the copy goes on.
			for (FileProgressListener listener : listeners.getListeners(FileProgressListener.class))
				listener.complete(file);
		} catch (Exception e) {
		}
	}

	private void fireFileProgressListeners(File file, long progress, long max) {
		try {
			for (FileProgressListener listener : listeners.getListeners(FileProgressListener.class))
				listener.progress(file, progress, max);
		} catch (Exception e) {
		}
	}
}
