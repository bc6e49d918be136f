/*
 * Writes a two-page command file in the report generator's byte layout and has JViewMain render it
 * to PDF, as the program's -file mode does. It then reads the PDF back with iText to check the
 * page count, the text and the base fonts chosen. Rendering reads global state: the settings file
 * name in S, the application model's ini and CmdFont's font list. commandFileToPdf saves each of
 * these, points them at test values around render, and restores them in finally.
 */
package com.prinodex.jview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.HolterApplicationModel;
import com.prinodex.h4j.Ini;
import com.prinodex.share.S;
import com.prinodex.test.NEMTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Renders a small command file, laid out as the report generator writes it, the way h4j prints a
 * report (JViewMain with -file), and reads the PDF back.
 */
public class JViewMainTest extends NEMTestBase {

	@Test
	public void commandFileToPdf() throws Exception {
		File dir = getTestOutputDiretory().getAbsoluteFile();
		// The settings file name and the current fonts are saved first so that finally can put
		// them back.
		String iniFname = S.iniFname();
		List<BaseFont> fonts = new ArrayList<BaseFont>(CmdFont.getCurrentFonts());
		// A settings file that holds only an empty Settings section, in the class's output folder.
		S.setIniFname(new File(dir, "h4w.ini").getPath());
		FileOutputStream settings = new FileOutputStream(S.iniFname());
		settings.write("[Settings]\r\n".getBytes("US-ASCII"));
		settings.close();
		// Made by blank, so neither GridIni's nor Ini's constructor runs.
		final Ini ini = blank(GridIni.class);
		// Only ini() is overridden, so the rendering reads its grid scale from this GridIni.
		ApplicationModelWithPatient.setModel(new HolterApplicationModel() {
			@Override
			public Ini ini() {
				return ini;
			}
		});
		try {
			render(dir);
		} finally {
			// the pipeline keeps its state in statics
			S.setIniFname(iniFname);
			ApplicationModelWithPatient.setModel(null);
			CmdFont.currentFonts = fonts;
		}
	}

	private void render(File dir) throws Exception {
		// command code, then little-endian fields; lengths and places in tenths of a point
		ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		// Text at x 200 and y 300 tenths of a point, set in the font in use before any font
		// command.
		text(b, 200, 300, "Page one in Helvetica");
		cmd(b, C0.Font_, 120, 0, 0, 0, 700); // 12 pt, bold
		// The font command's trailer: eight bytes, then the zero-terminated face name.
		b.put(new byte[8]).put("Times New Roman\0".getBytes("US-ASCII"));
		text(b, 200, 500, "Page one in Times");
		cmd(b, C0.Font_, 120, 0, 0, 0, 400); // 12 pt, italic
		// Here the eight bytes begin with 1, unlike the Times font's; the page must then use
		// Courier-Oblique.
		b.put(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 }).put("Courier New\0".getBytes("US-ASCII"));
		text(b, 200, 600, "Page one in Courier");
		// A line from (200, 700) to (3000, 700), in tenths of a point.
		cmd(b, C0.MoveTo_, 200, 700);
		cmd(b, C0.LineTo_, 3000, 700, 0);
		// The grid command takes no shorts; its ten doubles follow it directly in the buffer.
		cmd(b, C0.Grid_);
		for (double d : new double[] { 200, 800, 3000, 2000, 40, 40, 200, 200, 40, 40 }) {
			b.putDouble(d);
		}
		// Form feed: the text after it goes on page two.
		cmd(b, C0.FF_);
		text(b, 200, 300, "Page two");
		// JViewMain writes out_01.pdf beside this file, and that is the file read back below.
		File cmdFile = new File(dir, "out_01.cmd");
		FileOutputStream out = new FileOutputStream(cmdFile);
		out.write(b.array(), 0, b.position());
		out.close();

		JViewMain jview = new JViewMain(new String[] { "-file", cmdFile.getPath(), "-noacro" });
		jview.setView(false);
		// performWork must report success before the PDF is read.
		assertTrue(jview.performWork());

		PdfReader pdf = new PdfReader(new File(dir, "out_01.pdf").getPath());
		assertEquals(2, pdf.getNumberOfPages());
		String page1 = PdfTextExtractor.getTextFromPage(pdf, 1);
		assertTrue(page1, page1.contains("Page one in Helvetica") && page1.contains("Page one in Times"));
		assertTrue(PdfTextExtractor.getTextFromPage(pdf, 2).contains("Page two"));
		// The first page's font resources; each entry's BaseFont name is decoded into a plain
		// string for comparison.
		PdfDictionary fonts = pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
		Set<String> fontNames = new HashSet<String>();
		for (PdfName key : fonts.getKeys()) {
			fontNames.add(PdfName.decodeName(fonts.getAsDict(key).getAsName(PdfName.BASEFONT).toString()));
		}
		// The face names with their weight and italic fields must map to the PDF standard fonts
		// Times-Bold and Courier-Oblique.
		assertTrue(fontNames.toString(), fontNames.contains("Times-Bold"));
		assertTrue(fontNames.toString(), fontNames.contains("Courier-Oblique"));
		pdf.close();
	}

	/**
	 * The settings of the running program, where the grid reads its line scale
	 * (HolterApplicationModel.model().ini()). Ini's constructor is the program's start-up
	 * (command line, licence, configuration folder), so the test makes this one without it.
	 */
	static class GridIni extends Ini {
		/**
		 * Not run in the test: blank builds the instance through Object's constructor only, so no
		 * field of Ini is initialised either.
		 */
		GridIni() {
			super((File) null);
		}

		@Override
		public float getGridPointScale() {
			// The grid's line scale, read through HolterApplicationModel.model().ini().
			return 1f;
		}
	}

	/**
	 * Each command is the tag byte, the command code, then each argument cast to a 16-bit short in
	 * the buffer's little-endian order.
	 */
	private static void cmd(ByteBuffer b, int code, int... shorts) {
		b.put((byte) C0._tag).put((byte) code);
		for (int s : shorts) {
			b.putShort((short) s);
		}
	}

	/** Left aligned text (xe and ye -1), zero terminated. */
	private static void text(ByteBuffer b, int x, int y, String s) throws Exception {
		// xe and ye are -1, then the length counts the terminating zero: "Page two" gives 9.
		cmd(b, C0.Text_, x, y, -1, -1, s.length() + 1);
		b.put((s + "\0").getBytes("US-ASCII"));
	}
}
