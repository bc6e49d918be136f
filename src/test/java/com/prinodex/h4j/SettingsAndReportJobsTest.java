package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.prinodex.share.AboutDialog;
import com.prinodex.share.BuildInfo;
import com.prinodex.share.ErrorDialog;
import com.prinodex.share.Feature;
import com.prinodex.share.Key;
import com.prinodex.share.MDialog;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.Off;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.test.WithRecordingTestBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * The settings, report, print and help commands of the menu, each run as the menu runs it on the
 * fixture's recording: a value changed in a settings dialog and confirmed is read back where the
 * program reads it.
 */
public class SettingsAndReportJobsTest extends WithRecordingTestBase {

	@Test
	public void preferencesStoreTheViewAfterAnalysis() throws Exception {
		final PreferencesDialog d = start(ECmd.CmdPrefer, PreferencesDialog.class);
		onEdt(() -> {
			JComboBox after = d._res.findComboBoxControl(PreferencesDialog.F_AfterAnal);
			after.setSelectedIndex(Arrays.asList(PreferencesDialog.After).indexOf("trnd"));
		});
		click(d._res.getOKButton());
		ended();
		Key ini = new Key(new File(workDir, "h4w.ini").getPath(), Key.KST.Kfatal);
		Assert.assertEquals("trnd", ini.f(PreferencesDialog.F_AfterAnal, '.'));
		Assert.assertEquals("trnd", HolterApplicationModel.model().ini().f(PreferencesDialog.F_AfterAnal, '.'));
	}

	@Test
	public void setWhatStoresTheDiaryStripsChoice() throws Exception {
		final SetWhat d = start(ECmd.CmdSetWhat, SetWhat.class);
		final boolean was = recording.sectionZero().booleanValue("AutoStripDiary");
		// each pacing strip's box names its own event
		Assert.assertEquals("Failure to capture", d._res.findCheckBoxControl(".AutoStripCaptureFail").getText());
		onEdt(() -> d._res.findCheckBoxControl(".AutoStripDiary").setSelected(!was));
		click(d._res.getOKButton());
		ended();
		Assert.assertEquals(!was, recording.sectionZero().booleanValue("AutoStripDiary"));
		Assert.assertEquals(!was, stored().getSectionZero().booleanValue("AutoStripDiary"));
	}

	@Test
	public void setHowStoresTheSingleEventMaximum() throws Exception {
		storesNumber(ECmd.CmdSetHow, SetHow.class, "SingleEventMax", 17);
	}

	@Test
	public void setResStoresTheReferenceThreshold() throws Exception {
		storesNumber(ECmd.CmdSetRes, SetRes.class, "LeadRefThresh", 123);
	}

	/** The settings dialog of cmd stores the number typed into the field in the patient file. */
	private static void storesNumber(ECmd cmd, Class<? extends MDialog> type, String field, int value) throws Exception {
		final MDialog d = start(cmd, type);
		onEdt(() -> d._res.text("." + field, null, true).setText("" + value));
		click(d._res.getOKButton());
		ended();
		Assert.assertEquals(value, recording.sectionZero().intValue(field));
		Assert.assertEquals(value, stored().getSectionZero().intValue(field));
	}

	@Test
	public void setSpecStoresRangesAndLimits() throws Exception {
		final SetSpec d = start(ECmd.CmdSetSpec, SetSpec.class);
		onEdt(() -> {
			d._specLo.setText("5");
			d._specHi.setText("95");
			d._specRan[0][0].setText("12");
			d._specRan[0][1].setText("34");
		});
		click(d._res.getOKButton());
		ended();
		Sect spectral = stored().getSection(SetSpec.SpecSect);
		Assert.assertEquals("5 95", spectral.fieldValue(SetSpec.SpecLoHi));
		// seven columns, each at least six wide
		Assert.assertEquals("12     34", spectral.fieldValue(SetSpec.SpecRange[0]));
	}

	@Test
	public void setScanRefusesTachyNotAboveBradyAndStoresTheRates() throws Exception {
		final ScanningCriteriaSettingsDialog d = start(ECmd.CmdSetScan, ScanningCriteriaSettingsDialog.class);
		onEdt(() -> {
			d._hrTachy.setText("100");
			d._hrBrady.setText("120");
		});
		click(d._res.getOKButton());
		final ErrorDialog error = shown(ErrorDialog.class);
		Assert.assertTrue(text(error), text(error).contains(Format.sprintf(Symbol.Err_SetScan_TachyBrady.getText(),
				new Parameters().add(100).add(120))));
		onEdt(() -> error.dispose());
		Assert.assertTrue("the dialog stays", d.isShowing());
		onEdt(() -> d._hrBrady.setText("55"));
		click(d._res.getOKButton());
		ended();
		Assert.assertEquals(55, recording.sectionZero().intValue("HRateBrady"));
		Assert.assertEquals(55, stored().getSectionZero().intValue("HRateBrady"));
	}

