/*
 * Writes five lead header records in test mode, where LeadHFile skips the lead file, and checks
 * that the file holds exactly five 487-byte records, 2435 bytes. The pad bytes are filled from
 * PADDING once per class, and test mode is switched off again after the class.
 */
package com.prinodex.h4j;

import com.prinodex.share.Files;
import com.prinodex.test.WithPatientTestBase;

import java.io.File;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fairly dumb test which performs i/o on a LeadHeaderFile , checking final file size.
 * Modification of this code will almost certainly break the test.
 */
public class LeadHFileTest extends WithPatientTestBase{
	private static final String PADDING = "paddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpaddingpadding";
	@BeforeClass
	public static void initPadding () {
		// PADDING is longer than the 80-byte pad, so copying _pad.length bytes fills it
		// completely.
		System.arraycopy(PADDING.getBytes(),0, LeadHFile.R._pad, 0,LeadHFile.R._pad.length);
	}
	File leadhdr=new File("leadhdr.001");
	
	@BeforeClass
	public static void setTestingMode()
	{
		LeadHFile.testMode = true;
	}
	
	@AfterClass
	public static void unsetTestingMode()
	{
		LeadHFile.testMode = false;
	}
	
	@Test
	public void test(){
		Patient p=new Patient();
		Files.delete(leadhdr);
		LeadHFile f=new LeadHFile(p);
		Assert.assertTrue("Failed to open",f.open());
		LeadHFile.R r=new LeadHFile.R();
		// Each record seeks to its own index, so the five writes cover offsets 0 to 4×487.
		for(int i=0;i<5;i++){
			r._recNo=i;
			r._leadRecNo=(short)(100+i);
			copyDesc(r, "Record "+i+" desc " + 0,0);
			f.put(r);
		}
		long length = leadhdr.length();
		int baseline = 2435;
		Assert.assertEquals("File Size is incorrect", baseline, length);
	}

	private void copyDesc(LeadHFile.R r, String string, int i) {
		byte[] bytes = string.getBytes();
		System.arraycopy(bytes, i, r._desc[i], i, bytes.length);
	}
}
