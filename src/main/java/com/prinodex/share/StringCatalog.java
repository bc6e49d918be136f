package com.prinodex.share;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements a simple catalog of strings and their codes.
 * For addresses, etc. we don't need to store arbitrary strings
 * well only need a catalog into
 *
 */
public class StringCatalog
{
	/**
	 * The persistent file for this catalog
	 */
	private File file;
	/**
	 * The internal list of strings in the catalog
	 */
	private List<String> list = new ArrayList<String>();

	/**
	 * Creates a string catalog from a directory (not a file)
	 * @param dir
	 */
	public StringCatalog(final File dir)
	{
		// Each directory holds one catalog, kept under this fixed file name.
		this.file = new File(dir, "strings.001");
		try {
			load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Interns a string
	 * @param string
	 * @return
	 */
	public int intern ( String string )
	{
		// search for it -- will be a long time before we worry about efficient searches
		int i = 0;
		// Codes are list positions, so a known string gets its existing index back. The search is
		// linear.
		Iterator<String> it = list.iterator();
		while (it.hasNext())
		{
			String s = it.next();
			if (string.equals(s)) return i;
			++i;
		}
		// A new string takes the next index, and the whole file is rewritten on every addition.
		list.add(string);
		// save it!
		try {
			save();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return i++;
	}

	/**
	 * Maps the string back to its interned value
	 * @param i
	 * @return
	 */
	public String lookup ( int i )
	{
		if (i < list.size()) return list.get(i);
		else return null;
	}

    public void save() throws IOException {
    	PrintWriter writer = new PrintWriter(file);
    	int i = 0;
    	for (String s : list)
    	{
    		// Writes one line per string as index=escaped text, e.g. 0=one then 1=three.
    		writer.println((i++) + "=" + UnicodeUtils.instance.escape(s));
    	}
    	writer.close();
    }

    public void load() throws IOException {
    	// With no file yet, the catalog stays empty.
    	if (!file.exists()) return;
    	list = new ArrayList<String>();
    	BufferedReader reader = new BufferedReader(new FileReader(file));
    	String line = reader.readLine();
    	while (line != null)
    	{
    		// split only at the first '=' so empty values and values containing '=' survive
    		final String[] parts = line.split("=", 2);
    		// The leading index is not read back; line order alone decides each code.
    		list.add(UnicodeUtils.instance.unescape(parts[1]));
    		line = reader.readLine();
    	}
    	reader.close();
    }
}
