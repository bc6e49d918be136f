/*
 * Checks that DCFile reads a window of samples from a hand-built two-block datacard as running
 * sums of its per-channel deltas. The patient is a minimal pat.001 key plus a beat file from
 * writeNormalBeats. Because delta produces both the file's bytes and the expected values, the sums
 * can be rebuilt in the loop.
 */
package com.prinodex.h4j;

import static org.junit.Assert.assertEquals;

import com.prinodex.share.Key;
import com.prinodex.test.WithPatientTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.junit.Test;

public class DCFileTest extends WithPatientTestBase {

	/** The delta that the test's datacard holds for channel ch at sample s. */
	private static int delta(int s, int ch) {
		// Ranges over -5..5 and differs per channel, so each channel's sums follow their own path.
		return (s * (ch + 3)) % 11 - 5;
	}

	/**
	 * datacard.dat holds 76-byte blocks: a 4-byte header, then 24 samples of one delta byte per
	 * channel. A window that crosses a block boundary comes back as the running sums of its deltas.
	 */
	@Test
	public void readsTheDatacardSamples() throws Exception {
		File dir = getTestOutputDiretory();
		File pat = new File(dir, "pat.001");
		try (PrintWriter w = new PrintWriter(pat)) {
			w.println("[General]");
			w.println("TapeTimeBeg=08:00:00");
			w.println("PaceSvpbAllowed=0");
		}
		try (OutputStream out = new FileOutputStream(new File(dir, "datacard.dat"))) {
			for (int block = 0; block < 2; block++) {
				byte[] b = new byte[76];
				b[0] = (byte) -56;
				for (int i = 0; i < 24; i++)
					for (int ch = 0; ch < 3; ch++)
						b[4 + 3 * i + ch] = (byte) delta(block * 24 + i, ch);
				out.write(b);
			}
		}
		writeNormalBeats(dir, 20, 40);

		Patient patient = newPatient(dir);
		patient.setKey(new Key(pat));
		// the section zero that opening the key gives the patient
		set(Patient.class, patient, "_sectionZero", patient.sectionZero());

		DCFile dc = new DCFile(patient);
		assertEquals(3, dc.nChans());
		// Samples 10 to 39 straddle the block boundary at sample 24.
		dc.get(10, 30);

		DCFile.LeadsRecord[] r = DCFile.getLeadsRecords();
		int[] sum = new int[3];
		for (int i = 0; i < 30; i++)
			for (int ch = 0; ch < 3; ch++) {
				// The expected sum starts from zero at sample 10, the start of the window, and
				// r[i] is sample 10 + i.
				sum[ch] += delta(10 + i, ch);
				assertEquals("sample " + (10 + i) + " channel " + ch, sum[ch], r[i]._chans[ch]);
			}
	}
}
