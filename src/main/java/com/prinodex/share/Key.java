/*
 * Loads an INI-style text source into an ordered list of Sect objects and writes it back.
 * Constructors build a file URL, then reread opens a reader and readInternal splits lines at
 * bracketed headers. The reader can come from a local file, a zip or jar entry, a classpath
 * resource or an English-language fallback path. #include lines are followed through a stack of
 * suspended readers. Section lookups ignore case, and a blank name means the first section.
 * Vetoers and change listeners registered here are consulted through allowFieldChange and
 * notifyFieldChange, and write saves through a temporary file renamed over the target.
 */
package com.prinodex.share;

import com.prinodex.share.Sect.EFieldReturnBehavior;
import com.prinodex.share.symbol.Symbol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class Key implements Iterable<Sect> {

	private static NMLogger logger = new NMLogger(Key.class);

    // KST: Kfatal i.e. missing file if fatal
    public static enum KST {
        /**
         * Knull maps to status 0 in openZip, so a missing resource yields null; every other status
         * maps to 1.
         */
        Knull,
        Kfatal,
        KnoZip,   // if not found, do not attempt zip
        /**
         * A missing file is reported to S.fileNotFound before any zip lookup.
         */
        KnoZipFatal,
    }

    /**
     * Chooses what getSection does when no section matches: return null, call S.fatal, or add an
     * empty section and return it.
     */
    public static enum SST {
        AllowNullResult,
        FatalIfMissing,
        AddIfMissing,
    }
    
    private static final char SectionBeginChar = '[';
    private static final char SectionEndChar = ']';

    protected static final char CommentChar = ';';
	protected static final char DelimiterChar = '=';
	
	/**
	 * Static, so shared by every Key instance. Init clears it when raw mode is on, and setDefaults
	 * restores it when the outermost reader ends.
	 */
	private static boolean _trimL=true;
	/**
	 * When set, isLineASection never reports a header, so every line stays in the section being
	 * collected.
	 */
	private static boolean _raw=false;
	/**
	 * Reading stops once this many sections exist; zero or negative means no limit.
	 */
	private int _maxSects = -1;
	/**
	 * When non-null, openZip1 looks the resource up in this jar before trying the classpath.
	 */
	public static String _jarFname=null;

	/**
	 * Sections in file order; index 0 is what a blank section name resolves to.
	 */
	private List<Sect> _sects= new ArrayList<Sect>(64);
	/**
	 * Readers suspended by #include; readLine pops back to them when the included input ends.
	 */
	private Stack<HolterLineNumberReader> _lrs = new Stack<HolterLineNumberReader>();
	/**
	 * Reader currently being consumed; closeInput closes it.
	 */
	private HolterLineNumberReader _lr = null;
	private boolean _dirty;
	/**
	 * prevents writing of state when read from internal, rather than external
	 * resource which use file
	 */
	private boolean _preventFileWrite;
	
	boolean _dollar;

	private boolean _wasDirty;
	/**
	 * Delimiter characters for this instance. A zero end character makes any line starting with
	 * the begin character a header.
	 */
	char _sectChBeg;
	char _sectChEnd;
	char _commentCh;
	char _delimCh;
	/**
	 * Source location. fname, file and the default write target come from its file part, and
	 * quoted includes resolve against it.
	 */
	private URL _url;

	public Key(String fname) {
		this(fname, KST.Kfatal);
	}

	public Key(URL url) {
		this(url, KST.Kfatal);
	}

	public Key(File file) {
		this(file.getPath(), KST.Kfatal);
	}

	public Key(File file, KST status) {
		this(file.getPath(), status);
	}

	public Key(String dir, String fname) {
		this(dir, fname, KST.Kfatal);
	}

	public int getSectionCount() {
		return _sects.size();
	}

	public boolean good() {
		return getSectionCount() >= 1;
	}

	public boolean empty() {
		return getSectionCount() < 1;
	}

	public boolean dirty() {
		return _dirty;
	}

	void setClean() {
		_dirty = false;
	}

	public boolean setDirty(boolean d) {
		_dirty = d;
		return _dirty;
	}

	public boolean readOnly() {
		return _preventFileWrite;
	}

	public String fname() {
		return _url.getFile();
	}

	@Override
	public String toString() {
		return super.toString() + "[_dirty=" + _dirty + ", _url=" + _url + "]";
	}

	public File file() {
		return new File(fname());
	}

	public Sect getSection(String name) {
		return getSection(name, SST.FatalIfMissing);
	}

	public Sect getSection(SectionDict name) {
		return getSection(name.getName(), SST.FatalIfMissing);
	}

	/**
	 * 
	 * @return the dirty flag passed to the last write
	 */
	public boolean wasDirty() {
		return _wasDirty;
	}

	public List<Sect> sects() {
		return _sects;
	}

	public char commentCh() {
		return _commentCh;
	}

	public char delimCh() {
		return _delimCh;
	}

	/**
	 * Gets the raw string value of the field in its section. If the section is
	 * missing, returns null.
	 * 
	 * @param field
	 * @return
	 */
	public String getFieldText(DataDict field) {
		if (hasSection(field.getSection().getName())) {
			return getSection(field.getSection().getName()).fieldValue(field, EFieldReturnBehavior.Null);
		} else {
			return null;
		}
	}
	
	public Object getField(DataDict field) {
		if (hasSection(field.getSection().getName())) {
			String fieldText=getSection(field.getSection().getName()).fieldValue(field, EFieldReturnBehavior.Null);
			return field.parse(fieldText);
		} else {
			return null;
		}
	}

	/**
	 * Gets the raw string value of the field in the section. If the section is
	 * missing, returns null.
	 * 
	 * @param sectionName
	 * @param fieldName
	 * @return
	 */
	private String getFieldText(String sectionName, String fieldName) {
		if (hasSection(sectionName)) {
			return getSection(sectionName).fieldValue(fieldName, EFieldReturnBehavior.Fake);
		} else {
			return null;
		}
	}

	/**
	 * override previous field with same name
	 * 
	 * @param sect
	 * @param field
	 * @param val
	 */
	private void rep(String sect, String field, String val) {
		getSection(sect, SST.AddIfMissing).setField(field, val);
	}

	/**
	 * Starts with one section whose name is null, so blank-name lookups and section 0 have a
	 * target.
	 */
	public Key() {
		_sects.add(new Sect(this, null));
	}

	/**
	 * 
	 * @param dir
	 * @param fname
	 * @param status
	 *            how a missing file is handled
	 */
	public Key(String dir, String fname, KST status) {
		this(dir + "/" + fname, SectionBeginChar, SectionEndChar, CommentChar, DelimiterChar, status);
	}

	public Key(String fname, KST status) {
		this(fname, SectionBeginChar, SectionEndChar, CommentChar, DelimiterChar, status);
	}

	public Key(URL fname, KST status) {
		this(fname, SectionBeginChar, SectionEndChar, CommentChar, DelimiterChar, status);
	}

	/**
	 * _maxSects is set before reread so that readInternal sees the limit.
	 */
	public Key(String fname, KST status, int maxSections) {
		_maxSects = maxSections;
		init(fname, SectionBeginChar, SectionEndChar, CommentChar, DelimiterChar);
		reread(status);
	}

	public Key(HolterLineNumberReader lr, String fname) {
		this(lr, fname, SectionBeginChar, SectionEndChar, CommentChar, DelimiterChar);
	}

	/**
	 * intended only for reading data. no writes
	 * @param stream
	 * @param fname
	 */
	public Key(InputStream stream, String fname) {
		this(HolterLineNumberReader.newReader(stream), fname, SectionBeginChar, SectionEndChar, CommentChar, DelimiterChar);
	}

	/**
	 * read directly from lr rather than file fname
	 * 
	 * @param lr
	 * @param fname
	 * @param sectChBeg
	 * @param sectChEnd
	 * @param commentCh
	 * @param delimCh
	 */
	private Key(HolterLineNumberReader lr, String fname, char sectChBeg, char sectChEnd, char commentCh,
			char delimCh) {
		init(fname, sectChBeg, sectChEnd, commentCh, delimCh);
		lrRead(lr);
	}

	private Key(String fname, char sectChBeg, char sectChEnd, char commentCh, char delimCh, KST status) {
		init(fname, sectChBeg, sectChEnd, commentCh, delimCh);
		reread(status);
	}

	private Key(URL fname, char sectChBeg, char sectChEnd, char commentCh, char delimCh, KST status) {
		init(fname, sectChBeg, sectChEnd, commentCh, delimCh);
		reread(status);
	}

	/**
	 * Sections are cleared before opening, so a null reader from open (for example KnoZip on a
	 * missing file) leaves the key empty.
	 */
	public void reread(KST status) {
		_sects.clear();
		if ((_lr = open(_url, status)) == null)
			return;
		read();
		closeInput();
	}

	private void init(URL fname, char sectChBeg, char sectChEnd, char commentCh, char delimCh) {
		_url = fname;
		_sectChBeg = sectChBeg;
		_sectChEnd = sectChEnd;
		_commentCh = commentCh;
		_delimCh = delimCh;
		_dirty = false;
		_preventFileWrite = false;
		if (_raw) {
			_trimL = false;
		}
	}

	private void init(String fname, char sectChBeg, char sectChEnd, char commentCh, char delimCh) {
		try {
			// Local paths become file URLs on localhost, so fname later returns the path as given.
			init(new URL("file", "localhost", fname), sectChBeg, sectChEnd, commentCh, delimCh);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	private void setDefaults() {
		_trimL = true;
		_raw = false;
	}

	/**
	 * A supplied reader marks the key read-only, so write(dirty) to its own path is skipped.
	 */
	private void lrRead(HolterLineNumberReader lr) {
		if (lr == null)
			return;
		_lr = lr;
		_preventFileWrite = true;
		read();
	}

	/**
	 * 
	 * @param url
	 * @param st
	 *            how a missing file is handled
	 * @return the stream
	 */
	private HolterLineNumberReader open(URL url, KST st) {

		// Non-file URLs are streamed directly, and the missing-file status plays no part for them.
		if (!"file".equals(url.getProtocol())) {
			try {
				return new HolterLineNumberReader(new BufferedInputStream(logger.getLogged(url.toString(), url.openStream()),16384));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			return open(url.getFile(), st);
		}
	}

	/**
	 * 
	 * @param fname
	 * @param st
	 *            how a missing file is handled
	 * @return the stream
	 */
	private HolterLineNumberReader open(String fname, KST st) {
		BufferedInputStream bis = null;
		HolterLineNumberReader Result = null;

		if (!S.fileExists(fname, 0)) {
			if (st == KST.KnoZipFatal) {
				S.fileNotFound(fname, 1);
			} else if (st == KST.KnoZip)
				return null;
			// A reader found through openZip marks the key read-only, so write(dirty) will not
			// rewrite the source path.
			if ((Result = openZip(fname, st)) != null) {
				_preventFileWrite = true;
			}
			return Result;
		}
		try {
			bis = new BufferedInputStream(logger.getLoggedInputStream(new File(fname)),16384);
			Result = new HolterLineNumberReader(bis);
		} catch (IOException err) {
			// Only Kfatal routes the I/O error to S.fatal; other statuses throw RuntimeException.
			if (st != KST.Kfatal)
				throw new RuntimeException(err);
			S.fatal(err.toString());
		}
		return Result;
	}

	private HolterLineNumberReader openZip(String fname, KST st) {
		HolterLineNumberReader Result = null;
		// Paths under S.dirRes() are cut to a relative name before the jar and classpath lookups.
		boolean isRes = fname.startsWith(S.dirRes());
		int status = ((st == KST.Knull) ? 0 : 1);

		if (isRes) {
			fname = fname.substring(S.dirRes().length());
		}

		// open from jar ?
		if (isRes && S.useJar() || !isRes) {
			// if not res, file should have been result found earlier,
			// or else from zip
			int status1 = (!S.isEnglish() && isRes) ? 0 : status;
			Result = openZip1(fname, status1, status);
		}
		// try equivalent file from the English folder: replace the
		// language tag with ".../en/..."

		// pri 0 zip, pri 1 open file in different language
		if (Result == null && !S.isEnglish()) {
			// Example with lang "de": "help/de/a.ini" gives ind 4 and fn "help/en/a.ini".
			int ind = S.slashFwd(fname).toLowerCase().lastIndexOf("/" + S.lang() + "/");
			if (ind > -1) {
				String fn = fname.substring(0, ind + 1) + "en" + fname.substring(ind + S.lang().length() + 1);
				// if res, file can be opened without jar
				if (isRes && S.fileExists(S.dirRes(), fn)) {
					return this.open(S.buildFileName(S.dirRes(), fn), st);
				} else { // try jar
					Result = openZip1(fn, status, status);
				}
			}
		}
		return Result;
	}

	/**
	 * 
	 * @param fname
	 * @param status1
	 *            if the resource is missing: 0 returns null, otherwise fatal error
	 * @param status2
	 * @return reader
	 */
	private HolterLineNumberReader openZip1(String fname, int status1, int status2) {
		HolterLineNumberReader Result = null;
		   // Inside an #include (reader stack non-empty) with an open zip, entries come from that
		   // zip using status1.
		   if (_jarFname != null && _lrs.size() > 0 && Unzip._z != null && Unzip._z._zfile != null) {
			   Result = Unzip.lr(Unzip._z._zfile, fname, status1);
		   } else {
				if (_jarFname != null) {
					// The jar lookup always uses 0, so a miss falls through to the classpath.
					Result = Unzip.lr(_jarFname, fname, 0);
				}
				if (Result == null) {
				// Classpath lookup tries a leading slash with forward slashes first, then the name
				// as given.
				InputStream stream = logger.getLogged(getClass(), "/" + fname.replace('\\', '/'));
				if (null == stream) {
					stream =logger.getLogged(getClass(), fname);
					}
				if (null == stream) {
					// Status 0 returns null for a missing resource; any other value
					// goes to S.fatal.
					if (status1 == 0) {
						return null;
					}
					S.fatal("Cannot load resource /" + fname);
				} 
				return HolterLineNumberReader.newReader(stream);
			}
		}
		return Result;
	}

	private void read() {
		logger.debug("Calling Key.read()");
		readInternal();
		logInfo("read");
	}

	/**
	 * Lines before the first header collect under the empty name, and each new header closes the
	 * section collected so far. Synchronized on the Key, since reader state lives in fields.
	 */
	private synchronized void readInternal() {
		StringBuffer sectName = new StringBuffer();
		StringBuffer sectNameNew = new StringBuffer();
		StrList argv = new StrList();
		String line;
		// The first line skips the character substitutions applied to later lines in the loop.
		if ((line = readLine()) == null) {
			return;
		}

		StringBuffer buf = new StringBuffer(line);
		boolean isSection = isLineASection(buf, sectName);
		if (!isSection)
			argv.add(buf.toString());
		while ((line = readLine()) != null) {
			line = line.replace('\u00ae', (char)0x18);
			line = line.replace('\u00af', (char)0x19);
			int ctrlZ = 0;
			while ((ctrlZ = line.indexOf(0x1A)) > -1) {
				if (ctrlZ < line.length() - 1) {
					line = line.substring(0, ctrlZ) + " " + line.substring(ctrlZ + 1);
				} else if (line.length() == 1) {
					line = " ";
				} else {
					line = line.substring(0, ctrlZ);
				}
			}
			buf = new StringBuffer(line);
			isSection = isLineASection(buf, sectNameNew);
			if (!isSection) {
				argv.add(buf.toString());
			} else { // isSection
				// The section name is stored without brackets, and its lines are the trimmed text
				// left by isLineASection.
				_sects.add(new Sect(this, sectName.toString(), argv));
				// Reaching the limit returns at once, so the header just seen starts no section.
				if (_maxSects > 0 && _sects.size() == _maxSects) {
					return;
				}
				argv = new StrList();
				sectName.setLength(0);
				sectName.append(sectNameNew);
			}
		}
		// sectName is never null, so when input runs out the section collected last is always added, even with no
		// lines. A file with no header at all yields one section named "", while an empty file
		// yields none.
		if (argv.size() > 0 || sectName != null) {
			_sects.add(new Sect(this, sectName.toString(), argv));
		}
	}

	private String readLine() {
		String Result = null;

		try {
			// At end of input the current reader is closed. If an #include suspended an outer
			// reader, reading resumes there within the same call.
			if ((Result = _lr.readLine()) == null) {
				_lr.close();
				if (_lrs.empty()) {
					// Raw mode resets the static trimming defaults only when the outermost reader
					// ends.
					if (_raw)
						setDefaults();
					return Result;
				}
				_lr = _lrs.pop();
				return readLine();
			}
			Result = UnicodeUtils.instance.unescape(Result);
			// A successful include returns the included source's first line in place of the
			// directive. If the include cannot be opened (such as a missing optional one), the
			// directive line itself is returned as data.
			if (Result.startsWith("#include ")) {
				if (openInclude(Result)) {
					return readLine();
				}
			}
		} catch (IOException err) {
			S.fatal(err.toString());
		}
		return Result;
	}

	private boolean openInclude(String inc) {
		String Optional = "[optional]";
		int pos = inc.indexOf(Optional);
		// The marker is cut from the line before the path is parsed. An optional include opens
		// with Knull, so a missing file does not stop reading.
		boolean optional = (pos > 1);
		if (optional) {
			inc = inc.substring(0, pos) + inc.substring(pos + Optional.length());
		}
		String buf = inc.substring("#include ".length()).trim();
		boolean Result;
		if (buf.length() < 1)
			S.fatal("Include bad: " + inc);
		char ch = buf.charAt(0);
		// Bare paths behave like quoted ones: they resolve relative to this key's URL, without
		// $lang substitution.
		if ((ch != '"') && (ch != '<')) {
			ch = '"';
		} else {

			String lang = "$lang";
			if (buf.length() < 3)
				S.fatal("Include bad: " + inc);
			// Drops the first and last characters as the enclosing quotes or angle brackets. Only
			// the first $lang is replaced with S.lang().
			buf = buf.substring(1, buf.length() - 1);
			int ind;
			if ((ind = buf.indexOf(lang)) > -1) {
				buf = buf.substring(0, ind) + S.lang() + buf.substring(ind + lang.length());
			}
		}
		URL url;
		try {
			// Quoted paths resolve against this key's URL; angle-bracket paths are taken as local
			// file paths.
			if (ch == '"') {
				url = new URL(_url, buf);
			} else {
				url = new URL("file", "localhost", buf);
			}
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		// The current reader is pushed first so readLine can return to it; if the open fails, it
		// is restored at once.
		_lrs.push(_lr);
		_lr = open(url, optional ? KST.Knull : KST.Kfatal);
		Result = (_lr != null);
		if (!Result) {
			_lr = _lrs.pop();
		}
		return Result;
	}

	/**
	 * Trims buf in place, so callers store the trimmed text. Example: "[Main]" has len 6; sectName
	 * becomes "Main]" and is cut to 4 characters, "Main".
	 */
	private boolean isLineASection(StringBuffer buf, StringBuffer sectName) {
		boolean Result = false;

		S.trimR(buf);
		if (_trimL)
			S.trimL(buf);
		int len = buf.length();
		sectName.setLength(0);
		// Raw mode disables headers entirely. A zero end character accepts any line that starts
		// with the begin character.
		if (!_raw && (len > 0) && (buf.charAt(0) == _sectChBeg)
				&& ((_sectChEnd == 0) || (buf.charAt(len - 1) == _sectChEnd))) {
			Result = true;
			sectName.append(buf.toString().substring(1));
			if (_sectChEnd != 0)
				sectName.setLength(len - 2);
		}
		return Result;
	}

	private void write(PrintWriter pw) {
		for (Sect s : this) {
			s.write(pw);
		}
	}

	public Sect getSection(SectionDict name, SST status) {
		return getSection(name.getName(), status);
	}

	/**
	 * Names are trimmed and compared ignoring case, and the first match in file order wins. A
	 * blank name returns section 0 whenever any section exists.
	 */
	public Sect getSection(String name, SST status) {
		Sect Result = null;

		if (name != null)
			name = name.trim();
		if (!empty()) {
			if (S.isBlank(name)) {
				return _sects.get(0);
			}
			int len = getSectionCount();
			for (int i = 0; i < len; i++) {
				Sect s = _sects.get(i);
				if (s.getName() != null && s.getName().equalsIgnoreCase(name)) {
					return s;
				}
			}
		}
		if (Result == null) {
			if (status == SST.FatalIfMissing) {
				S.fatal(Symbol.Err_Sect_SectNotFound.getText() + _url + ": [" + name + "]");
			} else if (status == SST.AddIfMissing) {
				// The new section is appended, then found again by name, so the returned object is
				// the one stored in the list.
				addSect(name, (StrList)null);
				Result = getSection(name, SST.FatalIfMissing);
			}
		}
		return Result;
	}

	/**
	 * An index at or past the end gives null, which removeAllBlanks uses to stop.
	 */
	public Sect getSection(int sectIndex) {
		if (sectIndex < getSectionCount()) {
			return _sects.get(sectIndex);
		} else {
			return null;
		}
	}

	public Sect getSectionZero() {
		return getSection(0);
	}

	/**
	 * Listeners and vetoers are dropped, so a closed key notifies nobody.
	 */
	public void close() {
		_wasDirty = false;
		this.vetoers.clear();
		this.changeListeners.clear();
		closeInput();
	}

	private void closeInput() {
		if (_lr != null) {
			try {
				_lr.close();
			} catch (IOException e) {
				// Close failures are only printed, not propagated.
				e.printStackTrace();
			}
		}
	}

	public void write(boolean dirty, File file) {
		
		logger.debug("Calling Key.write(dirty=" + dirty + ", " + file + ")");

		// The caller's flag is recorded for wasDirty even when the write is skipped below.
		_wasDirty = dirty;
		File originalFileName=new File(this._url.getFile());

		// the original file is only rewritten when dirty and writable
		if ((originalFileName == file || file.equals(originalFileName)) && (!dirty || _preventFileWrite)) {
			return;
		}
		writeInternal(dirty, file );
	}

	public synchronized void writeInternal(boolean dirty, File file ) {
		
		logger.debug("Writing key " + this + " file " + file + ", dirty=" + dirty);
		File actualName = file;
		// Content goes to a sibling .tmp file first, so a failed write leaves the target
		// untouched.
		File tmpFile = new File(file + ".tmp");
		PrintWriter pw = null;

		try {
			logger.debug("Writing to temp file " + tmpFile);
			FileOutputStream out = logger.getLoggedOutputStream(tmpFile);
			BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
			// Text is encoded as Cp1252 regardless of the platform default.
			OutputStreamWriter osw = new OutputStreamWriter(out, "Cp1252");
			pw = new PrintWriter(osw);
			write(pw);
			pw.close();
			pw = null;
			// File.renameTo is platform dependent when the target exists, so the target is removed
			// first.
			if (actualName.exists()) {
				logger.debug("Deleting original file " + actualName);
				Files.delete(actualName);
			}
			logger.debug("Renaming " + tmpFile + " to " + actualName);
			boolean result = tmpFile.renameTo(actualName);
			logger.debug("Rename result: " + result);
			// One retry follows after one second. If it also fails, the method returns with the
			// dirty flag unchanged and the .tmp file left behind.
			if (!result) {
				logger.debug("Retrying rename of " + tmpFile);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					logger.error("sleep interrupted", e);
				}
				result = tmpFile.renameTo(actualName);
				logger.debug("Rename result (retry): " + result);
			}
			if (!result) {
				logger.error("Could not rename " + tmpFile + " to " + actualName);
				return;
			}
		} catch (IOException err) {
			logger.error("IO Exception writing file.  Deleting temp file and leaving regular file " + actualName);
			Files.delete(tmpFile); // I.e. don't leave wrong version behind
			S.fatal(err.toString());
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
		setDirty(false);
	}

	/**
	 * Targets the source path, so it is rewritten only when dirty is true and the key is writable.
	 */
	public void write(boolean dirty) {
		write(dirty, new File(this._url.getFile()));
	}

	/**
	 * write only if dirty. of course, dirty should be set during changes to the
	 * object
	 */
	public void write() {
		write(dirty());
	}

	/**
	 * Passes dirty true, so the file is written unless it is this key's own read-only source.
	 */
	public void write(String fname) {
		write(true, new File(fname));
	}

	/**
	 * Matches by identity, not by name, and leaves the dirty flag as it was.
	 */
	public boolean removeSect(Sect sect) {
		Iterator<Sect> it = _sects.iterator();
		while (it.hasNext()) {
			if (sect == it.next()) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @param sectName
	 *            Sec to remove
	 * @return success
	 */
	public boolean removeSect(String sectName) {
		if (sectName != null)
			sectName = sectName.trim();
		// A blank name removes section 0, matching getSection's blank-name rule.
		if (S.isBlank(sectName)) {
			_sects.remove(0);
			setDirty(true);
			return true;
		}
		int len = getSectionCount();
		for (int i = 0; i < len; i++) {
			Sect s = _sects.get(i);
			if (s.getName() != null && s.getName().equalsIgnoreCase(sectName)) {
				_sects.remove(i);
				setDirty(true);
				return true;
			}
		}
		return false;
	}

	protected boolean removeSect(int index) {
		if (index >= _sects.size())
			return false;
		_sects.remove(index);
		setDirty(true);
		return true;
	}

	/**
	 * add a new sect or replace it if it exists
	 * 
	 * @param sect
	 */
	public void addSect(Sect sect) {
		// An existing section of the same name keeps its object and takes the new raw lines;
		// otherwise the given object itself is appended.
		Sect existing = getSection(sect.getName(), SST.AllowNullResult);
		if (existing != null) {
			existing.rep(sect.getRawLines());
		} else {
			_sects.add(sect);
		}
		setDirty(true);
	}

	/**
	 * add new empty section sectName with no raw line.
	 * If sect exists, does nothing.
	 * @param sectName
	 */
	public void addSect(String sectName) {
		addSect(sectName, (StrList)null);
	}

	/**
	 * add new  section for template sect. If sectName exists, fields of sect
	 * missing from it are appended
	 * 
	 * @param sectName
	 * @param sect
	 */
	public void addSect(String sectName, Sect sect) {
		if (sect == null)
			addSect(sectName, (StrList)null);
		else
			addSect(sectName, sect.getRawLinesCopy());
	}

	/**
	 * if sectName exists, fields of argv missing from it are appended
	 * 
	 * @param sectName
	 * @param argv
	 */
	public void addSect(String sectName, String argv[]) {
		if (argv == null) {
			addSect(sectName, (List) null);
		} else {
			addSect(sectName, Arrays.asList(argv));
		}
	}
	
	/**
	 * 
	 * @param sectName
	 * @param v - raw lines described rep, i.e. each line is of the form field=value
	 *            If the field format is proper, it is used for the record.
	 *            Blank lines are skipped.
	 *            Otherwise a delimiter and blanks are appended, creating proper form. 
	 */
	public void addSect(String sectName, List<String> v) {
		// With null lines, an empty section is added only if missing. A new section gets the
		// non-blank lines. An existing section gets only lines whose fieldValue lookup returns
		// null. Lines lacking the delimiter get " =" appended, so "Colour" becomes "Colour =".
		Sect sect = getSection(sectName, SST.AllowNullResult);
		if (v == null) {
			if (sect == null) {
				setDirty(true);
				_sects.add(new Sect(this, sectName, (StrList)null));
			}
		} else if (sect == null) {
			setDirty(true);
			StrList v1 = new StrList(v.size());
			for (int i = 0; i < v.size(); i++) {
				String arg = v.get(i).toString();
				if (!S.isBlank(arg)) {
					v1.add(arg.indexOf(_delimCh) > -1 ? arg : arg + " " + _delimCh);
				}
			}
			_sects.add(new Sect(this, sectName, v1));
		} else {
			boolean dirty = false;
			for (int i = 0; i < v.size(); i++) {
				String arg = v.get(i).toString();
				if (!S.isBlank(arg)) {
					if (sect.fieldValue(arg, Sect.EFieldReturnBehavior.Null) == null) {
						dirty = true;
						sect.appendLine(arg.indexOf(_delimCh) > -1 ? arg : arg + " " + _delimCh);
					}
				}
			}
			if (dirty) {
				setDirty(true);
			}
		}
	}

	public String f(String sectField) {
		return f(sectField, '/');
	}

	/**
	 * Override prev value, or add if it doesn't exist
	 * 
	 * @param sectField
	 * @param val
	 */
	public void rep(String sectField, String val) {
		rep(sectField, val, '/');
	}

	public String f(String sectField, char delim) {
		// With '.', the split is at the last occurrence; otherwise at the first. So "a.b.c" with
		// '.' gives section "a.b" and field "c", and "Main/Size" gives "Main" and "Size".
		int pos = (delim == '.') ? sectField.lastIndexOf(delim) : sectField.indexOf(delim);
		String sectionName = sectField.substring(0, pos);
		String fieldName = sectField.substring(pos + 1);
		// A missing section yields null; a missing field uses Sect's Fake return behavior.
		return getFieldText(sectionName, fieldName);
	}

	public void rep(String sectField, String val, char delim) {
		int pos = (delim == '.') ? sectField.lastIndexOf(delim) : sectField.indexOf(delim);
		// A path without the delimiter goes to S.fatal.
		if (pos < 0) {
			S.fatal(sectField);
		}
		// Adds the section if missing, then sets the field.
		rep(sectField.substring(0, pos), sectField.substring(pos + 1), val);
	}

	/**
	 * Rebuilds each section from its raw line list.
	 */
	public void removeAllBlanks() {
		Sect sect;
		// Walks by index until getSection(int) returns null, replacing each section's lines with
		// getRawLinesList(false).
		for (int i = 0; (sect = getSection(i)) != null; i++) {
			sect.rep(sect.getRawLinesList(false));
		}
	}
	
	
	/**
	 * Consulted in insertion order; a single veto rejects the change.
	 */
	private Collection<FieldChangeVetoer> vetoers=new ArrayList<FieldChangeVetoer>();
	
	public void addVetoer(FieldChangeVetoer fcl) {
		this.vetoers.add(fcl);
	}
	
	public void removeVetoer(FieldChangeVetoer fcl) {
		this.vetoers.remove(fcl);
	}
	
	/* VetoListener methods */
	boolean allowFieldChange(Sect section, String fieldName, String oldValue, String newValue) {
		// Stops at the first vetoer that refuses; with none registered, every change is allowed.
		for (FieldChangeVetoer fcl:this.vetoers) {
			if (!fcl.allowfieldChange(section, fieldName, oldValue, newValue)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A HashSet, so an equal listener added twice is kept once, and notification order is not
	 * defined.
	 */
	private Collection<FieldChangeListener> changeListeners=new HashSet<FieldChangeListener>();
	
	public void addFieldChangeListener(FieldChangeListener fcl) {
		this.changeListeners.add(fcl);
	}
	
	public Collection<FieldChangeListener> getChangeListeners() {
		return Collections.unmodifiableCollection(this.changeListeners);
	}
	
	public void addChangeListeners(Collection<FieldChangeListener> fieldChangeListeners) {
		if (null != fieldChangeListeners) {
			this.changeListeners.addAll(fieldChangeListeners);
		}
	}
	
	public void removeFieldChangeListener(FieldChangeListener fcl) {
		this.changeListeners.remove(fcl);
	}

	/**
	 * Wraps the observer so it can later be removed by field and observer through isAbout.
	 */
	public void addFieldChangeListener(DataDict field, IFieldObserver observer) {
		this.changeListeners.add(new FieldObserverInternalAdapter(field, observer));
	}

	public void removeFieldChangeListener(DataDict field, IFieldObserver fcl) {
		// Removes every adapter that matches, not only the first.
		Iterator<FieldChangeListener> it = this.changeListeners.iterator();
		while (it.hasNext()) {
			FieldChangeListener l=it.next();
			if (l instanceof FieldObserverInternalAdapter) {
				if (((FieldObserverInternalAdapter)l).isAbout(field, fcl)) {
					it.remove();
				}
			}
		}
	}
	
	/* FieldChangeListener methods */
	void notifyFieldChange(Sect section, String fieldName, String oldValue, String newValue) {
		// No notification is sent when both values are equal or both are null; a change from or to
		// null is reported.
		if (null != oldValue && null!=newValue) {
			if (oldValue.equals(newValue)) {
				return;
			}
		} else if (null==oldValue && null==newValue) {
			return;
		}
		for (FieldChangeListener fcl:this.changeListeners) {
			fcl.fieldChanged(this, section, fieldName, oldValue, newValue);
		}
	}

	public File getFile() {
		return new File(this._url.getFile());
	}

	public Iterator<Sect> iterator() {
		return new SectionIterator(this);
	}
	
	/**
	 * Unlike getFieldText, a missing section yields an empty string rather than null.
	 */
	public String fieldValue(DataDict field, EFieldReturnBehavior efft) {
		Sect s = getSection(field.getSection(), SST.AllowNullResult);
		if (s == null) {
			return "";
		} else {
			return s.fieldValue(field, efft);
		}
	}
	public void setFieldText(DataDict field, String text) {
		// The section is created if missing before the text is stored.
		Sect s = getSection(field.getSection(), SST.AddIfMissing);
		s.setField(field, text); 
	}
	public void setField(DataDict field, Object value) {
		SectionDict fieldSection=field.getSection();
		Sect s = getSection(fieldSection, SST.AddIfMissing);
		Format fmt = field.getFormat();
		// The value is converted to text with the field's own Format before storage.
		String text = fmt.format(value);
		s.setField(field, text); 
	}
	public boolean isFieldSet(DataDict field) {
		Sect s = getSection(field.getSection(), SST.AllowNullResult);
		if (s == null) {
			return false;
		} else {
			return s.isFieldSet(field);
		}
	}

    /**
     * Matches keys of the form [name], capturing the section name.
     */
    private static Pattern SectionPattern=Pattern.compile("^\\[(.*)\\]$");
	/**
	 * A key "[name]" saves a copy of that section's raw lines, "sect/field" reads through f, and a
	 * bare name reads from section 0. A failing key is logged and skipped, so the map still gets
	 * the rest.
	 */
	public Map<String,Object> getSavedData(Map<String, Object> savedData, List<String> fields) {
		Sect sZero=getSectionZero();
		for (String f:fields) {
			try {
				Matcher m=SectionPattern.matcher(f);
				if (m.matches()) {
					Sect section = getSection(m.group(1), SST.AllowNullResult);
					if (section != null) {
						savedData.put(f, section.getRawLinesCopy());
					}
				} else if (f.contains("/")) {
					String value=f(f);
					savedData.put(f, value);
				} else {
					String value = sZero.fieldValue(f, EFieldReturnBehavior.Fake);
					savedData.put(f, value);
				}
			} catch (Exception e) {
				S.debug("Exception saving field " + f);
				System.out.println("Exception saving field " + f);
				e.printStackTrace();
			}
		}
		return savedData;
	}

	/**
	 * Reverses getSavedData: "[name]" entries must hold a StrList and replace that section's
	 * lines, and other keys set fields, creating sections as needed.
	 */
	public void restoreSavedData(Map<String,Object> savedFields) {
		Sect sZero=getSectionZero();
		// With no sections, an empty-named section is added so bare keys have a target.
		if (null ==sZero) {
			sZero=new Sect(this, "", (StrList)null);
			addSect(sZero);
		}
		for (String key:savedFields.keySet()) {
			Matcher m=SectionPattern.matcher(key);
			if (m.matches()) {
				StrList v=(StrList) savedFields.get(key);
				Sect s=getSection(m.group(1), Key.SST.AddIfMissing);
				s.setRawLines(v);
			} else {
				if (key.contains("/")) {
					// Example: "Main/Size" sets field Size in section Main.
					String[] parts=key.split("/");
					Sect s=getSection(parts[0], Key.SST.AddIfMissing);
					s.setField(parts[1], (String) savedFields.get(key));
				} else {
					sZero.setField(key, (String) savedFields.get(key));
				}
			}
		}
	}

	/**
	 * Case-insensitive. A null name matches only a section whose name is null, such as the one the
	 * no-argument constructor creates.
	 */
	public boolean hasSection(String substring) {
		for (Sect s : this.sects()) {
			if (substring == null && s.getName() == null)
				return true;
			if (substring != null && substring.equalsIgnoreCase(s.getName())) {
				return true;
			}
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getProxy(Class<T> clazz) {
		// Calls on the returned interface are routed to a KeyProxyImpl bound to this key.
		return (T)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{clazz}, new KeyProxyImpl(this));
	}
	
    private static DateFormat keylogdate=DateFormat.getDateInstance(DateFormat.LONG);
    public void logInfo(String string) {
    	logger.debug("Logging key info for " + string);
    	logger.debug("Key file is " + file());
    	if (this._sects == null) {
        	logger.warning("NULL _sects");
    	} else {
        	int size = this._sects.size();
        	logger.debug("Section count: " + size);
        	// The file's modification date is logged only when no sections were read.
        	if (size > 0) {
            	logger.debug("Section 0 size: " + this._sects.get(0).getFieldCount());
        	} else {
            	logger.debug("Last modification is " + keylogdate.format(new Date(file().lastModified())));
        	}
    	}
    }    
}
