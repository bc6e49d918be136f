/*
 * Checks two things: that a signed report definition workbook selects reports by the rules in its
 * sheets, and that a mod file keeps its reports after being saved and reloaded.
 */
package com.prinodex.share;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Assert;
import org.junit.Test;

/**
 * Reads a signed report definition workbook and selects reports for a set of characteristics.
 */
public class ReportsTest {

	@Test
	public void testSelectsReportsByRules() throws Exception {
		Variation.setVariation(Variation.ENHANCED);
		// Casts the key to a set, so a characteristic counts as present exactly when that set
		// contains it.
		ReportCharacteristicEvaluator.evaluator = new ReportCharacteristicEvaluator() {
			public boolean checkType(ReportCharacteristic c, Object key) {
				return ((Set<?>) key).contains(c);
			}
		};
		// Creates a temp file, then deletes it and makes a directory of the same name, giving a
		// unique empty folder.
		File dir = File.createTempFile("reports", "");
		dir.delete();
		dir.mkdir();
		File file = new File(dir, "ReportList.xls");
		HSSFWorkbook wb = new HSSFWorkbook();
		// Row 0 holds the headers. ProOnly carries "Pro" as its lowest level and is expected to be
		// left out under the ENHANCED variation.
		sheet(wb, "Report Rules", new Object[][] {
				{ "Mod Name", "Index", "Also Required", "Default When", "Lowest Level" },
				{ "Summary", 1, "True", null, null },
				{ "Oxi", 2, "Oxy | SixMinuteWalk", "Oxy", null },
				{ "Twelve", 3, "TwelveLead & !Anno", null, null },
				{ "ProOnly", 4, "True", null, "Pro" } });
		sheet(wb, "Front Page", new Object[][] { { "Mod Name", "Also Required" }, { "Standard", "True" } });
		FileOutputStream out = new FileOutputStream(file);
		wb.write(out);
		out.close();
		// The keystore path is relative, so the test depends on the working directory.
		KeyStore keystore = KeyStore.getInstance("JKS");
		FileInputStream ks = new FileInputStream("source/other/private-filesign.jks");
		keystore.load(ks, "password".toCharArray());
		ks.close();
		new FileSigner(keystore, "password".toCharArray()).sign(file);

		Reports reports = new Reports(file);
		Set<ReportCharacteristic> recording = EnumSet.of(ReportCharacteristic.True, ReportCharacteristic.Oxy,
				ReportCharacteristic.TwelveLead);
		// With {True, Oxy, TwelveLead}, Summary passes on True, Oxi passes on Oxy, and Twelve
		// passes because TwelveLead is present and Anno is absent.
		Assert.assertEquals("[Summary, Oxi, Twelve]", selected(reports, recording).toString());
		// The lookup uses "oxi" in lower case. The report is a default because Oxy is present.
		Assert.assertTrue(reports.getReport("oxi").isDefault(recording));
		Assert.assertEquals(3, reports.getReport("Twelve").getIndex());
		recording.add(ReportCharacteristic.Anno);
		recording.remove(ReportCharacteristic.Oxy);
		// Now Oxi fails because neither Oxy nor SixMinuteWalk is present, and Twelve fails on
		// Anno, so only Summary remains.
		Assert.assertEquals("[Summary]", selected(reports, recording).toString());
		// The Front Page sheet has one data row below its header.
		Assert.assertEquals(1, reports.getFrontPageCount());
	}

	@Test
	public void testSaveModFileKeepsReports() throws Exception {
		File f = File.createTempFile("reports", ".mod");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("Description = x\n" + new Report("concise").getDefaultModLine() + "\n");
		w.close();
		f.setLastModified(f.lastModified() - 10000);
		// Saves the file, then reloads it from disk to check that "concise" survived.
		new Reports(f, Reports.Format.DEFAULT_MOD).saveModFile();
		Assert.assertNotNull(new Reports(f, Reports.Format.DEFAULT_MOD).getReport("concise"));
	}

	/**
	 * Collects the names that accept allows, in the order the reports iterate.
	 */
	private static List<String> selected(Reports reports, Set<ReportCharacteristic> recording) {
		List<String> names = new ArrayList<String>();
		for (Report r : reports) {
			if (r.accept(r.getName(), recording))
				names.add(r.getName());
		}
		return names;
	}

	/**
	 * Integer values become numeric cells, null leaves the cell uncreated, and any other value is
	 * cast to String.
	 */
	private static void sheet(HSSFWorkbook wb, String name, Object[][] cells) {
		HSSFSheet sheet = wb.createSheet(name);
		for (int i = 0; i < cells.length; i++) {
			HSSFRow row = sheet.createRow(i);
			for (int j = 0; j < cells[i].length; j++) {
				if (cells[i][j] instanceof Integer)
					row.createCell(j).setCellValue((Integer) cells[i][j]);
				else if (cells[i][j] != null)
					row.createCell(j).setCellValue((String) cells[i][j]);
			}
		}
	}
}