	/**
	 * The report dialog, full disclosure chosen, makes the report through the report generator
	 * (its plain stand-in, copied into the work folder as a user's work folder holds the
	 * generator) and jview: one page for the front page and one for full disclosure, each naming
	 * the patient.
	 */
	@Test
	public void reportMakesThePdfOfTheChosenSections() throws Exception {
		Assert.assertEquals("a PDF viewer on the PATH (xdg-open, Debian package xdg-utils)", 0, NmsProxy.acrobat("", 2));
		namePatient();
		final ReportsDialog d = start(ECmd.CmdReport, ReportsDialog.class);
		onEdt(() -> d._res.findCheckBoxControl("full60").setSelected(true));
		click(d._res.findButtonControl("acrobat"));
		final ReportsDialog.AcrobatWarning warning = shown(ReportsDialog.AcrobatWarning.class);
		click(warning._res.getOKButton());
		gone(d);
		File pdf = recording.getReportPDFFile();
		PdfReader reader = new PdfReader(pdf.getPath());
		Assert.assertEquals(2, reader.getNumberOfPages());
		String[] pages = { PdfTextExtractor.getTextFromPage(reader, 1), PdfTextExtractor.getTextFromPage(reader, 2) };
		reader.close();
		Assert.assertTrue(pages[0], pages[0].contains(recording.getCurrentSummaryName()) && pages[0].contains("Test, Report"));
		Assert.assertTrue(pages[1], pages[1].contains(ReportsDialog.Full60) && pages[1].contains("Test, Report"));
	}

	/**
	 * Opened with the automatic print's countdown (after an analysis, AutoPrint set), the report
	 * dialog counts down while it is open, and closed the countdown stops.
	 */
	@Test
	public void reportCountsDownWhileOpenAndStopsWhenClosed() throws Exception {
		Sect set = HolterApplicationModel.model().ini().set();
		String was = set.fieldValue("AutoPrint", Sect.EFieldReturnBehavior.Null);
		set.setField("AutoPrint", 100L);
		try {
			ReportsDialog._printCount = true;
			final ReportsDialog d = start(ECmd.CmdReport, ReportsDialog.class);
			final JTextComponent count = d._res.findTextControl("count");
			for (int i = 0; i < 50 && count.getText().isEmpty(); i++)
				Thread.sleep(100);
			Assert.assertTrue("the count shows " + count.getText(), count.getText().matches("\\d+"));
			click(d._res.getCancelButton());
			gone(d);
			ended();
			Assert.assertFalse("the countdown runs on", ((Timer) get(ReportsDialog.class, d, "_timer")).isRunning());
		} finally {
			ReportsDialog._printCount = false;
			set.setField("AutoPrint", was == null ? "0" : was);
		}
	}

	/**
	 * The page view printed through the report generator and jview: the generator gets the
	 * screen's section, jview's PDF goes to the viewer, and the command file it wrote goes (none
	 * was there before).
	 */
	@Test
	public void printReviewMakesThePdfOfTheScreen() throws Exception {
		namePatient();
		File cmd = new File(recording.getPatientDir(), ReportsDialog.OutCmd);
		cmd.delete();
		Assert.assertTrue(dispatch(ECmd.CmdPage));
		final MDialog position = start(ECmd.CmdPrintReview, MDialog.class);
		click(position._res.findButtonControl("top"));
		ended();
		PdfReader reader = new PdfReader(recording.getReportPDFFile().getPath());
		Assert.assertEquals(1, reader.getNumberOfPages());
		String page = PdfTextExtractor.getTextFromPage(reader, 1);
		reader.close();
		Assert.assertTrue(page, page.contains("PRINT-SCREEN") && page.contains("Test, Report"));
		Assert.assertFalse("a command file left", cmd.exists());
	}

	/**
	 * The page view printed: the report generator gets the place, line, offset, label, channel and
	 * rate as its options -argv0 to -argv5.
	 */
	@Test
	public void printReviewGivesTheGeneratorEachArgument() throws Exception {
		File repgen = new File(workDir, ReportsDialog.Repgen), real = new File(workDir, "repgen.real");
		File args = new File(workDir, "repgen.args");
		Assert.assertTrue(repgen.renameTo(real));
		try {
			Files.write(repgen.toPath(), ("#!/bin/sh\nprintf '%s\\n' \"$@\" > \"$(dirname \"$0\")/repgen.args\"\n"
					+ "exec \"$(dirname \"$0\")/repgen.real\" \"$@\"\n").getBytes());
			repgen.setExecutable(true);
			Assert.assertTrue(dispatch(ECmd.CmdPage));
			final MDialog position = start(ECmd.CmdPrintReview, MDialog.class);
			click(position._res.findButtonControl("top"));
			ended();
			List<String> given = Files.readAllLines(args.toPath());
			for (int i = 0; i <= 5; i++)
				Assert.assertTrue("-argv" + i + " in " + given, given.contains("-argv" + i));
		} finally {
			repgen.delete();
			real.renameTo(repgen);
			args.delete();
		}
	}

