package com.prinodex.h4j;

import com.prinodex.h4j.analysis.PatientDialogAnal;
import com.prinodex.share.Feature;
import com.prinodex.share.Key;
import com.prinodex.share.Parse;
import com.prinodex.share.PatientListenerAdapter;
import com.prinodex.share.PurePatient;
import com.prinodex.test.WithRecordingTestBase;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Analysis runs on the fixture's recording, which they replace by their results: the native
 * engine's stand-in detects nothing, so a run ends with the recording not analysed. By name, the
 * calibration, which wants the analysed recording, runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnalysisRunTest extends WithRecordingTestBase {

	private final CountDownLatch ended = new CountDownLatch(1);

	@Before
	public void listen() {
		ApplicationModelWithPatient.model().addPatientListener(new PatientListenerAdapter() {
			public void patientAnalysisComplete(PurePatient pat) {
				ended.countDown();
			}
		});
	}

	@After
	public void noDatacardOption() {
		Feature.setRegBits(0);
	}

	/**
	 * A recording not analysed yet, its datacard beside the recorder's flash file, on a dongle
	 * with the datacard option: the patient dialog's Start analyses the datacard to its end.
	 */
	@Test
	public void startAnalysesTheDatacard() throws Exception {
		Feature.setRegBits(65536);
		try (FileOutputStream flash = new FileOutputStream(new File(recording.getPatientDir(), "flash.dat"))) {
			flash.write(new byte[512]);
		}
		recording.sectionZero().setField("IgnoreFlashFile", 1L);
		recording.setStatus(0);
		recording.write();
		later(() -> frame.getUICommandDispatcher().cmd(ECmd.CmdInfo));
		final PatientDialog d = shown(PatientDialogAnal.class);
		later(() -> {
			d._res.findTextControl(".PatientNameLast").setText("Doe");
			d.action1(d.btnStart);
		});
		// the question whether to ignore the flash file
		yes();
		Assert.assertTrue("analysis not ended", ended.await(20, TimeUnit.SECONDS));
		flush();
		assertAnalysedFromTheDatacard();
	}

	/**
	 * Calibration: the gain bar of channel 1 is dragged 20 pixels higher; Done stores the gains and
	 * re-analyses the recording.
	 */
	@Test
	public void calibrationStoresTheGainsAndReanalyses() throws Exception {
		Assert.assertTrue(dispatch(ECmd.CmdCal));
		final CalibrationWindow w = (CalibrationWindow) view();
		final CalibrationPane pane = w.pane();
		final int top = onEdt(() -> {
			paint(w);
			return pane.baseLine(0) + CalibrationPane.MM1 - pane.gain2y(128);
		});
		onEdt(() -> {
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 100, top, 1, false, MouseEvent.BUTTON1));
			paint(w);
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, 100, top - 20, 1, false, MouseEvent.BUTTON1));
		});
		later(() -> w.bar().done());
		yes();
		Assert.assertTrue("analysis not ended", ended.await(20, TimeUnit.SECONDS));
		flush();
		// a 60-pixel bar: 10240 / 119
		Parse cal = new Parse(new Key(recording.fname()).getSectionZero().fieldValue("Calibration"));
		Assert.assertEquals("86 128 128", cal.get(2) + " " + cal.get(3) + " " + cal.get(4));
		assertAnalysedFromTheDatacard();
	}

	/**
	 * The run ended with nothing detected: the former results are gone; the datacard, which a run
	 * from the flash file would replace, stays.
	 */
	private static void assertAnalysedFromTheDatacard() {
		Key stored = new Key(recording.fname());
		Assert.assertEquals(0, stored.getSectionZero().intValue("Status"));
		Assert.assertFalse(recording.isAnalyzed());
		Assert.assertFalse(new File(recording.getPatientDir(), "beatstr.001").exists());
		Assert.assertTrue(recording.getDatacardFile().isFile());
	}
}
