package com.prinodex.jview;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import com.prinodex.test.NEMTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Trivial test to make sure basic page styling is OK
 */
public class PageStylingTest extends NEMTestBase {

	static Logger logger = Logger.getLogger(PageStylingTest.class.getName());

	@Test
	public void basicStyling() throws Exception {

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ENTERING 'weBeStyling'");
		}

		File outputFile = getTestOutputFile("basicStyling.pdf");
		// Rendering code reads JViewMain's statics, so the test fills them in the same order as
		// testRenderPDF.
		JViewMain._doc = new Document(new Rectangle(576, 762), 0, 0, 0, 0); // zero
																			// margins

		// ----------------------------------------------------------------------
		// render the actual element itself. build the element, then render it
		FileOutputStream os = new FileOutputStream(outputFile);
		JViewMain._pdfWriter = PdfWriter.getInstance(JViewMain._doc, os);
		JViewMain._doc.open();
		JViewMain._contentByte = JViewMain._pdfWriter.getDirectContent();
		// Helvetica is added first so get(0) below picks it. Courier and Times follow for styled
		// text.
		CmdFont.getCurrentFonts().add(
				BaseFont.createFont(BaseFont.HELVETICA, JViewMain.Encoding,
						JViewMain._imbed));
		CmdFont.getCurrentFonts().add(
				BaseFont.createFont(BaseFont.COURIER, JViewMain.Encoding,
						JViewMain._imbed));
		CmdFont.getCurrentFonts().add(
				BaseFont.createFont(BaseFont.TIMES_ROMAN, JViewMain.Encoding,
						JViewMain._imbed));
		JViewMain._doc.addCreator("www.docvendor.example");

		// ----------------------------------------------------------------------
		// build the HTML page itself
		JViewMain._doc.newPage();
		File htmlFile = getTestInputFile("basicStyling.html");
		HTMLFileElement page = Element.parseHTML(htmlFile);

		{
			// ----------------------------------------------------------------------
			// set the font for this streaming box of text.
			ContentByteWrapper cb = new ContentByteWrapper(
					JViewMain._contentByte,
					(BaseFont) CmdFont.getCurrentFonts().get(0), 12);
			// Needed in addition to the constructor, because only init() sends the font and size
			// 12 to the content byte.
			cb.init((BaseFont) CmdFont.getCurrentFonts().get(0), 12);
			// The context is given 540 by 792 here, while the document page is 576 by 762. The
			// canon file was produced with these values.
			RenderContext rc = new RenderContext(cb, new Float(0), new Float(0),
					540f, 792f);

			// Drawn from x 100 and y 650, where y is measured up from the bottom edge.
			page.draw(rc, 100, 650);
		}

		// ----------------------------------------------------------------------
		// save the content of the one page, and write it to disk
		JViewMain._doc.close();
		// The output must match the canon PDF, so any change to rendered output needs the canon
		// file regenerated.
		compareOutputFileToCanonFile(
				getTestInputFile("canon.basicStyling.pdf"),
				getTestOutputFile("basicStyling.pdf"));
	}

}
