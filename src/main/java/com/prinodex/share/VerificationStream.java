package com.prinodex.share;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;

public class VerificationStream extends InputStream {
	private static NMLogger logger = NMLogger.getLogger(VerificationStream.class);
	private Signature signature;
	private FileInputStream inputStream;
	private byte[] sigs;
	private boolean isClosed = false;

	/**
	 * Create a stream for verifying the DSA signature of the given file
	 * 
	 * @param file the file to verify
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws InvalidKeyException
	 */
	public VerificationStream(File file) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException {
		KeyStore keystore = KeyStore.getInstance("JKS");
		// The key store is loaded from a classpath resource next to this class, and the
		// certificate is looked up under the alias "filesigning".
		InputStream is = this.getClass().getResourceAsStream("public-filesign.jks");
		keystore.load(is, "password".toCharArray()); // store holds only the public certificate
		init(keystore.getCertificate("filesigning"), file);
	}

	/**
	 * Create a stream for verifying the signature of the given file. This will
	 * use the given key store to lookup an alias called 'filesigning' to use.
	 * 
	 * @param keystore
	 * @param file
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	public VerificationStream(KeyStore keystore, File file) throws InvalidKeyException, NoSuchAlgorithmException, KeyStoreException, IOException {
		this(keystore.getCertificate("filesigning"), file);
	}

	/**
	 * Create a verification stream for the given certificate and file
	 * 
	 * @param certificate
	 * @param file
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public VerificationStream(Certificate certificate, File file) throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		init(certificate, file);
	}

	private void init(Certificate certificate, File file) throws FileNotFoundException, NoSuchAlgorithmException, InvalidKeyException, IOException {
		inputStream = logger.getLoggedInputStream(file);
		signature = Signature.getInstance("DSA");

		if (null == certificate) {
			throw new NullPointerException("Null certificate passed to verifier");
		}
		signature.initVerify(certificate);

		FileInputStream signatureStream;
		String sigFile = file.getPath() + ".sig";
		try {
			signatureStream = logger.getLoggedInputStream(new File(sigFile));
		} catch (FileNotFoundException e) {
			// Rethrown with both file names, so the message tells which signature file was
			// expected.
			throw new FileNotFoundException("Missing signature file " + sigFile + " for file " + file);
		}
		sigs = readBytes(signatureStream);
		signatureStream.close();
	}

	/**
	 * Read the signature file into a single byte array. This is then used to check the validity
	 * of the payload file when all data is read.
	 * 
	 * @param stream
	 * @return the signature bytes
	 * @throws IOException
	 */
	private byte[] readBytes(FileInputStream stream) throws IOException {
		// A signature that fills the whole 2048-byte buffer is rejected as too large.
		byte[] b = new byte[2048];
		
		int i = stream.read(b);
		if (i >= b.length) {
			throw new IOException("Signature too large for verifier");
		}
		
		return Arrays.copyOf(b, i);
	}

	@Override
	public int read() throws IOException {
		// Only the single-byte read is overridden. InputStream's bulk read calls read() for each
		// byte, so bulk reads also update the signature.
		int i = inputStream.read();
		if (i > -1) {
			try {
				signature.update((byte) i);
			} catch (SignatureException e) {
				throw new IOException("Failed to update verification signature", e);
			}
		}
		return i;
	}

	@Override
	public void close() throws IOException {
		drainStream();
		inputStream.close();
		super.close();
		isClosed = true; // prevents draining an already closed stream
	}

	/**
	 * Reads any unread bytes first so the whole file is covered. A malformed signature gives false
	 * instead of an exception.
	 */
	public boolean isValid() throws IOException {
		try {
			drainStream();
			return signature.verify(sigs);
		} catch (SignatureException e) {
			return false;
		}
	}

	/**
	 * Once closed, draining is skipped, so isValid after close does not read a closed stream.
	 */
	private void drainStream() throws IOException {
		if (isClosed)
			return;

		byte[] b = new byte[1024];
		while (read(b) > -1);
	}

	// Simple test harness for testing in sign/verify
	public static void main(String args[]) throws Exception {
		// The exit code counts missing or unverified files; 0 means all of them verified.
		int result = 0;
		for (String arg : args) {
			File f = new File(arg);
			if (!f.exists()) {
				System.err.println("File " + f + " does not exist");
				result++;
			} else {
				VerificationStream vs = new VerificationStream(f);
				byte[] buf = new byte[4096];
				while (vs.read(buf) > -1);
				if (vs.isValid()) {
					System.err.println(f + ": signature is VALID");
				} else {
					System.err.println(f + ": signature is FALSE");
					result++;
				}
				vs.close();
			}
		}
		System.exit(result);
	}

}
