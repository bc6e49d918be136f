package com.prinodex.share;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Provide services for reading and writing encrypted zip files
 */
public class EncryptionManager extends Properties {
	private static NMLogger logger = NMLogger.getLogger(EncryptionManager.class);
	
	File file=null;
	
	/**
	 * Recipient ids used by getZipFileWriter(File): fingerprints, or "self" for this keyring's own
	 * key.
	 */
	Set<String> encryptTo=new HashSet<String>();

	public EncryptionManager() {
		// default to writing files encrypted to yourself
		encryptTo.add("self");
	}
	/**
	 * Unlike the no-argument constructor, this leaves encryptTo empty. Add recipients with
	 * addEncryptTo before writing.
	 */
	public EncryptionManager(File keys) throws FileNotFoundException, IOException {
		load(keys);
	}
	public void addEncryptTo(String id) {
		encryptTo.add(id);
	}
	public Collection<String> getEncryptTo() {
		// Returns the live set, so changes made by the caller affect later writers.
		return encryptTo;
	}
	/**
	 * Create a manager to be used within Holter4j.  Initialize it from a file in
	 * the working directory.
	 * @return A ready to use EncryptionManager
	 * @throws IOException
	 */
	public static EncryptionManager getHolterManager() throws IOException {
	    EncryptionManager mgr;
	    
	    if (!Feature.ENCRYPTED_EXPORT_FILES.isActive()) {
	        mgr=new PlainfileManager();
	    } else {
	        mgr = new EncryptionManager();
	    }
        try {
            // The file is recorded first so that save() with no argument writes back to the same
            // place.
            File keyFile=new File(S.getWorkingDir(),"keyring.properties");
            mgr.setFile(keyFile);
            if (keyFile.exists()) {
                mgr.load(keyFile);
            } else {
                // On the first run an identity is created and saved at once, so later runs load
                // the same keys.
                mgr.generateKeyPair();
                mgr.save(keyFile);
            }
        } catch (NoSuchAlgorithmException e) {
            // Keeps the original failure as the cause while fitting this method's IOException
            // contract.
            IOException ex=new IOException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
        return mgr;
	}
	/**
	 * Save the keyring.  Assumes that the file was loaded or saved already.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void save() throws FileNotFoundException, IOException{
		// Only load(File) and setFile set the target; save(File) does not.
		save(file);
	}
	public void save(File keyfile) throws FileNotFoundException, IOException{
		FileOutputStream out=new FileOutputStream(keyfile);
		store(out, "Holter Keyring verion 1");
		out.close();	
	}
	public void load(File keyfile) throws FileNotFoundException, IOException {
		// Recorded before reading, so the file stays set even if loading fails. Properties.load
		// merges: keys already present are overwritten and others are kept.
		file=keyfile;
		FileInputStream inStream = logger.getLoggedInputStream(keyfile);
		load(inStream);
		inStream.close();
	}
	private static char[] HEX="0123456789ABCDEF".toCharArray();
	/**
	 * Returns the Key Fingerprint for the key: "0x" followed by the
	 * hex digits of the SHA digest of the encoded key.
	 * @param key The key for which to create a fingerprint.
	 * @return The fingerprint string for the key
	 */
	public static String keyFingerprintString(PublicKey key) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(key.getEncoded());
			StringBuffer sb=new StringBuffer("0x");
			byte bytes[]=md.digest();
			// Each byte widens to a signed int, and the masks keep only its two nibbles. Example:
			// byte 0xAB (-85) gives i>>4&0xf = 0xA and i&0xf = 0xB, which appends "AB".
			for(int i: bytes) {
				sb.append(HEX[i>>4&0xf]);
				sb.append(HEX[i&0xf]);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} 

	}
	public ZipFileWriter getZipFileWriter(File zipFile) throws IOException, GeneralSecurityException {
		return getZipFileWriter(zipFile,encryptTo);
	}
	public ZipFileWriter getZipFileWriter(File zipFile, Collection<String> actual) throws IOException, GeneralSecurityException {
		List<PublicKey> keysForEncryption=new ArrayList<PublicKey>();
		for(String addr: actual) {
			// "self" is replaced by this keyring's fingerprint; any other entry must already be a
			// fingerprint. Ids with no stored public key are skipped silently.
			if ("self".equals(addr)) addr=getProperty(addr);
			PublicKey key = getPublicKey(addr);
			if (key!=null) keysForEncryption.add(key);
		}
		return new EncryptedZipFileWriter(zipFile, keysForEncryption);
	}
	public ZipFileReader getZipFileReader(File zipFile) throws ZipException, IOException, GeneralSecurityException {
	    ZipFile zFile=null;
        try {
    		zFile=new ZipFile(zipFile);
    		for(Enumeration<? extends ZipEntry> entries=zFile.entries();entries.hasMoreElements();) {
    			ZipEntry entry=entries.nextElement();
    			// Any entry whose name contains the directory metafile name marks the archive as
    			// encrypted. The keys used are those of "self" and may be null.
    			if (entry.getName().contains(EncryptedZipFileBase.DirMetafileName)) {
    				PrivateKey priKey=getPrivateKey();
    				PublicKey pubKey=getPublicKey();
    				return new EncryptedZipFileReader(zipFile,pubKey,priKey);
    			}
    		}
    		return new PlainZipFileReader(zipFile);
        } finally {
            // This ZipFile only serves the scan and is closed even on the early return; the
            // readers are given the File.
            if (zFile!=null) zFile.close();
        }
	}
	/**
	 * Generate a keypair, and save the public and private key in the keyring 
	 * 
	 * @return True == success
	 */
	public boolean generateKeyPair() throws NoSuchAlgorithmException  {
		
		// Uses the provider's default RSA key size.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		KeyPair pair = gen.generateKeyPair();
		PrivateKey pri = pair.getPrivate();
		PublicKey pub = pair.getPublic();
		
		String id = keyFingerprintString(pub);

		// Replaces the current identity. Keys of an earlier one stay under their own fingerprint.
		// Nothing is written to disk here.
		put("self", id);
		put(id + "/private", Base64.encodeBytes(pri.getEncoded()));
		put(id + "/public",  Base64.encodeBytes(pub.getEncoded()));

		return true;
	}
	/**
	 * Get the private key for the current properties object.
	 *  
	 * @return The private key
	 */
	public PrivateKey getPrivateKey() {
		try {
			String keyName = (String) get("self");
			String key = (String) get(keyName + "/private");
			// Also reached when "self" is unset, since the lookup then becomes "null/private".
			if (key == null) return null;
			byte bytes[]=Base64.decode(key);

			KeySpec spec = new PKCS8EncodedKeySpec(bytes);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = fact.generatePrivate(spec);
			return privateKey;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			return null;
		}

	}
	/**
	 * Get the public key for the current object.  Uses the self
	 * property to determine which key to get.
	 * 
	 * @return The public key
	 */
	public PublicKey getPublicKey() {
		return getPublicKey((String)get("self"));
	}
	/**
	 * Get the public key for the indicated key.
	 * 
	 * @param address The fingerprint of the requested key.
	 * @return The public key
	 */
	public PublicKey getPublicKey(String address) {
		try {
			String key=(String)get(address + "/public");
			// Null when no key is stored under this fingerprint. An unparseable key also gives
			// null after its trace is printed.
			if (key==null) return null;
			byte bytes[]=Base64.decode(key);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(bytes);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			PublicKey publicKey = fact.generatePublic(spec);
			return publicKey;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			return null;
		}

	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

}
