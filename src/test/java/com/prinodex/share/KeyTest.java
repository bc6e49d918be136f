/*
 * Checks Key against a fixed test file: section count, field values, case-insensitive lookup,
 * field-less and list sections, change listeners, observers, vetoers, removal through the
 * iterator, and section typing. The @Before method rebuilds the Key before every test, so a field
 * change or a section removed in one test never carries into another. Before any test runs, the
 * class installs a message handler whose methods all do nothing.
 */
package com.prinodex.share;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyTest {
	private Key ourKey;

	/**
	 * Records that it was consulted and answers with allowChanges, which starts as false, so every
	 * change is refused until a test sets it.
	 */
	class ourFieldChangeVetoer implements FieldChangeVetoer {
		boolean called = false;
		boolean allowChanges = false;

		@Override
		public boolean allowfieldChange(Sect section, String fieldName, String oldValue, String newValue) {
			called = true;
			return allowChanges;
		}

	};

	class ourFieldChangeListener implements FieldChangeListener {
		boolean changed = false;

		@Override
		public void fieldChanged(Key key, Sect section, String fieldName, String oldValue, String newValue) {
			changed = true;
		}
	};

	class ourFieldObserver implements IFieldObserver {
		boolean changed = false;

		@Override
		public void fieldChanged(Key key, DataDict field, Object oldValue, Object newValue) {
			changed = true;
		}
	}

	@BeforeClass
	public static void setupMessageHandler() {
		S.setMessageHandler(new ErrorMessageHandler() {

			@Override
			public void fatal(IOException e, String message) {
			}

			@Override
			public void warning(String message, Throwable stack) {
			}

			@Override
			public void fatal(String msg, String origMsg, Throwable stack) {

			}
		});
	}

	@Before
	public void setupKey() {
		// The path is relative to the working directory, and the assertion stops the test if the
		// file is missing.
		File file = new File("source/testdata/com/prinodex/share/Key/testBasic.txt");
		Assert.assertTrue("Test file is there", file.exists());
		ourKey = new Key(file);
	}

	@Test
	public void testBasic() {
		// The test file has 67 sections, and several tests check this count before they go on.
		Assert.assertEquals(67, ourKey.sects().size());
		Sect sect0 = ourKey.getSectionZero();
		Assert.assertEquals(401, sect0.getLines().length); // Count lines in
															// test file
		Assert.assertEquals("415886671", sect0.fieldValue("IdNo"));
		Assert.assertEquals("00:00:04.000 00:19:59.600 128 128 128 -14 13 25 -14 13 25 -14 13 25",
				sect0.fieldValue("Calibration"));
	}
	
	@Test
	public void testCaseInsensitivity() {
		Assert.assertTrue(ourKey.hasSection("ftp"));
		Assert.assertTrue(ourKey.hasSection("FTP"));
		Assert.assertTrue(ourKey.hasSection("Ftp"));

		// The same value is expected whatever the case of the section and field names.
		Assert.assertEquals("2995868763", ourKey.f("ftp.crc", '.'));
		Assert.assertEquals("2995868763", ourKey.f("FTP.CRC", '.'));
		Assert.assertEquals("2995868763", ourKey.f("ftp.Crc", '.'));
	}

	@Test
	public void testNoFields() {
		Assert.assertEquals(67, ourKey.sects().size());
		Sect MultLongVt = ourKey.getSection("MultLongVt");
		// MultLongVt holds plain lines rather than name=value fields, so the test checks its line
		// count and the raw text of the first line.
		Assert.assertEquals(7, MultLongVt.length());
		Assert.assertEquals("07:35:20.150   88  163 00:00:00.778        5    0", MultLongVt.getLines()[0]);
	}

	@Test
	public void testVector() {

		Assert.assertEquals(67, ourKey.sects().size());
		Sect O2Hr = ourKey.getSection("O2Hr");
		StrList list = O2Hr.ff("V");
		// The seven V values are expected in the order they appear in the file.
		Assert.assertArrayEquals(new String[] { "160", "140", "120", "100", "80", "60", "40" }, list.toArrayS());
	}

	@Test
	public void testListener() {
		Assert.assertEquals(67, ourKey.sects().size());
		Sect sect0 = ourKey.getSectionZero();

		ourFieldChangeListener fcl = new ourFieldChangeListener();
		ourKey.addFieldChangeListener(fcl);
		sect0.setField("PatientName", "new patient name");
		Assert.assertTrue("Field change listener failed", fcl.changed);
	}

	@Test
	public void testFieldObserver() {
		Assert.assertEquals(67, ourKey.sects().size());
		Sect sect0 = ourKey.getSectionZero();

		ourFieldObserver fcl = new ourFieldObserver();
		ourKey.addFieldChangeListener(DataDict.PatientName, fcl);
		// The observer is registered only for PatientName, so changing a different field must
		// leave it untouched.
		sect0.setField("PatientNotName", "not a new patient name");
		Assert.assertFalse("Field change listener failed", fcl.changed);

		sect0.setField("PatientName", "new patient name");
		Assert.assertTrue("Field change listener failed", fcl.changed);

	}

	@Test
	public void testVetoer() {
		Assert.assertEquals(67, ourKey.sects().size());
		Sect sect0 = ourKey.getSectionZero();

		ourFieldChangeVetoer vetoer = new ourFieldChangeVetoer();
		ourKey.addVetoer(vetoer);
		ourFieldChangeListener fcl = new ourFieldChangeListener();
		ourKey.addFieldChangeListener(fcl);
		// While the vetoer refuses, it is still consulted, but the listener is not notified and
		// the stored value keeps its original text.
		sect0.setField("PatientName", "new patient name");
		Assert.assertTrue("Field change vetoer failed", vetoer.called);
		Assert.assertFalse("Field change listener failed", fcl.changed);
		Assert.assertEquals("Oxy?, Pat", sect0.fieldValue("PatientName"));

		// Once changes are allowed, the same call goes through, the stored value changes, and the
		// listener fires.
		vetoer.allowChanges = true;
		vetoer.called = false;
		sect0.setField("PatientName", "new patient name");
		Assert.assertTrue("Field change listener failed", vetoer.called);
		Assert.assertEquals("new patient name", sect0.fieldValue("PatientName"));
		Assert.assertTrue("Field change listener failed", fcl.changed);
	}

	@Test
	public void testSectionIterator() {
		int i = 0;
		for (Sect s : ourKey) {
			i++;
		}
		Assert.assertEquals(67, i);
		Iterator<Sect> it = ourKey.iterator();
		it.next();
		// Removing through the iterator deletes the section from the Key itself, so a second pass
		// counts 66 instead of 67.
		it.remove();
		i = 0;
		for (Sect s : ourKey) {
			i++;
		}
		Assert.assertEquals(66, i);
	}

	@Test
	public void testSectionTypeWithBlankAndCommentLines() {
		// A blank line and a comment line are neither fields nor list entries.
		Sect unique = new Sect(ourKey, "Unique", new String[] { "Start=1", "", "; note", "Stop=2" });
		// Start and Stop are distinct names, so the section has unique values.
		Assert.assertEquals(Sect.Type.UniqueValues, unique.getSectionType());
		// Start appears twice, so the section is typed as having non-unique values.
		Sect nonUnique = new Sect(ourKey, "NonUnique", new String[] { "Start=1", "; note", "Start=2" });
		Assert.assertEquals(Sect.Type.NonUniqueValues, nonUnique.getSectionType());
	}
}
