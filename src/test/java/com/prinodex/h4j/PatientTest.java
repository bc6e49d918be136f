/*
 * JUnit tests for Patient's static helpers: saved data field reading, $-name substitution, diary
 * deduplication and key logging. The class setup installs an application model whose initial
 * patient is a new Patient. testDiary is ignored, and testLogger has no @Test annotation, so JUnit
 * 4 does not run it.
 */
package com.prinodex.h4j;

import com.prinodex.share.Key;
import com.prinodex.share.NMLogger;
import com.prinodex.ui.DiaryList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class PatientTest {

  @BeforeClass
  public static void setupApplicationModel() {
    ApplicationModelWithPatient.setModel(new ApplicationModelWithPatient() {
      @Override
      public void setupInitialPatient() {
          currentPatient = new Patient();  
      }
    });
    
  }
  
	@Test
	public void testSavedDataFields() {
		List<String> l = Patient.readSavedDataFields();
		for (String s : l) {
			if (s.startsWith("#"))
				Assert.fail("# in field: " + s);
			if (s.equals(""))
				Assert.fail("Blank in field");
		}
	}
	
	@Test
	public void testSubstitute() {
		// Substitution happens only when the name after $ matches, so "whatever" leaves the path
		// unchanged and "foo" becomes baz.
		Assert.assertEquals("c:\\temp\\$foo.txt", Patient.substitute("c:\\temp\\$foo.txt", "whatever", "baz"));
		Assert.assertEquals("c:\\temp\\baz.txt",  Patient.substitute("c:\\temp\\$foo.txt", "foo",      "baz"));
	}
  @Test
  @Ignore  // This is more of an integration test.
  public void testDiary() {
    File file = new File("source/testdata/com/prinodex/share/Patient/pat.001");
    Patient p = new Patient( file );
    DiaryList dl = p.getDiary();
    Assert.assertNotNull(dl);
    Assert.assertEquals(3, dl.size());
  }
  
  public void testLogger() throws IOException {
    Key k = new Key();
    NMLogger logger = NMLogger.getLogger(this.getClass());
    Patient.logKeyDetails(logger,k);
    k = new Key(File.createTempFile("key", ".001"));
    Patient.logKeyDetails(logger,k);
    File file = new File("source/testdata/com/prinodex/share/Patient/pat.001");
    k = new Key(file);
    Patient.logKeyDetails(logger,k);
  }
  
  @Test
  public void testEventDeduplication() {
    // The duplicate 105:18:07.256 line is removed, and the result puts 14: before 105:, so
    // ordering follows the time value rather than string order.
    String[] lines = {"105:18:07.256 Event",  "14:03:07.256 Event",  "105:18:07.256 Event" };
    List<String> list = new ArrayList<String>(lines.length);
    for (String s : lines) {list.add(s);}
    Patient.deduplicateDiaryByOffset(list);
    Assert.assertEquals(2, list.size());
    Assert.assertTrue("Order incorrect", list.get(0).startsWith("14:"));
    Assert.assertTrue("Order incorrect", list.get(1).startsWith("105:"));
  }
}
