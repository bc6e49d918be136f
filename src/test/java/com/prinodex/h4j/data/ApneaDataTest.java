/*
 * Exercises ApneaData against a fixture file with no minute file or dependencies: it checks the
 * loaded values and apnea flags, and how reload behaves as a missing file appears.
 */
package com.prinodex.h4j.data;

import com.prinodex.h4j.ApplicationModelWithPatient;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApneaDataTest {
	private static final File APNEA_FILE = new File("source/testdata/ApneaDataTest/apneadata.txt");

	@BeforeClass
	public static void removeModel() {
		// Clears the model so the constructor leaves the begin offset at 0.
		ApplicationModelWithPatient.setModel(null);
	}

	@Test
	public void testBasic() throws Exception {
		ApneaData data = new ApneaData(APNEA_FILE, null);
		assertNotNull(data);
		assertTrue(data.hasValues());
		ApneaData.DataValue[] values = data.getValues();

		assertEquals(Integer.valueOf(1028), Integer.valueOf(values.length));
		assertTrue(values[1011].apnea);
	}

	@Test
	public void testMissingFile() throws Exception {
		File tempFile = File.createTempFile("apnea-missing", ".txt");
		// Deleting the file leaves a fresh path that does not exist.
		tempFile.delete();

		ApneaData data = new ApneaData(tempFile, null);
		assertNotNull(data);
		assertFalse(data.hasValues());
		// Values are already the empty sentinel, so a missing file reports no change.
		assertFalse(data.reload());

		copy(APNEA_FILE, tempFile);
		// Creating the file changes nothing until reload reads it.
		assertFalse(data.hasValues());
		assertTrue(data.reload());
		assertTrue(data.hasValues());
	}

	private void copy(File inputFile, File outputFile) throws IOException {
		FileReader in = new FileReader(inputFile);
		FileWriter out = new FileWriter(outputFile);
		int c;

		while ((c = in.read()) != -1)
			out.write(c);

		in.close();
		out.close();
	}

}
