/*
 * Runs Print > Strips in a child JVM, because the program exits after printing and that exit must
 * end only the child. The parent checks the child's exit code, then polls ~/PDF for the file. Job
 * stamps its own process id into the patient's IdNo before printing. The parent builds its page
 * patterns from that same pid, so a PDF from another run cannot match. printed is also used by
 * other tests and accepts only PDFs modified after START.
 */
package com.prinodex.h4j;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.Off;
import com.prinodex.test.WithRecordingTestBase;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * Print > Strips on the fixture's recording with three saved strips: the print dialog offers the
 * default printer, CUPS's PDF printer (README), and its Print prints the two pages of strips; the
 * program then ends, as PrStrips does after a print. So the job runs in a child JVM on this test's
 * class path, and the page is looked for in the folder where the PDF printer writes the user's
 * jobs (~/PDF), by the patient's IdNo: the child's process id.
 */
public class PrintStripsTest {
	/**
	 * Set one second before the class loads, so a PDF written as the run starts still passes the
	 * lastModified check in printed.
	 */
	private static final long START = System.currentTimeMillis() - 1000;

	@Test
	public void printStripsMakesThePdfAndEnds() throws Exception {
		// The child's output, with standard error merged in, goes to this log, which the failure
		// message names.
		File log = new File("target/test-output/" + Job.class.getName() + ".log").getAbsoluteFile();
		log.getParentFile().mkdirs();
		// Starts the same java binary with this JVM's library path and class path, using JUnitCore
		// as the main class to run only Job. The exit code is 0 only if the program's own exit
		// ends the child before Job's Assert.fail runs.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp",
				System.getProperty("java.class.path"), JUnitCore.class.getName(), Job.class.getName())
				.redirectErrorStream(true).redirectOutput(log).start();
		Assert.assertEquals("the program did not end after the print, see " + log, 0, p.waitFor());
		// the page line: "Page 1 of 2    Patient name: Strips, Print     ID number: <pid>     Date: ...",
		// then two strips a page, each under its caption: time, text, heart rate
		String head = " +[^:]+: Strips, Print +[^:]+: " + p.pid() + " (?s).*";
		// Two strips a page: page 1 must hold First and Second, page 2 Third. Each \S+ stands for
		// the words around the page numbers.
		printed(Pattern.compile("\\S+ 1 \\S+ 2" + head + "First.*Second"), Pattern.compile("\\S+ 2 \\S+ 2" + head + "Third"));
	}

	/**
	 * Waits for the PDF printer's file, made since the test began, of as many pages as patterns,
	 * each page's text holding its pattern.
	 */
	static void printed(Pattern... pages) throws Exception {
		// 600 tries with a 100 ms sleep between rounds wait about a minute.
		for (int i = 0; i < 600; i++) {
			// listFiles gives null while ~/PDF does not exist, which is treated as an empty
			// folder.
			File[] pdfs = new File(System.getProperty("user.home"), "PDF").listFiles();
			for (File pdf : pdfs == null ? new File[0] : pdfs) {
				if (pdf.lastModified() < START || !pdf.getName().endsWith(".pdf"))
					continue;
				try {
					PdfReader reader = new PdfReader(pdf.getPath());
					// The page count must equal the number of patterns first, so a file with extra
					// or missing pages never matches.
					boolean found = reader.getNumberOfPages() == pages.length;
					for (int n = 0; found && n < pages.length; n++)
						found = pages[n].matcher(PdfTextExtractor.getTextFromPage(reader, n + 1)).find();
					reader.close();
					if (found)
						return;
				} catch (IOException e) {
					// still being written
				}
			}
			Thread.sleep(100);
		}
		Assert.fail("no PDF with " + Arrays.toString(pages) + " in ~/PDF");
	}

	/** The job in the child JVM: it ends in the program's exit, else fails. */
	public static class Job extends WithRecordingTestBase {
		@Test
		public void printStrips() throws Exception {
			// Set before start so the print dialog's header carries these values.
			recording.sectionZero().setField("PatientNameLast", "Strips");
			recording.sectionZero().setField("PatientNameFirst", "Print");
			recording.sectionZero().setField("IdNo", Long.toString(ProcessHandle.current().pid()));
			String[] texts = { "First", "Second", "Third" };
			for (int i = 0; i < texts.length; i++) {
				StripFile.Record strip = new StripFile.Record();
				// The three strips sit at 60, 90 and 120 s.
				strip._off = Off.secs(60 + 30 * i);
				strip.setText(texts[i]);
				recording.getStripFile().add(strip, 5);
			}
			// the lock that the start takes and the exit gives back (skipped in testing mode)
			NmsProxy.lockFile(".h4j.open");
			JDialog dialog = start(ECmd.CmdPrintStrips, JDialog.class);
			// The PDF printer must be the preselected entry, else the page would not reach ~/PDF
			// and printed would time out.
			Assert.assertEquals("PDF", find(dialog, JComboBox.class).getSelectedItem().toString());
			click(button(dialog, "Print"));
			// If the program exits here, the JVM ends and the fail below is never reached.
			ended();
			Assert.fail("the program did not end after the print");
		}
	}
}
