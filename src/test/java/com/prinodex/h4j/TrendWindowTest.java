package com.prinodex.h4j;

import com.prinodex.h4j.analysis.AnalysisApplicationView;
import com.prinodex.h4j.analysis.TrendWindow;
import com.prinodex.share.Key;
import com.prinodex.share.LEout;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.Sect;
import com.prinodex.test.WithPatientTestBase;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Assert;
import org.junit.Test;

import sun.reflect.ReflectionFactory;

/**
 * Opens the trend window on a three-minute recording written through the data file classes, as
 * the trend command does for the current patient, and reads back what it shows.
 */
public class TrendWindowTest extends WithPatientTestBase {

	@Test
	public void trendShowsMinuteHeartRates() throws Exception {
		File dir = getTestOutputDiretory();
		// the patient file with the fields and settings that analysis and configuration leave
		final File pat = new File(dir, "pat.001");
		final Key key = new Key(pat, Key.KST.KnoZip);
		Sect zero = key.getSection((String) null, Key.SST.AddIfMissing);
		zero.setField("status", 1);
		zero.setField("PaceSvpbAllowed", "0");
		zero.setField("TapeTimeBeg", "08:00:00");
		zero.setField("IsLock", 0);
		Sect trend = key.getSection("h.Trend", Key.SST.AddIfMissing);
		trend.setField("Type", 0);
		for (String c : "StBaseLine StEvent Grid Text Hr RR St1 St2 Drag Oxi OxiEvent OxiHr".split(" "))
			trend.setField(c, c.equals("Hr") ? "0 255 0" : "255 255 255");
		final Patient p = new Patient() {
			{
				patientFile = pat;
				setKey(key);
			}
		};
		set(Patient.class, p, "_sectionZero", zero);
		// a beat a second for three minutes, and three minute records
		LEout out = new LEout(new File(dir, "beatstr.001").getPath());
		for (int s = 0; s < 180; s++) {
			out.writeInt(Off.secs(s));
			out.writeShort(Morph.Norm.enumValue());
			out.writeShort(Morph.Norm.label());
		}
		out.close();
		out = new LEout(new File(dir, "minute.001").getPath());
		out.write(new byte[3 * 148]);
		out.close();
		int[] hr = {61, 72, 83};
		MinuteFile m = p.getMinuteFile();
		for (int i = 0; i < hr.length; i++) {
			m.get(i);
			m.currentRecord()._hr = (short) hr[i];
			m.put();
		}

		// the program's settings, without Ini's constructor (the start-up: command line, licence,
		// configuration folder)
		final Ini ini = (Ini) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(Ini.class, Object.class.getDeclaredConstructor()).newInstance();
		Sect settings = new Key().getSection(Ini.F_Set, Key.SST.AddIfMissing);
		settings.setField("Time1000", 0);
		set(Ini.class, ini, "_set", settings);
		HolterApplicationModel model = new HolterApplicationModel() {
			@Override
			public void setupInitialPatient() {
				currentPatient = p;
			}

			@Override
			public Ini ini() {
				return ini;
			}
		};
		ApplicationModelWithPatient.setModel(model);
		new AnalysisApplicationView(null, model);
		model.setupInitialPatient();
		Assert.assertTrue(p.isAnalyzed());
		// the trend part of root.init(p)
		TrendWindow.init(p);
		Off._cur.minMax();
		new TrendWindow(p);
		Mdi w = (Mdi) ApplicationView.getRoot().getComponent();

		w.setSize(1000, 600);
		w.doLayout();
		Graph pane = w.panex();
		pane.setSize(800, 500);
		pane.doLayout();
		BufferedImage img = new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB);
		pane.paint(img.getGraphics());
		Assert.assertEquals("" + hr[0], w.barx().info()._hr.getText());
	}

	/** Sets a field that only the program's start-up or a file's opening sets. */
	private static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