	/**
	 * Saved strips printed: without strips the program says there are none; with one, the print
	 * dialog offers the PDF printer, and cancelled there the job ends, leaving the program as it
	 * was (PrintStripsTest prints).
	 */
	@Test
	public void printStripsCancelledLeavesTheProgram() throws Exception {
		Assert.assertEquals(0, recording.getStripFile().recordCount());
		start(ECmd.CmdPrintStrips, ErrorDialog.class);
		Assert.assertTrue(text(shown(ErrorDialog.class)).contains(Symbol.ensureSymbol("Err.StripsNoData").getText()));
		closeDialogs();
		ended();
		StripFile.Record strip = new StripFile.Record();
		strip._off = Off.secs(60);
		recording.getStripFile().add(strip, 10);
		JDialog dialog = start(ECmd.CmdPrintStrips, JDialog.class);
		Assert.assertEquals("PDF", find(dialog, JComboBox.class).getSelectedItem().toString());
		click(button(dialog, "Cancel"));
		ended();
		Assert.assertTrue(frame.isDisplayable());
		Assert.assertEquals(ECmd.CmdPage, ApplicationView.getRoot().cmd());
	}

	/**
	 * The screen printed on the PDF printer: the page's header holds the patient's name, and the
	 * frame leaves its print mode.
	 */
	@Test
	public void printScreenMakesThePdf() throws Exception {
		recording.sectionZero().setField("PatientNameLast", "Screen");
		recording.sectionZero().setField("PatientNameFirst", "Print");
		recording.sectionZero().setField("IdNo", Long.toString(ProcessHandle.current().pid()));
		Assert.assertTrue(dispatch(ECmd.CmdPrintScreen));
		JDialog dialog = shown(JDialog.class);
		Assert.assertTrue(H4JFrame.isPrint());
		click(button(dialog, "Print"));
		gone(dialog);
		Assert.assertFalse(H4JFrame.isPrint());
		Assert.assertFalse(H4JFrame.isBW());
		PrintStripsTest.printed(Pattern.compile("[^:]+: Screen, Print +[^:]+: " + ProcessHandle.current().pid() + " "));
	}

	@Test
	public void aboutShowsTheProduct() throws Exception {
		AboutDialog about = start(ECmd.CmdAbout, AboutDialog.class);
		BuildInfo info = BuildInfo.getInstance(new File(workDir, "release.properties"));
		Assert.assertEquals(info.getSoftwareName(), about.getTitle());
		Assert.assertTrue(text(about), text(about).contains(info.getManufacturerLong()));
		Assert.assertFalse("options shown", text(about).contains("<th>Feature</th>"));
		closeDialogs();
		ended();
	}

	@Test
	public void optionsListTheFeaturesOfTheLicence() throws Exception {
		AboutDialog about = start(ECmd.CmdOptions, AboutDialog.class);
		String shown = text(about);
		closeDialogs();
		ended();
		for (Feature f : Feature.sortedFeatures())
			if (f != Feature.ALWAYS_ON)
				Assert.assertTrue(f + " in " + shown, shown.contains("<td>" + f.printableName() + "</td><td>"
						+ (f.isActive() ? "On" : "Off") + "</td>"));
	}

	@Test
	public void bundleZipsSettingsLogsAndThePatient() throws Exception {
		JDialog message = start(ECmd.CmdBundle, JDialog.class);
		String shown = text(message);
		closeDialogs();
		ended();
		File[] bundles = new File(workDir, "debug-bundles").listFiles();
		Assert.assertEquals(1, bundles.length);
		Assert.assertTrue(shown, shown.contains(Symbol.Err_Bundle_Message.formatText("PATH", bundles[0].getAbsolutePath())));
		Set<String> names = new HashSet<String>();
		try (ZipFile zip = new ZipFile(bundles[0])) {
			for (ZipEntry e : Collections.list(zip.entries()))
				names.add(e.getName());
		}
		String work = workDir.getName() + "/";
		for (String name : new String[] { work + "h4w.ini", work + "set/default.ini", "system.properties",
				work + "patients/1/pat.001" })
			Assert.assertTrue(name + " in " + names, names.contains(name));
	}

	/** A name for the recording's patient (the work folder holds the report generator's stand-in). */
	private static void namePatient() throws Exception {
		recording.sectionZero().setField("PatientNameLast", "Test");
		recording.sectionZero().setField("PatientNameFirst", "Report");
		recording.write();
	}

	/**
	 * What a failed test left open goes, and the page view is shown again where a test left no
	 * view (the settings dialogs go back to the view they were called from).
	 */
	@After
	public void backToThePage() throws Exception {
		closeDialogs();
		if (!(view() instanceof Mdi))
			dispatch(ECmd.CmdPage);
	}

	private static void closeDialogs() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing())
					w.dispose();
		});
	}

	/** The recording's patient file as it is on disk. */
	private static Key stored() {
		return new Key(recording.getPatientFile().getPath(), Key.KST.Kfatal);
	}

	/** The texts a window shows. */
	private static String text(Container c) {
		StringBuilder b = new StringBuilder();
		for (Component k : c.getComponents()) {
			if (k instanceof JLabel)
				b.append(((JLabel) k).getText()).append('\n');
			else if (k instanceof JTextComponent)
				b.append(((JTextComponent) k).getText()).append('\n');
			if (k instanceof Container)
				b.append(text((Container) k));
		}
		return b.toString();
	}
}
