/*
 * Tests signing and verification of a temp file against a signature kept beside it in the same
 * path plus ".sig". Keys come from two JKS keystores loaded once per class, a private one for
 * signing and a public one for checking under alias "filesigning". The tests cover a matching
 * signature, a signature from other content, garbage signature bytes, a missing signature file,
 * signing afterwards with FileSigner, reading only part of the file and closing twice. Both files
 * are deleted after each test, so the tests do not depend on each other's output.
 */
package com.prinodex.share;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import junit.framework.Assert;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SigningStreamTest {

	
	static NMLogger logger = NMLogger.getLogger(SigningStreamTest.class);

	static File file, sigFile;

	static
	{
		try {
			file = File.createTempFile("file-signing-test", ".txt");

			// The verifier is expected to find the signature at this path, so the test's name for
			// the signature file must follow the same rule.
			sigFile = new File(file.getPath() + ".sig");
		} catch (IOException e) {
			throw new RuntimeException("Could not create temp file for test");
		}
	}
	@After
	public void deleteFiles() {
		if (file.exists()) file.delete();
		if (sigFile.exists()) sigFile.delete();
	}

	private static KeyStore signingKeystore;
	private static KeyStore verificationKeystore;

	@BeforeClass
	public static void setupKeystores() throws KeyStoreException, FileNotFoundException, NoSuchAlgorithmException, CertificateException, IOException {
		// Relative paths, so the keystores are found only when tests run from the project root;
		// both use the password "password".
		signingKeystore = getKeystore("source/other/private-filesign.jks");
		verificationKeystore = getKeystore("source/other/public-filesign.jks");

		Assert.assertNotNull(signingKeystore);
		Assert.assertNotNull(verificationKeystore);
	}

	@Test
	public void testBasic() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException, UnrecoverableKeyException, SignatureException {

		PrivateKey key = (PrivateKey) signingKeystore.getKey("filesigning","password".toCharArray());

		SigningStream ss = new SigningStream(key, file);
		// writeContent closes the stream; testWrongSignature reads sigFile right after this call,
		// so closing a SigningStream is expected to leave the signature file written.
		writeContent(ss, "This is a test file");

		VerificationStream svs = new VerificationStream(verificationKeystore.getCertificate("filesigning"), file);
		readBytes(svs);
		Assert.assertTrue("Signature verification should succeed", svs.isValid());


	}

	@Test
	public void testWrongSignature() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException, UnrecoverableKeyException, SignatureException {

		PrivateKey key = (PrivateKey) signingKeystore.getKey("filesigning","password".toCharArray());

		SigningStream ss = new SigningStream(key, file);
		writeContent(ss, "This is NOT a test file");

		// Keeps the signature of the "NOT" text so it can be paired with the other text below.
		byte[] sig = readBytes(sigFile);
		
		ss = new SigningStream(key, file);
		writeContent(ss, "This is a test file");
		ss.close();
		// The saved signature overwrites the fresh one, leaving content and signature from
		// different writes.
		writeBytes(sigFile, sig);

		VerificationStream svs = new VerificationStream(verificationKeystore.getCertificate("filesigning"), file);
		readBytes(svs);
		Assert.assertFalse("Signature verification should fail", svs.isValid());

	}

	@Test
	public void testInvalidSignature() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException, UnrecoverableKeyException, SignatureException {

		PrivateKey key = (PrivateKey) signingKeystore.getKey("filesigning","password".toCharArray());

		SigningStream ss = new SigningStream(key, file);
		writeContent(ss, "This is a test file");

		FileOutputStream sigStream = new FileOutputStream(sigFile);
		// Five plain ASCII bytes are not a signature, so isValid must return false rather than
		// throw.
		sigStream.write("error".getBytes());
		sigStream.close();


		VerificationStream svs = new VerificationStream(verificationKeystore.getCertificate("filesigning"), file);
		readBytes(svs);
		Assert.assertFalse("Signature verification should fail", svs.isValid());

	}

	/**
	 * Passes only if building or reading the VerificationStream throws FileNotFoundException once
	 * the signature is gone; the final assertion is not reached in that case.
	 */
	@Test(expected=FileNotFoundException.class)
	public void testMissingSignature() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException, UnrecoverableKeyException, SignatureException {

		PrivateKey key = (PrivateKey) signingKeystore.getKey("filesigning","password".toCharArray());

		SigningStream ss = new SigningStream(key, file);
		writeContent(ss, "This is a test file");

		sigFile.delete();

		VerificationStream svs = new VerificationStream(verificationKeystore.getCertificate("filesigning"), file);
		readBytes(svs);
		Assert.assertTrue("Signature verification should succeed", svs.isValid());

	}

	@Test
	public void testExternalSigner() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException {
		PrivateKey key = (PrivateKey) signingKeystore.getKey("filesigning","password".toCharArray());

		FileOutputStream ss = new FileOutputStream(file);
		writeContent(ss, "This is a test file");

		// The file is written by a plain stream, so the signature comes entirely from FileSigner
		// and must match what VerificationStream checks.
		FileSigner signer = new FileSigner(key);
		signer.sign(file);
				
		VerificationStream svs = new VerificationStream(verificationKeystore.getCertificate("filesigning"), file);
		readBytes(svs);
		Assert.assertTrue("Signature verification should succeed", svs.isValid());
	}
	
	@Test
	public void testPartialRead() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException, UnrecoverableKeyException, SignatureException {

		PrivateKey key = (PrivateKey) signingKeystore.getKey("filesigning","password".toCharArray());

		SigningStream ss = new SigningStream(key, file);
		writeContent(ss, "This is a test file. This is a test file. This is a test file. This is a test file.");

		VerificationStream svs = new VerificationStream(verificationKeystore.getCertificate("filesigning"), file);
		// Only one byte is read, so the test expects isValid to hold without the caller consuming
		// the whole file.
		svs.read();
		Assert.assertTrue("Signature verification should succeed", svs.isValid());

	}

	@Test
	public void testMultipleClose() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException, UnrecoverableKeyException, SignatureException {

		PrivateKey key = (PrivateKey) signingKeystore.getKey("filesigning","password".toCharArray());

		SigningStream ss = new SigningStream(key, file);
		writeContent(ss, "This is a test file");

		VerificationStream svs = new VerificationStream(verificationKeystore.getCertificate("filesigning"), file);
		readBytes(svs);		
		svs.close();
		// The second close must neither throw nor change the validity result.
		svs.close();
		Assert.assertTrue("Signature verification should succeed", svs.isValid());

	}
	
	private static KeyStore getKeystore(String keystore)
			throws KeyStoreException, FileNotFoundException, IOException,
			NoSuchAlgorithmException, CertificateException {
		KeyStore ks = KeyStore.getInstance("JKS");
		FileInputStream fis = logger.getLoggedInputStream(new File(keystore));
		ks.load(fis, "password".toCharArray());
		return ks;
	}

	private void writeContent(OutputStream ss, String content) {
		PrintWriter writer = new PrintWriter(ss);
		writer.println(content);
		writer.close();
	}

	private void writeBytes(File sigFile, byte[] sig) throws IOException {
		FileOutputStream fos = new FileOutputStream(sigFile);
		fos.write(sig);
		fos.close();
	}
	
	private byte[] readBytes(File file) throws IOException {		
		FileInputStream stream = logger.getLoggedInputStream(file);
		byte[] b = readBytes(stream);
		stream.close();
		return b;
	}

	/**
	 * Takes a single read into a 2048-byte buffer, so content must arrive in one call; a full
	 * buffer is treated as too large, so 2047 bytes pass and 2048 throw.
	 */
	private byte[] readBytes(InputStream stream) throws IOException {
		byte[] b = new byte[2048];
		int i = stream.read(b);
		if (i >= b.length) throw new IOException("Signature too large for verifier");
		return Arrays.copyOf(b, i);
	}

}
