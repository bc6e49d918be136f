/*
 * Makes a patient in a fresh output folder, writes beat and minute data through BeatFile and
 * MinuteFile, and closes them. Each test then opens a new instance, so every assertion reads what
 * was stored on disk rather than a writer's record in memory.
 */
package com.prinodex.h4j;

import com.prinodex.share.LEout;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.test.WithPatientTestBase;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Writes recording files through the data file classes and reads them back from disk.
 */
public class RecordingFilesTest extends WithPatientTestBase {

	@Test
	public void beatFile() throws IOException {
		File dir = getTestOutputDiretory();
		Patient p = newPatient(dir);
		p.sectionZero().setField("PaceSvpbAllowed", "0");
		// Two normal beats, at 1 s and 3 s.
		writeNormalBeats(dir, Off.secs(1), Off.secs(3));

		BeatFile f = new BeatFile(p);
		f.insert(Off.secs(2), Morph.Vent);
		f.close();

		BeatFile g = new BeatFile(p);
		// The two written beats plus the inserted one make three records, with the 2 s beat as
		// record 1 between them.
		Assert.assertEquals(3, g.recordCount());
		// the beat at or before 2.5 s is the inserted one
		Assert.assertEquals(1, g.beat(Off.secs(2) + Off.ms(500)));
		Assert.assertEquals(Off.secs(2), g.r()._off);
		Assert.assertEquals(Morph.Vent.enumValue(), g.r()._templateNo);
		Assert.assertEquals(17, g.r()._label);
		// tot stays at 3 s, the last beat, because the insert added no later beat.
		Assert.assertEquals(Off.secs(3), g.tot());
		g.close();
	}

	@Test
	public void beatInsertedBeforeTheFirstBeatComesFirst() throws IOException {
		File dir = getTestOutputDiretory();
		Patient p = newPatient(dir);
		p.sectionZero().setField("PaceSvpbAllowed", "0");
		writeNormalBeats(dir, Off.secs(1), Off.secs(3));

		BeatFile f = new BeatFile(p);
		// 500 ms is before the first beat at 1 s, so the insert must go in at record 0 and shift
		// the others down.
		f.insert(Off.ms(500), Morph.Vent);
		f.close();

		BeatFile g = new BeatFile(p);
		g.get(0);
		Assert.assertEquals(Off.ms(500), g.r()._off);
		g.get(1);
		Assert.assertEquals(Off.secs(1), g.r()._off);
		g.close();
	}

	@Test
	public void minuteFile() throws IOException {
		File dir = getTestOutputDiretory();
		Patient p = newPatient(dir);
		// two blank minutes
		LEout out = new LEout(new File(dir, "minute.001").getPath());
		out.write(new byte[2 * 148]);
		out.close();

		MinuteFile m = new MinuteFile(p);
		// A return of 0 from get and put is what these checks take as success.
		Assert.assertEquals(0, m.get(1));
		MinuteFile.MinuteRecord r = m.currentRecord();
		r._hr = 72;
		r._beatNo = 123456;
		r._stValue[2][1][0] = -5;
		r._stCursor[1][2] = 13;
		r.set(MinuteFile.AFib, true);
		// Writes the edited current record back over minute 1.
		Assert.assertEquals(0, m.put(1));
		m.close();

		MinuteFile n = new MinuteFile(p);
		// Still two records, because put overwrote minute 1 rather than appending.
		Assert.assertEquals(2, n.recordCount());
		// 1 min 30 s falls in minute 1, so getOff loads the record written above.
		Assert.assertEquals(0, n.getOff(Off.mins(1) + Off.secs(30)));
		r = n.currentRecord();
		Assert.assertEquals(123456, r._beatNo);
		Assert.assertEquals(-5, r._stValue[2][1][0]);
		Assert.assertEquals(13, r._stCursor[1][2]);
		Assert.assertTrue(r.get(MinuteFile.AFib));
		Assert.assertFalse(r.isApnea());
		Assert.assertEquals(72, n.getHeartRateAt(Off.mins(1)));
		// minute 0 has no rate, which reads as an artifact rate: the default 60 stands in
		Assert.assertEquals(60, n.getHeartRateAt(0));
		n.close();
	}
}
