package com.prinodex.h4j;

import com.prinodex.h4j.analysis.AnalysisApplicationView;
import com.prinodex.h4j.analysis.TrendWindow;
import com.prinodex.share.Key;
import com.prinodex.share.LEout;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.Sect;
import com.prinodex.test.WithPatientTestBase;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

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

		// the program's settings (h4w.ini) as a blank key: Ini's constructor is the program's
		// start-up (command line, licence, configuration folder)
		final Ini ini = (Ini) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(Ini.class, Key.class.getDeclaredConstructor()).newInstance();
		Sect settings = ini.getSection(Ini.F_Set, Key.SST.AddIfMissing);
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
		// the trend part of root.init(p); the user was last at minute 2
		TrendWindow.init(p);
		Off._cur.set(Off.mins(2));
		final String[] shown = new String[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// as root.add(CmdTrend) builds it, on the event thread
				Off._cur.minMax();
				new TrendWindow(p);
				Mdi w = (Mdi) ApplicationView.getRoot().getComponent();
				// in the frame's centre
				JFrame frame = new JFrame();
				frame.add(w);
				frame.addNotify();
				frame.setSize(1000, 600);
				frame.validate();
				BufferedImage img = new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB);
				w.paint(img.getGraphics());
				System.out.println("PANE " + w.panex().getBounds() + " " + w.panex().isVisible()+ " " + w.panex().getParent().getBounds());
				shown[0] = w.barx().info()._hr.getText();
				// one half-minute to the left is minute 1
				ApplicationView.getRoot().key(KeyEvent.VK_LEFT, 0);
				w.paint(img.getGraphics());
				shown[1] = w.barx().info()._hr.getText();
			}
		});
		Assert.assertEquals("83", shown[0]);
		Assert.assertEquals("72", shown[1]);
	}

	/** Sets a field that only the program's start-up or a file's opening sets. */
	private static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
