/*
 * Parses a sectioned text description into UIDescription objects, one per section, kept in file
 * order under the lower-cased section name. Input can come from a file opened through the logger,
 * a classpath resource or an open stream. Lookups lower-case the key too, so section names match
 * without regard to case. Each description gets an IncludeFiller that resolves include names
 * against this same file.
 */
package com.prinodex.share;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UIFile {
	
	static NMLogger logger = NMLogger.getLogger(UIFile.class);

	static final Pattern section;
	static final Pattern empty;
	static
	{
		section = Pattern.compile("^\\s*\\[(.*)\\]\\s*$");
		// Lines that are blank, start with ';', or start with '#' and a character other than 'i'
		// count as empty; a bare '#' does not match.
		empty = Pattern.compile("^\\s*((#[^i]|;).*)?$");
	}

	Map<String,UIDescription> uids = new LinkedHashMap<String,UIDescription>();

	public UIFile ( File testFile ) throws FileNotFoundException {
		this(logger.getLoggedInputStream(testFile));
	}

	public UIFile ( String resource ) {
		try {
			// getResourceAsStream returns null for an absent resource, the reader constructor then
			// throws NullPointerException, and that is reported as ResourceMissingException.
			BufferedReader reader = new BufferedReader ( new InputStreamReader(getClass().getResourceAsStream(resource)));
			readFromReader(reader);
		} catch (NullPointerException e)
		{
			throw new ResourceMissingException(resource);
		}
	}

	public UIFile ( FileInputStream fileInputStream ) {

			BufferedReader reader = new BufferedReader ( new InputStreamReader(fileInputStream));

			readFromReader(reader);

	}

	public int count ( )
	{
		return uids.size();
	}

	public UIDescription getUIDescription ( String key ) {
		return uids.get(key == null ? null : key.toLowerCase());
	}

	private void readFromReader ( BufferedReader reader )
	{
		FileSectionIterator it = new FileSectionIterator(reader);
        while (it.hasNext())
        {
            final FileSection section = it.next();
            final UIDescription uid = new UIDescription(section, new IncludeFiller(this));
            final String sectionName = section.getSectionName();
            uid.setName(sectionName);

			// A repeated section name, in any letter case, replaces the earlier description but
			// keeps its first position in iteration order.
			uids.put(sectionName == null ? null : sectionName.toLowerCase(), uid);
        }
	}

	/**
	 * Line iterator that skips empty lines and sorts the rest into "[name]" headers, seen through
	 * hasNextSection and nextSection, and other lines, seen through hasNext and next. Both next
	 * methods return the held value and read ahead, so the caller checks which kind is pending
	 * first.
	 */
	class SectionBreakingIterator implements Iterator<String>
	{

		private BufferedReader reader;
		private String next;
		private String nextSection;
		private boolean allDone = false;

		public SectionBreakingIterator ( BufferedReader reader )
		{
			this.reader = reader;
			fillNext();
		}

		private void fillNext()
		{
			try
			{
				while (true)
				{
					next = reader.readLine();
					if ( next == null )
					{
						allDone = true;
						nextSection = null;
						next = null;
						return;
					}
					if (empty.matcher(next).matches())
					{
						next = null;
						nextSection = null;
					}
					else
					{
						break;
					}
				}
				final Matcher m = section.matcher(next);
				if (m.matches())
				{
					// section!
					nextSection = m.group(1);
					next = null;
				}
				else
				{
					nextSection = null;
				}
			} catch (IOException e ) {
				// A read error ends iteration as if the input had run out.
				next = null;
				nextSection = null;
				allDone = true;
			}
		}

		@Override
        public boolean hasNext() {
	       // False while a header is pending, because next is cleared for headers; hasMore tells
	       // whether anything remains.
	       return next != null && !allDone;
        }

		public boolean hasNextSection ()
		{
			return nextSection != null && !allDone;
		}

		public boolean hasMore()
		{
			return !allDone;
		}

		public String nextSection ()
		{
			final String n = nextSection;
			fillNext();
			return n;
		}

		@Override
        public String next() {
			final String r = next;
			fillNext();
			return r;
        }

		@Override
        public void remove() {
			throw new UnsupportedOperationException("Can't remove");
        }


	}

	class IncludeFiller implements UIDIncludeFiller
	{

		/**
		 * The argument is not stored; getInclude reaches the enclosing UIFile through the
		 * inner-class link.
		 */
		public IncludeFiller ( UIFile file ) {
		}

		@Override
        public UIDescription getInclude ( String name ) {
			return getUIDescription(name);
        }

	}
}
