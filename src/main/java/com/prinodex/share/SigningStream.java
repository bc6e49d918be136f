/*
 * Writes bytes to a file while feeding each one to a DSA Signature, and on close writes the
 * signature bytes to the same path plus ".sig". Only write(int) is overridden, so every byte is
 * signed one at a time; the .sig file exists only after close runs.
 */
package com.prinodex.share;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;

/**
 * Output stream that writes a file and signs its contents with a DSA private key,
 * writing the signature to a ".sig" file next to it.
 * 
 */
public class SigningStream extends OutputStream {
	private OutputStream outputStream;
	private Signature signature;
	private File sigFile;
	private boolean closed;
	
	public SigningStream(KeyStore keystore, char[] password, File file) throws InvalidKeyException, UnrecoverableKeyException, FileNotFoundException, NoSuchAlgorithmException, KeyStoreException {
		// Uses the private key stored under the alias "filesigning", unlocked with the given
		// password.
		this((PrivateKey)keystore.getKey("filesigning", password), file);
	}
	
	public SigningStream(PrivateKey key, File file) throws FileNotFoundException, NoSuchAlgorithmException, InvalidKeyException {
		signature = Signature.getInstance("DSA");
		signature.initSign(key);
		outputStream = new FileOutputStream(file);
		// For a data file "reports.xls", the signature goes to "reports.xls.sig".
		sigFile = new File(file.getPath() + ".sig");
	}
	
	@Override
	public void write(int b) throws IOException {
		try {
			// The signature is updated before the byte is written, so a SignatureException leaves
			// that byte unwritten and reaches the caller as an IOException.
			signature.update((byte)b);
			outputStream.write(b);
		} catch (SignatureException e) {
			throw new IOException("Failure to update signature", e);
		}
	}

	@Override
	public void close() throws IOException {
		// Makes repeated close calls no-ops, since calling sign again would sign fresh, empty data
		// and overwrite the .sig file.
		if (closed) {
			return;
		}
		closed = true;
		try {
			// The .sig file is written before the data stream closes; if signing fails, the flag
			// is already set and the data stream stays open.
			byte [] sig = signature.sign();
			writeBytes(sigFile, sig);
		} catch (SignatureException e) {
			throw new IOException("Failed to create signature", e);
		}
		outputStream.close();
		super.close();
	}
	
	private void writeBytes(File sigFile, byte[] sig) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(sigFile);
		fos.write(sig);
		fos.close();
	}
}
