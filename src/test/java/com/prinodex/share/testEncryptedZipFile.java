/*
 * JUnit tests that pass four generated 42-byte files through an EncryptionManager's zip writer and
 * reader. Each test compares SHA digests of the originals with those of the extracted copies.
 * setUp builds a key pair once and copies all of the encryption manager's entries into a
 * PlainfileManager, so both managers hold the same keys. That shared state lets one test write
 * with encryption and read back with the plain manager. digestMap caches digests by file name, so
 * extracted files are checked from digests computed while they were being written.
 */
package com.prinodex.share;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import junit.framework.TestCase;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class testEncryptedZipFile extends TestCase
{
  static   NMLogger logger = NMLogger.getLogger(testEncryptedZipFile.class );
	
	private final boolean deleteFiles=false;
  private static EncryptionManager _encryptionManager = null;
  private static EncryptionManager _plainFileManager = null;
  static ZipFileWriter _nonEncryptedZipFile;
  
  @Before
  public void setUp() throws Exception {
    // The static null check makes key generation happen only once across all test methods.
    if( _encryptionManager == null){
      _encryptionManager=new EncryptionManager();
      _encryptionManager.generateKeyPair();
      _plainFileManager=new PlainfileManager();
      // Copying every key/value entry gives the plain manager the same keys as the encryption
      // manager.
      for( java.util.Map.Entry<Object, Object> entry: _encryptionManager.entrySet()){
        _plainFileManager.put( entry.getKey(), entry.getValue());
      }
    }
  }

  @Test 
  public void testInit() throws Exception {
    // The cast is the whole check: a writer of another type fails with ClassCastException.
    EncryptedZipFileBase zipFile=(EncryptedZipFileBase)_encryptionManager.getZipFileWriter(File.createTempFile("encrypted",".zip"));
  }

  
  @Test 
  public void testEncryption() throws Exception {
    int numFiles=4;
    List<File> files=new ArrayList<File>();
    for( int i=0;i<numFiles;i++){
      files.add( createTestFile(42));
    }
    File zipFile=createZipFile(_encryptionManager, files);
    System.out.println("Created zip file "+zipFile);
    // Extracted files come back in the same order as files, so the loop below pairs them by
    // position.
    List<File> extractedFiles=extractFiles(_encryptionManager, zipFile, files);
    Iterator<File> it=extractedFiles.iterator();
    for(File f:files){
      File outFile=it.next();
      // The message names both files so a mismatch shows which pair differed.
      Assert.assertEquals( f.getName()+"!="+outFile.getName(), getDigest(f), getDigest(outFile));
    }
  }
  
  @Test
  public void testNoEncryption() throws Exception {
    int numFiles=4;
    List<File> files=new ArrayList<File>();
    for( int i=0;i<numFiles;i++){
      files.add( createTestFile(42));
    }
    File zipFile=createZipFile(_plainFileManager, files);
    System.out.println("Created zip file "+zipFile);
    List<File> extractedFiles=extractFiles(_plainFileManager, zipFile, files);
    Iterator<File> it=extractedFiles.iterator();
    for(File f:files){
      File outFile=it.next();
      Assert.assertEquals( f.getName()+"!="+outFile.getName(), getDigest(f), getDigest(outFile));
    }
  }


  
  @Test
  public void testPlainfileCanDecrypt() throws Exception {
    int numFiles=4;
    List<File> files=new ArrayList<File>();
    for( int i=0;i<numFiles;i++){
      files.add( createTestFile(42));
    }
    File zipFile=createZipFile(_encryptionManager, files);
    System.out.println("Created zip file "+zipFile);
    // Written with the encryption manager but read with the plain one, relying on the keys copied
    // in setUp.
    List<File> extractedFiles=extractFiles(_plainFileManager, zipFile, files);
    Iterator<File> it=extractedFiles.iterator();
    for(File f:files){
      File outFile=it.next();
      Assert.assertEquals( f.getName()+"!="+outFile.getName(), getDigest(f), getDigest(outFile));
    }
  }
  
  /**
   * For 42-byte files val runs 0 to 41, giving bytes 65 to 106; for example val 30 gives 95.
   */
  byte charFor(int val){
    return ((byte) (65+((byte)val)%52));
  }

  Map<String,MessageDigest> digestMap=new HashMap<String,MessageDigest>();

  private File createTestFile(int testFileLen) throws NoSuchAlgorithmException, FileNotFoundException, IOException {
    File testFile=File.createTempFile("testfile",".txt");
  	FileOutputStream fos=new FileOutputStream(testFile);
  	MessageDigest digest=MessageDigest.getInstance("SHA");
  	for( int i=0;i<testFileLen; i++){
  	  byte b=charFor(i);
  	  fos.write(b);
  	  digest.update(b);
  	  // With 42-byte files only i equal to 0 prints.
  	  if( i %4000==0) System.out.println("  writing "+i);
  	}
  	fos.close();
  	// Stored by file name only, not by path.
  	digestMap.put(testFile.getName(), digest);
  	return testFile;
  }


  private String getDigest(File testFile) throws NoSuchAlgorithmException, IOException {
  	MessageDigest md=digestMap.get( testFile.getName());
  	// A cached digest is used instead of rereading the file; digest() finishes it.
  	if( md != null){
  		return Base64.encodeBytes(md.digest());
  	}
  	md=MessageDigest.getInstance("SHA");
  	FileInputStream fis=logger.getLoggedInputStream(testFile);
  	byte[] b=new byte[1024];
  	int count;
  	// read returns -1 at end of stream, which ends the loop.
  	while( (count=fis.read(b))>-1){
  		md.update(b,0,count);
  	}
  	digestMap.put(testFile.getName(), md);
  	return Base64.encodeBytes(md.digest());
  }



  private File createZipFile(EncryptionManager manager, Collection<File> files) throws IOException, GeneralSecurityException {
  	File zipFile=File.createTempFile("encrypted",".zip");
  	// Each entry is later looked up by the file's own name, so the test relies on addFile naming
  	// entries that way.
  	ZipFileWriter zipFileWriter=manager.getZipFileWriter(zipFile);
  	for( File f:files){
  		zipFileWriter.addFile(f);
  	}
  	// The writer is closed here before the archive is read back.
  	zipFileWriter.close();
  	return zipFile;
  }


  private List<File> extractFiles(EncryptionManager manager, File zipFile, List<File> files) throws ZipException, IOException, GeneralSecurityException {
  	List<File> results=new ArrayList<File>();
  	ZipFileReader reader=manager.getZipFileReader( zipFile);
  	for( File encFile:files){
  		ZipEntry ze=reader.getEntry(encFile.getName());
			InputStream is=reader.getInputStream( ze);
  		// Each copy goes beside its source with a ".out" suffix, so the original is not
  		// overwritten.
  		File outputFile=new File(encFile.getPath()+".out");
  		MessageDigest md=MessageDigest.getInstance("SHA");
  		FileOutputStream fos=new FileOutputStream( outputFile);
  		byte[] bytes=new byte[1024];
  		int count;
  		while( (count=is.read(bytes))>-1){
  			fos.write(bytes,0,count);
  		  md.update(bytes,0,count);
  		}
  		fos.close();
  		// Cached under the output name so getDigest returns this digest without reading the file
  		// again.
  		digestMap.put(outputFile.getName(), md); // for future digest comparisons.
  		results.add(outputFile);
  	}
  	return results;
  }


}
