/*
 * Signs files with a DSA private key and writes each signature as raw bytes to a ".sig" file next
 * to the signed file. A signer is built either from a private key or from the "filesigning" entry
 * of a keystore. After that, sign() can be called once per file. The command-line entry point
 * loads a keystore from the classpath, asks for its password on the console and signs every
 * existing path it is given.
 */
package com.prinodex.share;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;

public class FileSigner {
	static NMLogger logger = NMLogger.getLogger(FileSigner.class);
	private Signature signature = Signature.getInstance("DSA" );
	private File sigFile;
	
	public FileSigner(KeyStore keystore, char[] password) throws InvalidKeyException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyStoreException {
		// The keystore password is also used as the password of the entry, and the entry is cast
		// to a private key.
		this((PrivateKey) keystore.getKey("filesigning", password));
	}

	public FileSigner(PrivateKey key) throws InvalidKeyException,
			NoSuchAlgorithmException {
		signature.initSign(key );
	}


	public void sign(File file) throws IOException, SignatureException {
		sigFile = new File(file.getPath() + ".sig" );
		FileInputStream	fis = logger.getLoggedInputStream(file);
		byte[] b = new byte[2048];
		int i;
		// The file is fed through in chunks of up to 2048 bytes. Signature.sign() resets the
		// object to its freshly initialised signing state, so the same signer can go on to sign
		// the next file.
		while ((i = fis.read(b)) > -1) {
			signature.update(b, 0, i);
		}
		fis.close();
		writeBytes(sigFile, signature.sign());
	}

	private void writeBytes(File sigFile, byte[] sig) throws IOException {
		FileOutputStream fos = new FileOutputStream(sigFile);
		fos.write(sig);
		fos.close();
	}
	
	
	/** Loads a keystore, with the password asked for on the console, and signs list of files
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		KeyStore keystore = KeyStore.getInstance("JKS");
		InputStream is = FileSigner.class.getResourceAsStream("/private-filesign.jks");
		if (null == is) {
			System.out.println("Unable to load key");
			System.exit(-1);
			
		}
		char[] password = System.console().readPassword("Key store password: ");
		keystore.load(is, password);
		
		FileSigner signer = new FileSigner(keystore, password);
		int errors = 0;
		for (String s : args) {
			File f = new File(s);
			if (f.exists()) {
				signer.sign(f);
			} else {
				System.err.println(f + " does not exist");
				errors++;
			}
		}
		// The exit status is the number of paths that did not exist, so zero means every given
		// file was signed.
		System.exit(errors);
	}
}
