/*
 * Gives file-based tests their own output and input folders and reflective helpers.
 * getTestOutputDiretory empties a class's output folder only on the first call in the JVM, tracked
 * in the shared cleaned set, so later calls in the same run keep earlier files. get, set, call and
 * construct reach private members. The two blank methods make objects without running their
 * constructors through the JDK's internal ReflectionFactory. writeNormalBeats writes a beat file,
 * and compareOutputFileToCanonFile compares a written PDF with a reference one.
 */
package com.prinodex.test;

import com.itextpdf.text.pdf.PdfReader;
import com.prinodex.share.LEout;
import com.prinodex.share.Morph;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;

import sun.reflect.ReflectionFactory;

/**
 * Base of tests that read or write files. Each test class gets its own output folder,
 * target/test-output/<package path>/<class name> under the working directory, emptied the first
 * time a run asks for it; its input folder is <class name> beside the test class on the class
 * path (src/test/resources/<package path>/<class name>). The static helpers reach what only the
 * program's start-up or a file's opening sets.
 */
public abstract class NEMTestBase {

	/**
	 * Classes whose output folder has been emptied in this JVM; access is synchronized on the set
	 * itself.
	 */
	private static final Set<Class<?>> cleaned = new HashSet<Class<?>>();

	protected File getTestOutputDiretory() {
		File dir = new File("target/test-output/" + getClass().getName().replace('.', '/'));
		synchronized (cleaned) {
			// add returns true only the first time for a class, so the delete runs once per class
			// in a run.
			if (cleaned.add(getClass())) {
				delete(dir);
			}
		}
		// Recreates the folder after the delete; when it already exists, nothing changes.
		dir.mkdirs();
		return dir;
	}

	protected File getTestOutputFile(String name) {
		return new File(getTestOutputDiretory(), name);
	}

	protected File getTestInputDiretory() {
		// getResource("") gives the class's package folder; new File(URI) then works only for a
		// file: URI, not for an entry inside a jar.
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
			// getPageContent compares the raw content stream bytes, so drawing the same page in a
			// different order also fails.
			Assert.assertArrayEquals("page " + i, expected.getPageContent(i), actual.getPageContent(i));
		}
	}

	/**
	 * The beat file of folder dir as the analysis leaves it, a normal beat at each offset: offset,
	 * template, label.
	 */
	protected static void writeNormalBeats(File dir, int... offsets) throws IOException {
		// Each beat is an int offset followed by two shorts, the normal morph's enum value and its
		// label, written by LEout.
		LEout out = new LEout(new File(dir, "beatstr.001").getPath());
		for (int off : offsets) {
			out.writeInt(off);
			out.writeShort(Morph.Norm.enumValue());
			out.writeShort(Morph.Norm.label());
		}
		out.close();
	}

	/** Field name of class c in o (null: a static field), private or not. */
	protected static Object get(Class<?> c, Object o, String name) throws Exception {
		// getDeclaredField looks only in c itself, so c must be the class that declares the field,
		// as in the call with NEMMainFrame for its instance field.
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	protected static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** Runs method name of class c, without arguments, on o, private or not. */
	protected static Object call(Class<?> c, Object o, String name) throws Exception {
		Method m = c.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}

	/** Runs the constructor of class c that takes as many arguments, private or not. */
	protected static <T> T construct(Class<T> c, Object... args) throws Exception {
		// The first declared constructor with as many parameters is used; the parameter types are
		// not compared, so a wrongly typed argument fails in newInstance.
		for (Constructor<?> k : c.getDeclaredConstructors()) {
			if (k.getParameterTypes().length == args.length) {
				k.setAccessible(true);
				return c.cast(k.newInstance(args));
			}
		}
		throw new NoSuchMethodException(c.getName());
	}

	/** An object of class c made without its constructors but from's. */
	protected static <T> T blank(Class<T> c, Class<?> from) throws Exception {
		// newConstructorForSerialization runs only from's no-argument constructor and gives an
		// object of c, so neither c's constructors nor its field initialisers run; from must be a
		// superclass of c with such a constructor.
		return c.cast(ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(c, from.getDeclaredConstructor()).newInstance());
	}

	/** An object of class c made without its constructors. */
	protected static <T> T blank(Class<T> c) throws Exception {
		return blank(c, Object.class);
	}

	/**
	 * Depth first: children are deleted before their folder, since File.delete fails on a
	 * non-empty directory; listFiles gives null for a plain file or a missing path.
	 */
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
