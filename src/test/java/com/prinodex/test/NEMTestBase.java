package com.prinodex.test;

import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;

/**
 * Base of tests that read or write files. Each test class gets its own output folder,
 * target/test-output/<package path>/<class name> under the working directory, emptied the first
 * time a run asks for it; its input folder is <class name> beside the test class on the class
 * path (src/test/resources/<package path>/<class name>).
 */
public abstract class NEMTestBase {

	private static final Set<Class<?>> cleaned = new HashSet<Class<?>>();

	protected File getTestOutputDiretory() {
		File dir = new File("target/test-output/" + getClass().getName().replace('.', '/'));
		synchronized (cleaned) {
			if (cleaned.add(getClass())) {
				delete(dir);
			}
		}
		dir.mkdirs();
		return dir;
	}

	protected File getTestOutputFile(String name) {
		return new File(getTestOutputDiretory(), name);
	}

	protected File getTestInputDiretory() {
		URL pkg = getClass().getResource("");
		try {
			return new File(new File(pkg.toURI()), getClass().getSimpleName());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	protected File getTestInputFile(String name) {
		return new File(getTestInputDiretory(), name);
	}

	/**
	 * Compares two PDF files by page count and the content of each page; the files' creation dates
	 * and IDs differ from run to run.
	 */
	protected void compareOutputFileToCanonFile(File canon, File output) throws IOException {
		PdfReader expected = new PdfReader(canon.getPath());
		PdfReader actual = new PdfReader(output.getPath());
		Assert.assertEquals("pages", expected.getNumberOfPages(), actual.getNumberOfPages());
		for (int i = 1; i <= expected.getNumberOfPages(); i++) {
			Assert.assertArrayEquals("page " + i, expected.getPageContent(i), actual.getPageContent(i));
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
