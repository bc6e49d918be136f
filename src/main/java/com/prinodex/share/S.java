package com.prinodex.share;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.i18n.DirLanguageFilter;
import com.prinodex.share.i18n.LanguageList;
import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.share.symbol.SymbolSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/*
 * Provide some common standard functions.
 */
public final class S {
	private S() {}

	static ErrorMessageHandler messageHandler = new ErrorMessageHandler() {

		@Override
		public void fatal(IOException e, String message) {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("ENTERING 'fatal'");
			
			logger.severe(message, e);

			ErrorDialog.fatalDialog(getTopFrame(), message, e);
		}

		@Override
		public void warning(String message, Throwable stack) {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("ENTERING 'warning'");
			
			logger.warning(message);
			ErrorDialog.showDialog(getTopFrame(), message, stack);
		}

		@Override
		public void fatal(String msg, String origMsg, Throwable stack) {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("ENTERING 'fatal'");
			
			logger.severe(msg, stack);
			ErrorDialog.fatalDialog(getTopFrame(), msg, stack);
		}
	};
	/**
	 * Adjust the way errors are handled. In a Swing app, errors will be shown on a dialog.
	 * @param handler new handler
	 */
	public static void setMessageHandler(ErrorMessageHandler handler){
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'setMessageHandler'");
		
		messageHandler = handler;		
	}
	
	public final static NMLogger logger = new NMLogger(S.class);

	private static String _app = ""; // application posfix
	private static boolean _local = true; // flag is we're local or on the internet (ignore error.txt)

	private static String _argv;
	private static boolean _atoErr = false;
	private static File _lastIsFile; // info from S.fileExists()
	private static String _lastIsFname; //

	private static String _lang = null;         // two letter language code
	private static String _dirWork = ".";       // working directory
	private static String _dirRes = "res";      // resource directory
	private static String _dirShare = null;     // share resource directory
	private static String _dirShareAll = null;  // all-language share resource directory
	private static String _dirApp = null;       // dirRes/_img for example
	private static String _dirAppLang = null;   // language resource directory
	private static String _iniFname = "h4w.ini";// initialization file
	private static String _errLast = null;      // last non-fatal error
	private static int _debug = 0;              // debug level
	private static int _warnCnt = 0;            // warnings written this session
	
	private static int _buttonLineHeight, _labelLineHeight, _labelWidthEM;

	private static JFrame _top = null;
	private static Toolkit _tk;
	private static JDialog _working = null, _saved = null; // working/saved dialogs

	private static boolean _useJar = true; // use jar or local resource
	private static boolean _fatalRecurse = false;
	private static boolean _isResOpt = false; // forced a -res option (no local resources used)

	public static final char DecimalPt;
	public static final String DecimalPtStr;

	static {
		Dimension dL = new JLabel("M").getPreferredSize();
		_labelWidthEM = dL.width;
		_labelLineHeight = dL.height;
		_buttonLineHeight = new JButton("M").getPreferredSize().height;
		_tk = Toolkit.getDefaultToolkit();
		DecimalPt = new DecimalFormatSymbols().getDecimalSeparator();
		DecimalPtStr = String.valueOf(DecimalPt);
	}

	private static String _workingStr = null;
	private static Component _workingParent = null;

	private static long _timer0 = 0;

	private static String _langRead = null;

	private static String _workingStrOverride = null;
	/*
	 * Return application posfix. 
	 */
	public static String getApplicationKey() {
		return _app;
	}

	public static String argv() {
		return _argv;
	}

	private static CommandLineProcessor _argv0;
	/*
	 * Return the original program command line. 
	 */
	public static CommandLineProcessor argv0() {
		return _argv0;
	}

	/*
	 * Convert a numeric character array to integer.
	 * @param buf ASCII digits.
	 */
	public static int atoi(char buf[]) {
		return S.atoi(String.valueOf(buf));
	}

	/*
	 * Did the last call to atoi(), atol(), or atod() fail?
	 */
	public static boolean atoErr() {
		return _atoErr;
	}

	/*
	 * Sound the standard PC beep.
	 */
	public static void beep() {
		java.awt.Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Return the locale's decimal separator character.
	 */
	public static char decimalPt() {
		return DecimalPt;
	}

	/**
	 * Return the locale's decimal separator as a string.
	 */
	public static String decimalPtStr() {
		return DecimalPtStr;
	}

	/*
	 * Convert the long to a decimal string.
	 * @param val long value
	 */
	public static String dectoa(long val) {
		return dectoa(val, 2, false);
	}

	// application resource specific directory, i.e. res/h4e
	public static String dirApp() {
		return _dirApp;
	}

	public static String dirAppLang() {
		return _dirAppLang;
	}
	
	private static String _resourceLocator;
	
	public static String getResourceLocator() {
		return _resourceLocator;
	}	

	public static String getResourceLocator(String resource) {
		return _resourceLocator+"/"+resource;
	}
	
	// resources directory
	public static String dirRes() {
		return _dirRes;
	}

	// share resources directory
	public static String dirShare() {
		return _dirShare;
	}

	// all lanaguage share resources directory
	public static String dirShareAll() {
		return _dirShareAll;
	}
	
	// jars directory
	public static String dirJars() {
		return S.getInWorkDir("jars");
	}

	// working directory
	public static String dirWork() {
		return _dirWork;
	}

	public static File getSettingsDir() {
		return new File(getWorkingDir(), "set");
	}

	public static File getWorkingDir() {
		return new File(_dirWork);
	}
	
	public static File getWorkingFile(String s) {
		return new File(_dirWork, s);
	}

	public static File getLanguageDir() {
		return new File(getWorkingDir(), "lang");
	}

	public static String getInWorkDir(String fname) {
		return buildFileName(_dirWork, fname);
	}

	public static void setWorkdir(String dir) {
		_dirWork = dir;
	}

	/*
	 * Return screen dpi. 
	 */
	public static int dpi() {
		return _tk.getScreenResolution();
	}

	/*
	 * Convert double value to string (2 decimal places).
	 * @param val double value
	 */
	public static String dtoa(double val) {
		return S.dtoa(val, 2, 0);
	}

	/*
	 * Convert double value to string.
	 * @param val double value
	 */
	public static String dtoa(double val, int dec) {
		return S.dtoa(val, dec, 0);
	}

	/*
	 * Dump at byte array as hex.
	 * @param p PrintStream (null mean ignore)
	 * @param r byte[] entire array
	 */
	public static String dump(PrintStream p, byte[] r) {
		return dump(p, r, 0, r.length);
	}

	/*
	 * Dump at byte array as hex.
	 * @param r byte[] entire array
	 */
	public static String dump(byte[] r) {
		return dump(r, 0, r.length);
	}

	/*
	 * Dump at byte array as hex.
	 * @param r byte[] entire array
	 * @param beg int start location
	 * @param len int length to dump
	 */
	public static String dump(byte[] r, int beg, int len) {
		return dump(System.out, r, beg, len);
	}

	/*
	 * Generic error message when opening a file name.
	 * @param fname file name
	 * @param e exception message (null is ignored)
	 */
	public static void errFileOpen(String fname, String e) {
		S.err(Symbol.Err_FileCantOpen.getText() + fname + (e == null ? "" : e));
	}

	/*
	 * Get the last non-fatal error.
	 */
	public static String errLast() {
		return _errLast;
	}

	/*
	 * Launch a process.
	 * @param exe path name of exe
	 * @param wait wait for exit?
	 */
	public static int exec(String exe, boolean wait) {
		return exec(exe, wait, null);
	}

	// screen height
	public static int h() {
		return _tk.getScreenSize().height;
	}

	// button height, in pixels
	public static int hb() {
		return _buttonLineHeight;
	}

	// button height, in pixels
	public static int hb(int rows) {
		return _buttonLineHeight * rows;
	}

	// label height, in pixels
	public static int hl() {
		return _labelLineHeight;
	}

	// label height, in pixels
	public static int hl(double rows) {
		return (int)(rows * _labelLineHeight);
	}

	// label height, in pixels
	public static int hl(int rows) {
		return _labelLineHeight * rows;
	}

	/*
	 * Convert the long to a hex string.
	 * @param val long value
	 */
	public static String htoa(long val) {
		return htoa(val, 0, false);
	}

	/*
	 * Convert the long to a hex string.
	 * @param val long value
	 */
	public static String htoa(long val, int width) {
		return htoa(val, width, false);
	}

	/*
	 * Return ini file name (<*.ini> by default).
	 * Note: A relative name will be properly resolved.
	 */
	public static String iniFname() {
		return _iniFname;
	}

	public static File iniFile() {
		return new File(iniFname());
	}

	/*
	 * Case insensitive search for string in a string array.
	 * @param val string to find
	 * @param array are to search
	 */
	public static int inStr(String val, String[] array) {
		return inStr(val, array, true);
	}

	/**
	 * Is a string null or only whitespace?
	 */
	public static boolean isBlank(String src) {
		return src == null || src.trim().length() == 0;
	}
	
	public static boolean isEnglish() {
		return _lang == null || _lang.equalsIgnoreCase(English);
	}

	public static boolean isDir(String dname) {
		return isDir(dname, 0);
	}

	/*
	 * Is file path valid and refers to an actual file?
	 * @param fname relative or absolute file name
	 */
	public static boolean fileExists(String fname) {
		return fileExists(fname, 0);
	}

	/*
	 * Is file path valid and refers to an actual file?
	 * @param p output path
	 * @param f output file
	 */
	public static boolean fileExists(String p, String f) {
		return fileExists(p + "/" + f, 0);
	}

	/*
	 * Is file path valid and refers to an actual file?
	 * @param p output path
	 * @param f output file
	 * @param isF behavior if missing (currently ignored)
	 */
	public static boolean fileExists(String p, String f, int isF) {
		return fileExists(p + "/" + f, 0);
	}

	/*
	 * Is file missing or empty?
	 * @param f relative or absolute file name
	 * @return true if file is missing or length() < 1
	 */
	public static boolean isFileMissingOrEmpty(String f) {
		return isFileMissingOrEmpty(f, 0);
	}

	/*
	 * Is file missing or empty?
	 * @param p output path
	 * @param f output file
	 * @return true if file is missing or length() < 1
	 */
	public static boolean isFileMissingOrEmpty(String p, String f) {
		return isFileMissingOrEmpty(p + "/" + f, 0);
	}

	/*
	 * Is file missing or empty?
	 * @param p output path
	 * @param f output file
	 * @param isF behavior if missing (0 = ignore, 1 = fatal, 2 = err)
	 * @return true if file is missing or length() < 1
	 */
	public static boolean isFileMissingOrEpty(String p, String f, int isF) {
		return isFileMissingOrEmpty(p + "/" + f, isF);
	}

	/*
	 * Is screen width at least 1024.
	 */
	public static boolean isHiW() {
		return w() >= HiW;
	}

	/*
	 * Is screen dpi at least 120.
	 */
	public static boolean isHidpi() {
		return dpi() >= HiDPI;
	}

	/**
	 * Does this string represent an integer?
	 * @param buf numeric string
	 */
	public static boolean isNumber(char buf[]) {
		return isNumber(String.valueOf(buf));
	}

	/*
	 * Were resources forced to this directory by the user?
	 */
	public static boolean isResOpt() {
		return _isResOpt;
	}

	/**
	 * Return true 5.x app, false is 4.x app.
	 */
	public static boolean is5x() {
		return S.fileExists(dirWork(), "h4j.jar");
	}

	/*
	 * Return JVM extension directory in use.
	 */
	public static String javaExtDir() {
		return System.getProperty("java.ext.dirs");
	}

	/*
	 * Return JVM version in use.
	 */
	public static String javaVersion() {
		return System.getProperty("java.version");
	}

	/**
	 * Language to read.
	 */
	public static String langRead() {
		return _langRead;
	}

	/**
	 * Record langRead string.
	 * @param v flag that this is a language read
	 */
	public static void langReadSet(String v) {
		_langRead = v;
	}

	/*
	 * Return file object from last call fileExists().
	 */
	public static File lastIsFile() {
		return _lastIsFile;
	}

	/*
	 * Return full path file name from last call fileExists().
	 */
	public static String lastIsFname() {
		return _lastIsFname;
	}

	/*
	 * Are we running locally? If so, errors logged to text files.
	 */
	public static boolean local() {
		return _local;
	}

	/*
	 * Set whether we're local or not.
	 * @param val new value
	 * @return _local param
	 */
	public static boolean local(boolean val) {
		_local = val;
		return _local;
	}

	/*
	 * Convert the long to a decimal string (no padding by default).
	 * @param val long value
	 */
	public static String ltoa(long val) {
		return ltoa(val, 0, false);
	}

	/*
	 * Convert the long to a decimal string.
	 * @param val long value
	 * @param width minimum string length
	 */
	public static String ltoa(long val, int width) {
		return ltoa(val, width, false);
	}

	/**
	 * Free memory available in JVM (like DOS <free>).
	 * @return long  bytes
	 */
	public static long memFree() {
		return java.lang.Runtime.getRuntime().freeMemory();
	}

	/**
	 * Current total memory available to JVM (like DOS <free>).
	 * @return long  bytes
	 */
	public static long memTotal() {
		return java.lang.Runtime.getRuntime().totalMemory();
	}

	/*
	 * Make a directory if it doesn't exist
	 * @param dname directory name
	 */
	public static boolean mkdir(String dname) {
		return mkdir(dname, false);
	}

	/*
	 * Ensure a number is in a range.
	 * @param min minimum value
	 * @param max maximum value
	 * @param v value to clamp
	 */
	public static int range(int min, int max, int v) {
		return Math.max(min, Math.min(max, v));
	}

	/*
	 * Ensure a number is in a range.
	 * @param min minimum value
	 * @param max maximum value
	 * @param v value to clamp
	 */
	public static long range(long min, long max, long v) {
		return Math.max(min, Math.min(max, v));
	}

	/*
	 * Ensure a number is in a range.
	 * @param min minimum value
	 * @param max maximum value
	 * @param v value to clamp
	 */
	public static double range(double min, double max, double v) {
		return Math.max(min, Math.min(max, v));
	}

	/*
	 * Ensure a number is in a range.
	 * @param min minimum value
	 * @param max maximum value
	 * @param v value to clamp
	 */
	public static float range(float min, float max, float v) {
		return Math.max(min, Math.min(max, v));
	}

	/*
	 * Remove (delete) a file.
	 * @param dir working directory
	 * @param fname file name
	 */
	public static boolean rm(String dir, String fname) {
		return rm(S.buildFileName(dir, fname));
	}

	/*
	 * Remove (delete) a file.
	 * @param fname
	 */
	public static boolean rm(String fname) {
		return rm(fname, 1, 0);
	}

	/*
	 * Set resource directory.
	 * @param dir new directory
	 */
	public static void setDirRes(String dir) {
		_dirRes = dir;
	}

	/*
	 * Set last error message.
	 * @param err new error message
	 */
	public static String setErrLast(String err) {
		_errLast = err;
		return _errLast;
	}

	/*
	 * Set initialization file.
	 * @param fname initialization filename
	 */
	public static void setIniFname(String fname) {
		_iniFname = fname;
	}

	/*
	 * Join directory and file name using the platform separator.
	 * @param dir input path name
	 * @param fname input file name
	 */
	public static String buildFileName(String dir, String fname) {
		String Result = S.normalizePathSeparators(dir + '/' + fname);
		return Result;
	}

	/*
	 * Show stack trace of current thread.
	 */
	public static void stackTrace() {
		stackTrace(null, 0);
	}

	/*
	 * System time in seconds.
	 */
	public static long time() {
		return S.timeMs()/1000;
	}

	/*
	 * System time in ms.
	 */
	public static long timeMs() {
		return System.currentTimeMillis();
	}

	/*
	 * Return AWT Toolkit.
	 */
	public static Toolkit tk() {
		return _tk;
	}

	/*
	 * Return top-most JFrame.
	 */
	public static JFrame getTopFrame() {
		return _top;
	}

	/*
	 * Set top-most JFrame.
	 * @param p top-most JFrame
	 */
	public static JFrame setTopFrame(JFrame p) {
		_top = p;
		return p;
	}

	/*
	 * Will resources be loaded from jar files? If false, resources are accessed locally.
	 */
	public static boolean useJar() {
		return _useJar;
	}

	// screen width
	public static int w() {
		return _tk.getScreenSize().width;
	}

	/*
	 * Get width of a label in EMs.
	 */
	public static int labelWidthEM() {
		return _labelWidthEM;
	}

	/*
	 * Get width of a label in EMs.
	 */
	public static int labelWidth(double cols) {
		return (int)(_labelWidthEM * cols);
	}

	/*
	 * Get width of a label in EMs.
	 */
	public static int labelWidth(int cols) {
		return _labelWidthEM * cols;
	}

	/*
	 * Show or hide the working dialog over the top frame.
	 * @param set true to show, false to hide
	 */
	public static void working(boolean set) {
		working(set, getTopFrame());
	}
	
	public static String workingStr() {
		return _workingStr;
	}
	
	/**
	 * Allow override of the working string. This is set to null once used.
	 * @param v Override string (null to clear).
	 */
	public static void workingStrOverride(String v) {
		_workingStrOverride = v;
	}

	public static JDialog workingDlg() {
		return _working;
	}

	/**
	 * Convert an Object (usually a String from a table model) to int.
	 * @param o input
	 */
	public static int otoi(Object o) {
		return S.atoi((String)o);
	}

	/**
	 * Return the temporary directory in working directory, creating it if it doesn't already exist.
	 * @return String  full dir name of tmp dir
	 */
	public static String tmpDir() {
		String tmp = S.getInWorkDir("tmp");
		File f = new File(tmp);
		f.mkdirs();
		return tmp;
	}

	/**
	 * Return the full name for the temp file.
	 * @param fname argument file name
	 * @return String  full file name of temp file
	 */
	public static String tmpFname(String fname) {
		return S.buildFileName(S.tmpDir(), fname);
	}

	/*
	 * Show a non-fatal error and echo it to stdout.
	 */
	public static void nonfatalError(String msg) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'nonfatalError'");
		
		S.err(msg);
		System.out.println(msg);
	}

	/*
	 * Handle a fatal error by printing a message and exiting.
	 * @param sym symbol containing fatal error text
	 */
	public static void fatal(ISymbol sym) {
		fatal(sym.getText(), true);
	}

	/*
	 * Handle a fatal error by printing a message and exiting.
	 * @param msg error message
	 */
	public static void fatal(String msg) {
		fatal(msg, true);
	}

	public static final String ErrTitle = "Title.Err";
	public static final String TextWorking = "Text.Working";
	public static final String ErrFileNotFound = "Err.FileNotFound";
	public static final String ErrDirNotFound = "Err.DirNotFound";

	public static final String SP = " \t\n\r\f";

	public static final int HiDPI = 120;
	public static final int HiW = 1024;

	public static final boolean Is1P4;

	public static final String English;
	static {
		English = Locale.ENGLISH.getLanguage(); // make sure everything is lowercase

		Is1P4 = javaVersion().compareTo("1.4") >= 0;
	}

	public static final String LangFname = ".language";

	/*
	 * Return two character language.
	 */
	public static String lang() {
		return _lang;
	}

	/*
	 * Set two character language.
	 */
	public static String lang(String lang) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'lang'");
		
		_lang = lang;
		if(!loadSymbols(lang))
			ErrorDialog.showDialog(null, "Cannot find symbols to load");
		
		return _lang;
	}
	
	private static boolean loadSymbols(String lang){
		
		SymbolSet.loadEnglishSymbols(getLanguageDir());
		boolean result = Symbol.loadDefaultSymbols(S.getLanguageDir(), new Locale(lang),SymbolSet.getEnglishSymbols());
	
		return result;
	}

	/*
	 * First initialization routine, determine working directory. Call before init() if iniFname is
	 * not <*.ini>.
	 * @param argv program command line (-work overides local)
	 * @param jarFname unused
	 * @param iniFname initFname (see iniFname())
	 */
	public static void init0(CommandLineProcessor argv, String jarFname, String iniFname) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'init0'");
		
		if (iniFname != null)
			S.setIniFname(iniFname);
		init0(argv);

	}

	/*
	 * initialize ini file, determine working directory.
	 * @param cmdLine program command line (-work overides local)
	 */
	public static void init0(CommandLineProcessor cmdLine) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'init0'");

		testJavaVersion("1.6", true);
		_argv0 = cmdLine;
		initDir(_argv0);

		S.initLoggingSystem(getWorkingDir());
		// after the logging configuration, which would drop the handler; log/ exists now
		if (cmdLine.getBooleanOption("log").isSet())
			handleLoggingArgument(new File(getWorkingDir(), "log/debug.log").getPath());

		if (isBlank(_lang)) {
			if (S.fileExists(_dirWork, LangFname) && _lastIsFile.length() >= 2) {
				String l = S.file2str(S.buildFileName(_dirWork, LangFname), true, true);
				if (l.length() >= 2) {
					_langRead = l.toLowerCase();
					S.lang(l);
				}
			}

			if (isBlank(_lang))
				S.lang(Locale.getDefault().getLanguage());

		}
		
		if (Symbol.getUnknownSymbolLogFile() == null) {
			
			Symbol.setUnknownSymbolLogFile(new File(S.getWorkingDir(), "UnknownSymbols.txt"));
		}

		_argv = "-work " + _dirWork + " " + "-res " + _dirRes + " " + "-ini " + _iniFname + " "
				+ "-lang " + _lang + " ";
		_dirShareAll = S.normalizePathSeparators(_dirShare + "all/");
		Unzip.close(null);
	}

	private static void initLoggingSystem(File workingDir) {
		File logDir = new File(workingDir, "log");
		if (!logDir.isDirectory())
			logDir.mkdir();
		
		File loggingProperties = new File(workingDir, "logging.properties");
		if(loggingProperties.exists()) {
			FileInputStream streamLogProps;
			try {
				
				streamLogProps = logger.getLoggedInputStream(loggingProperties);
				LogManager.getLogManager().readConfiguration(streamLogProps);
				streamLogProps.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

	private static void initDir(CommandLineProcessor cmdLine) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'initDir'");

		if (_local)
			_dirWork = System.getProperty("user.dir");

		CommandLineOption<String> oWork = (CommandLineOption<String>) cmdLine.getOption("work");
		if (oWork.isSet()) {
			_dirWork = oWork.getValue();
		}

		CommandLineOption<String> oLang = (CommandLineOption<String>) cmdLine.getOption("lang");
		if (oLang.isSet()) {
			lang(oLang.getValue());
		}
		
		CommandLineOption<Boolean> oUnknown = (CommandLineOption<Boolean>) cmdLine.getOption("log-unknown");
		if (oUnknown.isSet()) {
			Symbol.setUnknownSymbolLogFile(new File(getWorkingDir(), "UnknownSymbols.txt"));
		}

		CommandLineOption<Boolean> oUseSymbolNames = (CommandLineOption<Boolean>) cmdLine.getOption("use-symbol-names");
		if (oUseSymbolNames.isSet()) {
			Symbol.setUseSymbolName(oUseSymbolNames.getValue());
		}

		CommandLineOption<String> oDebug = (CommandLineOption<String>) cmdLine.getOption("debug");
		if (oDebug.isSet()) {
			_debug = 1;
		}
		_dirWork = S.normalizePathSeparators(_dirWork + "/");
		if (!S.isDirAbs(_dirRes))
			_dirRes = _dirWork + _dirRes;
		_dirRes = S.normalizePathSeparators(_dirRes + "/");
		_dirShare = S.normalizePathSeparators(_dirRes + "share/");
		_useJar = !isDir(_dirRes) || !isDir(_dirShare);

		if (!isDir(_dirWork))
			fatal("Work dir not found: " + _dirWork);

		if (!S.isDirAbs(_iniFname))
			_iniFname = S.buildFileName(_dirWork, _iniFname);
	}

	private static void handleLoggingArgument(final String string) {
		String file=string;
		try {
			String parts[]=string.split(":(?=[^:/\\\\]+$)"); // not at a drive letter's colon
			Level lLevel=Level.FINE;
			if (parts.length>1) {
				lLevel=Level.parse(parts[1]);
			}
			file=parts[0];
			Logger prinodexLogger = Logger.getLogger("com.prinodex");
			prinodexLogger.setLevel(lLevel);
			
			Formatter fmt=new SimpleFormatter();
			FileHandler fh = new FileHandler(file);
			fh.setFormatter(fmt);
			fh.setLevel(lLevel);
			prinodexLogger.addHandler(fh);
			StreamHandler sh = new StreamHandler (System.err, fmt);
			sh.setLevel(lLevel);
			prinodexLogger.addHandler(sh);
			prinodexLogger.info("Configured logging to "+string);
			logger.info("Lower level logging also configured");

		} catch (Exception e) {
			System.out.println("Error configuring logging");
			e.printStackTrace();
		}
	}
	/*
	 * Exit the application.
	 * @param code exit code
	 */
	public static void saveAndExit(int code) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'saveAndExit'");
		
		logger.fine("Exiting with code "+code);
	
		System.exit(code);
	}

	/*
	 * Exit the application with code 0.
	 */
	public static void saveAndExit() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'saveAndExit'");
		System.out.println("saveAndExit() called");
		saveAndExit(0);
	}

	/*
	 * Now that directories are set, do basic initialization for symbols, ini filenames, etc.
	 * @return String resource directory for app-specific resources
	 */
	public static String initializeSymbols(String app, DirLanguageFilter languageFilter) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'init1'");

		BuildInfo bi=BuildInfo.getInstance(getWorkingFile("release.properties"));
		
		Symbol.setSubstitutionMap(bi.getSubstitutionMap());
		
		
		_app = app;
		
		_dirApp = S.normalizePathSeparators(dirRes() + app);
		_dirAppLang = S.normalizePathSeparators(_dirApp + "/en/");

		_resourceLocator="/"+app+"/en";
		System.out.println("resource locator is "+_resourceLocator);
		_workingStr = Symbol.ensureSymbol(TextWorking).getText();

		File languageDir = getLanguageDir();
		if (languageDir != null) {
			LanguageList langs = LanguageList.load(languageDir, languageFilter);
			Symbol.getDefaultSymbols().initializeAvailableLanguages(langs);

		}

		return _dirAppLang;
	}

	/*
	 * Is a directory name fully qualified?
	 * @param dir directory name
	 */
	public static boolean isDirAbs(String dir) {
		// NOTE: subtle task, if dir is S.dirWork(), we must guarantee return to avoid recursion (we 
		// use in S.isDir())

		if (isBlank(dir))
			return false;

		char ch = dir.charAt(0);
		return ((ch == '/') || (ch == '\\') || (ch == '.') || (dir.length() >= 2 && dir.charAt(1) == ':'));
	}

	/*
	 * Internal install frame only.
	 * Return symbol text in Sect format.
	 * @param fld symbol name
	 */
	public static String ifAnd(String fld) {
		return ifAnd(Symbol.ensureSymbol(fld));
	}

	/*
	 * Internal install frame only.
	 * Return symbol text in Sect format.
	 * @param fld symbol
	 */
	public static String ifAnd(ISymbol fld) {
		String Result = fld.getText();
		return (Sect.f2And(Result));
	}

	/*
	 * Return symbol text in Sect format or "".
	 * @param fld symbol name (undefined symbol ignored)
	 */
	public static String iAnd(String fld) {
		String Result = Symbol.ensureSymbol(fld).getText();
		return (Result == null ? "" : Sect.f2And(Result));
	}

	/*
	 * Return symbol text in Sect format or "".
	 * @param fld symbol (undefined symbol ignored)
	 */
	public static String iAnd(ISymbol fld) {
		String Result = fld.getText();
		return (Result == null ? "" : Sect.f2And(Result));
	}

	/*
	 * Return help text for a field.
	 * @param fld Symbol name
	 */
	public static String help(String fld) {
		return Symbol.ensureSymbol(fld).getHelpText();
	}

	/*
	 * Convert all slashes to the platform separator and collapse duplicate separators.
	 * @param src input path name
	 */
	public static String normalizePathSeparators(String src) {
		if (src == null || src.length() == 0)
			return src;

		StringBuffer buf = new StringBuffer(src);
		StringBuffer Result = new StringBuffer();

		char goodB, badB; 
		goodB = File.separatorChar;
		badB = (goodB == '/' ? '\\' : '/');

		// Replace bad slashes with good.
		for (int ia = 0; ia < buf.length(); ia++) 
			if (buf.charAt(ia) == badB)
				buf.setCharAt(ia, goodB);

		// Keep the first two characters as they are (preserves \\unc prefixes).
		Result.append(buf.charAt(0));        
		if (src.length() >= 2) {
			Result.append(buf.charAt(1));

			// Skip duplicate slashes.
			for (int ia = 2; ia < buf.length(); ia++)
				if (!(buf.charAt(ia) == goodB && buf.charAt(ia - 1) == goodB))
					Result.append(buf.charAt(ia));
		}
		return Result.toString();
	}

	/*
	 * Backslash to forward slash with file path.
	 * @param src input path name
	 */
	public static String slashFwd(String src) {
		if (src == null || src.length() == 0)
			return src;

		StringBuffer Result = new StringBuffer(S.normalizePathSeparators(src));

		// Replace bad slashes with good.
		char goodB, badB;
		goodB = '/';
		badB = '\\';
		for (int ia = 0; ia < Result.length(); ia++)
			if (Result.charAt(ia) == badB)
				Result.setCharAt(ia, goodB);

		return Result.toString();
	}

	/*
	 * Is file path valid and refers to an actual file?
	 * @param fname relative or absolute file name
	 * @param errorIfMissing 0=do nothing; 1=fatal error; 2=non-fatal error
	 * @side-effect _lastIsFile to file object, full path to _lastIsFname
	 */
	public static boolean fileExists(String fname, int errorIfMissing) {
		boolean Result;

		File f = S.isBlank(fname) ? null : new File(S.normalizePathSeparators(fname));

		Result = (f == null ? false : f.isFile());

		if (Result == false && errorIfMissing > 0) {
			fileNotFound(f == null ? fname : f.toString(), errorIfMissing);
			return false;
		}

		_lastIsFile = f;
		_lastIsFname = Result ? f.getAbsolutePath() : null;

		return Result;
	}

	/*
	 * Is file missing or is it empty?
	 * @param fname relative or absolute file name
	 * @param status 0=do nothing; 1=fatal error; 2=non-fatal error
	 * @side-effect _lastIsFile to file object, full path to _lastIsFname
	 * @return true if file is missing, file length < 1
	 */
	public static boolean isFileMissingOrEmpty(String fname, int status) {
		return !(fileExists(fname, status) && _lastIsFile.length() >= 1);
	}

	/**
	* Return length of file, -1 if doesn't exist.
	* @param fname full path name of file
	*/
	public static long fileLength(String fname) {
		long Result = (S.fileExists(fname, 0) ? _lastIsFile.length() : -1);
		return Result;
	}

	/*
	 * Report file not found (fatal or non-fatal).
	 * @param fname missing file
	 * @param status 0=do nothing; 1=fatal error; 2=non-fatal error
	 */
	public static void fileNotFound(String fname, int status) {
		String msg = Symbol.Err_FileNotFound.getText();
		fErr(status, msg + fname);
	}

	/*
	* Return file not found string.
	* @param fname missing file
	*/
	public static String fileNotFoundStr(String fname) {
		return Symbol.Err_FileNotFound.getText() + fname;
	}

	/*
	 * Determine if a file is really a directory.
	 * @param dname Directory name.
	 * @param status 0=no error, 1=fatal error, 2=non-fatal error
	 */
	public static boolean isDir(String dname, int status) {
		String Result = "";
		String name = S.normalizePathSeparators(dname == null ? "_null_file" : dname);

		if (name.equals(".") || name.equals(S.normalizePathSeparators("./"))) {
			return true; // assume present for speed, obvious
		}

		File f = new File(name);
		boolean Result2 = f.isDirectory();

		if ((Result2 == false && status > 0)) {
			Result = Symbol.ensureSymbol(ErrDirNotFound).getText();
			fErr(status, Result + name);
			return false;
		}

		return Result2;
	}

	/*
	 * Report fatal/non-fatal error.
	 * @param status 0=do nothing; 1=fatal error; 2=non-fatal error
	 * @param msg error message
	 */
	public static void fErr(int status, String msg) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'fErr'");
		
		if (status == 1)
			fatal(msg);
		else if (status == 2)
			err(msg);
	}

	/*
	 * Handle a fatal error by printing a message and exiting.
	 * @param msg error message
	 * @param showStack show stack trace
	 */
	public static void fatal(String msg, boolean showStack) {
		if (showStack)
			S.fatal(msg, new Exception(msg));
		else
			S.fatal(msg, (Throwable)null);
	}

	/*
	 * Handle a fatal error by printing a message and exiting.
	 * @param msg error message (Use $Err.xxx meta-symbol names).
	 * @param exception Throwable to log if not null.
	 */
	public static void fatal(String msg, Throwable exception) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'fatal'");
		
		logger.error(msg, exception);
		
		System.out.println("Fatal exit:  " + msg);
		String origMsg = msg;

		// make sure only called once
		if (_fatalRecurse)
			return;
		_fatalRecurse = true;

		// write to error.txt
		if (S.local()) {
			try {
				FileOutputStream out = new FileOutputStream(S.dirWork() + "error.txt", true);
				PrintStream pw = new PrintStream(out);
				String[] dt = DT.dt();
				pw.println(dt[0] + " " + dt[1] + " ");
				pw.println(msg);
                if (exception != null)
                	exception.printStackTrace(pw);
				pw.close();
			} catch(IOException e) {
				String message = "Internal Error";
				messageHandler.fatal(e, message);
			}
		}

		// Convert msg symbol to text.
		if (msg == null)
			msg = "No Msg";
		if (msg.startsWith("$"))
			msg = Symbol.ensureSymbol(msg.substring(1)).getText();
		messageHandler.fatal(msg, origMsg, exception);
	}

	/**
	 * Show a non-fatal error on screen.
	 * @param msg error message
	 */
	public static void warn(String msg) {
		warn(msg, null);
	}

	/**
	 * Show a non-fatal error on screen.
	 * @param msg error message
	 * @param stack thread with stackTrace, null for automatic
	 */
	public static void warn(String msg, Throwable stack) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'warn'");
		
		logger.warning("Error:  "+msg, stack == null ? new Throwable() : stack);
		if (S.local()) {
			if (msg == null)
				msg = "";
			else
				System.out.println(msg);

			try {
				FileOutputStream out = new FileOutputStream(S.dirWork() + "warning.txt", true);
				PrintStream pw = new PrintStream(out);

				// Show seconds/milliseconds in warning file.
				Calendar now = Calendar.getInstance();
				String ms =
				ltoa(now.get(Calendar.SECOND), 2, true) +
				"." + ltoa(now.get(Calendar.MILLISECOND), 3, true);

				// Show app and date.
				if (_warnCnt++ == 0) {
					String[] dt = DT.dt();
					pw.println(dt[0] + " " + dt[1] + " " + _app);
				}

				pw.println(ms + " " + _app + " " + msg);
				pw.close();
			} catch (IOException e) {
				e.toString();
				messageHandler.fatal(Symbol.Err_ErrorHandler_Fatal.getText(), msg, e);
			}
		}

		// Convert msg symbol to text.
		if (msg == null)
			msg = "No Msg";
		if (msg.startsWith("$"))
			msg = Symbol.ensureSymbol(msg.substring(1)).getText();
		messageHandler.warning(msg, stack);
	}

	/*
	 * Handle a debug message by printing to screen.
	 * @param msg debug message
	 */
	public static void debug(String msg) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'debug'");
		
		logger.fine(msg);
		
		if (!S.local() || msg == null)
			return;
		if (msg.endsWith("\r"))
			System.out.print(msg.substring(0, msg.length() - 1));
		else
			System.out.println(msg);
	}

	/*
	 * Remove leading and trailing space.
	 * @param src StringBuffer whose contents changed
	 */
	public static void trim(StringBuffer src) {
		String tmp = src.toString().trim();
		if (tmp.length() != src.length()) {
			src.setLength(0);
			src.append(tmp);
		}
	}

	/*
	 * Remove leading space.
	 * @param src StringBuffer whose contents changed
	 */
	public static void trimL(StringBuffer src) {
		int pos;
		for (pos = 0; pos < src.length(); pos++)
			if (!Character.isWhitespace(src.charAt(pos)))
				break;
		if (pos > 0) {
			String tmp = src.toString();
			src.setLength(0);
			src.append(tmp.substring(pos));
		}
	}

	/*
	 * Remove trailing space.
	 * @param src StringBuffer whose contents changed
	 */
	public static void trimR(StringBuffer src) {
		int len;
		for (len = src.length(); len > 0; len--)
			if (!Character.isWhitespace(src.charAt(len - 1)))
				break;
		src.setLength(len);
	}

	/**
	 * Remove trailing whitespace from a string. Note that this does not call trim,
	 * which would require an additional array scan.
	 * @param src String content to trim
	 * @return String trimmed String
	 */
	public static String trimR(String src) {
		return trimR(src, src.length());
	}

	/**
	 * Remove trailing whitespace from a string. Note that this does not 
	 * call trim, which would require an additional array scan.
	 * @param src String content to trim
	 * @param len int Length to scan through
	 * @return String trimmed String
	 */
	public static String trimR(String src, int len) {
		int len1 = len;
		int len0 = len1 = Math.min(len, src.length());

		while (len1 > 0) {
			if (!Character.isWhitespace(src.charAt(len1 - 1))) {
				break;
			}

			len1--;
		}

		if (len1 == len0 && len == src.length()) {
			return src;
		}

		return src.substring(0, len1);
	}

	/*
	 * Set Java look and feel for a component.
	 * @param c component that will be redrawn
	 */
	public static void lookJava(Component c) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'lookJava'");
		
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			SwingUtilities.updateComponentTreeUI(c);
		} catch (Exception e) {
			S.fatal("Could not load Java look and Feel.");
		}
	}

	/*
	 * Set native Java look and feel for a component.
	 * @param c component that will be redrawn
	 */
	public static void lookNative(Component c) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'lookNative'");
		
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.updateComponentTreeUI(c);
		} catch (Exception e) {
			S.fatal("Couldn't load local Look and Feel."+e);
		}
	}

	/*
	 * Return the parent directory of a file.
	 * @param fname full path file name
	 */
	public static String dir(String fname) {
		File file = new File( S.normalizePathSeparators(fname));
		return file.getParent();
	}

	/*
	 * Sleep for time in milliseconds.
	 * @param ms milliseconds to sleep
	 */
	public static void sleep(int ms) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'sleep'");
		
		try {
			if (ms <= 0)
				Thread.yield();
			else
				Thread.sleep(ms);

		}
		catch (Exception e) {
			S.debug(e.toString());
		}
	}

	/*
	 * Center a Window on the screen (JFrame, JDialog).
	 * @param win JFrame or JDialog
	 * @param w new width
	 * @param h new height
	 */
	public static void centerWin(Window win, int w, int h) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'centerWin'");
		
		int sw = S.w(), sh = S.h();
		w = Math.min(sw, Math.abs(w));
		h = Math.min(sh, Math.abs(h));
		sw = Math.max(0, (sw - w)/2);
		sh = Math.max(0, (sh - h)/2 - 20);

		win.setBounds(sw, sh, w, h);
	}

	/*
	 * Center a Frame on the top Frame if available, else center on screen.
	 * @param win JFrame or JDialog
	 */
	public static void centerWinFrame(Window win) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'centerWinFrame'");

		centerWinFrame(win, win.getWidth(), win.getHeight());

	}

	/*
	 * Center a Frame on the top Frame if available, else center on screen.
	 * @param win JFrame or JDialog
	 * @param w new width
	 * @param h new height
	 */
	public static void centerWinFrame(Window win, int w, int h) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'centerWinFrame'");

		if (_top == null) {
			centerWin(win, w, h);

		} else {
			Rectangle r = _top.getBounds();
			int sw = S.w(), sh = S.h();
			w = Math.min(sw, Math.abs(w));
			h = Math.min(sh, Math.abs(h));
			sw = S.range(0, sw - w, r.x + r.width/2 - w/2);
			sh = S.range(0, sh - h, r.y + r.height/2 - h/2 - 20);

			win.setBounds(sw, sh, w, h);
		}
	}

	/*
	 * Center a Window on the screen (JFrame, JDialog).
	 * @param win JFrame or JDialog
	 * @param rows desired # rows
	 * @param cols desired # letters
	 */
	public static void centerWinRowCol(Window win, int rows, int cols) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'centerWinRowCol'");
		
		int sw = S.w(), sh = S.h();
		int w = Math.min(sw, S.labelWidth(cols)), h = Math.min(sh, S.hl(rows));
		sw = Math.max(0, (sw - w)/2);
		sh = Math.max(0, (sh - h)/2 - 20);

		win.setBounds(sw, sh, w, h);
	}

	/*
	 * Force GUI changes.
	 * @deprecated sets the selected component's text and repaints it immediately.
	 *
	 * @param j JComponent to update
	 * @param msg null mean only force graphics update
	 */
	@Deprecated
	public static void paintNow(JComponent j, String msg) {
		Dimension d = j.getSize();

		// paint textline of label
		if (msg != null) {
			if (j instanceof JTextArea)
				((JTextArea)j).setText(msg);
			else if (j instanceof JLabel)
				((JLabel)j).setText(msg);
			else if (j instanceof JButton)
				((JButton)j).setText(msg);
			else if (j instanceof javax.swing.JTextField)
				((JTextField)j).setText(msg);
			else if (j instanceof javax.swing.JProgressBar)
				((JProgressBar)j).setString(msg);
			else
				S.fatal("paintNow: " + j.toString());
		}

		// force repaint
		j.paintImmediately(0, 0, d.width, d.height);
	}

	/**
	 * Show message in JOptionPane.
	 * @param id message
	 */
	public static void ok(String id) {
		ok(id, null);
	}

	/*
	 * Show error message in error dialog.
	 * @param id message
	 */
	public static void err(String id) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'err'");
		
		id = resolveErrorMessage(id);
		System.out.println(id);
		logger.error("Error:  "+id);
		ErrorDialog.showDialog(getTopFrame(), id);
	}

	/**
	 * Show error message and stack trace.
	 * @param id message
	 * @param e Exception to display in stack traces
	 */
	public static void err(String id, Exception e) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'err'");

		id = resolveErrorMessage(id);
		logger.error("Error:  "+id, e);
		ErrorDialog.showDialog(S.getTopFrame(), id, e);
	}

	private static String resolveErrorMessage(String id) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'resolveErrorMessage'");
		
		if (null == id) {
			return "";
		}
		// substitute Symbol name
		if (id.startsWith("$")) {
			id = Symbol.ensureSymbol(id.substring(1)).getText();
		} else if (id.startsWith("Err.")) {
			id = Symbol.ensureSymbol(id).getText();

		}

		if (id.indexOf('\r') > -1)
			id = S.delSlashR(id);

		_errLast = id;
		return id;
	}

	/*
	 * Show message in JOptionPane.
	 * @param id message
	 * @param jc component to focus after displaying message
	 */
	public static void ok(String id, Object jc) {
		// substitute Symbol name
		if (id.startsWith("$"))
			id = Symbol.ensureSymbol(id.substring(1)).getText();

		if (id.indexOf('\r') > -1)
			id = S.delSlashR(id);
		
		JOptionPane.showMessageDialog(S.getTopFrame(), id);

		if (jc != null) {
			if (jc instanceof JComponent)
				((JComponent)jc).requestFocus();
			else if (jc instanceof Window)
				((Window)jc).requestFocus();								  
		}
	}

	/**
	 * Show error message on jcomponent.
	 * @param id message
	 * @param jc component to focus after displaying message
	 */
	public static void err(String id, Component jc) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'if'");
		
		err(id);
		jc.requestFocus();
	}

	/*
	 * Remove all \r characters in a string.
	 * @param msg message
	 */
	public static String delSlashR(String msg) {
		int ind = 0;
		while ((ind = msg.indexOf('\r')) > -1) {
			if (ind == 0)
				msg = msg.substring(1);
			else if (ind == msg.length() - 1)
				msg = msg.substring(0, ind);
			else
				msg = msg.substring(0, ind) + msg.substring(ind + 1);
		}
		return msg;
	}

	/*
	* Actual implementation of rm(), retries a number of times.
	* @param fname fully qualified file name
	* @param tries number of times to try removing file
	* @param interval time in ms between deletes (if > 1)
	*/
	public static boolean rm(String fname, int tries, int interval) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'rm'");
		
		logger.detail("Removing file "+fname);
		boolean Result = true; // allow first pass
		for(int ia = 0; ia < tries; ia++) {
			File f = new File(normalizePathSeparators(fname));
			if (f.isFile() || f.isDirectory()) {
				logger.debug("Deleting file "+f);
				Result = f.delete();
			}
			if(Result == true || tries <= 1)
				break;

			if (ia < tries - 1) {
				Result = true;
				S.sleep(interval);
			} else if(Result) {
				logger.detail("successfully removed file: "+fname);
			} else {
				logger.detail("did not remove file: "+fname);
			}
		}

		return Result;
	}

	/*
	 * Remove a directory.
	 * @param dirName directory name
	 * @param options 0=delete files; 1=delete files and directory; 2=delete recursively
	 */
	public static boolean rmdir(String dirName, int options) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'rmdir'");
		
		File f = new File(normalizePathSeparators(dirName));
		boolean Result = true;
		boolean removeDir = options == 1 || options == 2;
		boolean recurse = options == 2;

		if (!f.isDirectory()) {
			return false;
		}

		// get dir contents
		String list[] = f.list();

		// recurse if necessary
		if (recurse) {
			for (int ia = 0; ia < list.length; ia++) {
				File f1 = new File(buildFileName(dirName, list[ia]));
				String name = f1.getAbsolutePath();
				if (f1.isDirectory()) {
					rmdir(name, options);
				} else {
					rm(name);
				}
			}
			logger.debug("Deleting file "+f);
			Files.delete(f);
		}
		else {
			// remove files in directory
			for(int ia = 0; ia < list.length; ia++)
				if(!rm(buildFileName(dirName, list[ia])))
					Result = false;

			// remove directory
			if(removeDir && Result && !rm(dirName))
				Result = false;
		}

		return Result;
	}

	/*
	 * Set a character a length cnt.
	 * @param ch string is constructed of this character
	 * @param cnt number of characters in returned string
	 */
	public static String strSet(char ch, int cnt) {
		char[] buf = new char[cnt];
		Arrays.fill(buf, ch);
		return (String.valueOf(buf));
	}

	/*
	 * Pad a string with spaces to at least abs(width) characters.
	 * Longer strings are returned unchanged.
	 * @param buf original unpadded string
	 * @param width string return size (- = right-justify)
	 */
	public static String format(String buf, int width) {
		StringBuffer s = new StringBuffer(buf);
		int w = Math.abs(width);

		if(buf.length() < w) {
			if(width < 0)
				for(int ia = buf.length(); ia < w; ia++)
					s.insert(0, ' ');
			else {
				s.setLength(w);
				for(int ia = buf.length(); ia < w; ia++)
					s.setCharAt(ia, ' ');

			}
		}

		return s.toString();
	}

	/*
	 * Walk the parents of a container to find the enclosing frame.
	 * @param par component to start searching for parent frame
	 */
	public static JFrame getFrame(Container par) {
		if(logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'getFrame'");

		JFrame Result = null;

		if(par instanceof JApplet)
			Result = (JFrame)par;
		else {
			for(; par != null; par = par.getParent())
				if(par instanceof JFrame)
					break;
			Result = (par == null ? null : (JFrame)par);
		}

		return Result;
	}

	/*
	 * Make a directory if it doesn't exist.
	 * @param dname directory name
	 * @param isFatal true=fatal exit
	 */
	public static boolean mkdir(String dname, boolean isFatal) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'mkdir'");
		
		File f = new File(S.normalizePathSeparators(dname));
		boolean Result = f.isDirectory();
		if (!Result)
			Result = f.mkdirs();
		if (!Result && isFatal)
			S.fatal(Symbol.Err_Mkdir.getText() + dname);

		return Result;
	}

	/*
	 * Convert the long to a decimal string (with leading zeros or right justified).
	 * @param val value to convert.
	 * @param width minimum string length
	 * @param zeros zeros instead of spaces (i.e., 0042 vs.    42)
	 */
	public static String ltoa(long val, int width, boolean zeros) {
		String Result = Long.toString(val), tmp;
		if (width > Result.length()) {
			if (val < 0) {
				Result = Long.toString(Math.abs(val));
				width--;
			}

			// pad right justified, pad out, and truncate
			tmp = (zeros ? "0000" : "    ") + Result;
			while(tmp.length() < width)
				tmp = (zeros ? "0000" : "    ") + tmp;

			Result = tmp.substring(tmp.length() - width);
			if (val < 0)
				Result = "-" + Result;
		}
		return Result;
	}

	/*
	 * Convert the long to a hex string.
	 * @param val long value
	 * @param width minimum string length
	 * @param pad0 left-pad with zeros instead of spaces
	 * @return hex string representation 
	 */
	public static String htoa(long val, int width, boolean pad0) {
		String Result = Long.toHexString(val).toUpperCase(), tmp;

		if (width > Result.length()) {

			// pad right justified, pad out, and truncate
			tmp = (pad0 ? "0000" : "    ") + Result;
			while(tmp.length() < width)
				tmp = (pad0 ? "0000" : "    ") + tmp;

			Result = tmp.substring(tmp.length() - width);
		}
		return Result;
	}

	/*
	 * Byte to two-digit hex.
	 * @param val byte value
	 */
	public static String btoa(byte val) {
		String Result = Integer.toHexString(val & 0xff).toUpperCase();
		return (Result.length() == 1 ? "0" + Result : Result);
	}

	/**
	 * Convert double value to text.
	 * @param val double value to convert to string
	 * @param ndec decimal places
	 * @param width right justified string width
	 * @return formatted double value
	 */
	public static String dtoa(double val, int ndec, int width) {
		String Result = Format.sprintf("%" + width + "." + ndec + "f", new Parameters().add(val));
		return (Result);
	}

	/*
	 * Efficiently return a long raised to an integer.
	 * @param value long value
	 * @param expVal
	 */
	public static long lExp(long value, int expVal) {
		long Result = 1;
		while (expVal > 0) {
			Result *= value;
			expVal--;
		}
		return Result;
	}

	/*
	 * Convert the long to a decimal string, give leading zeros for less than 1.
	 * @param val long value
	 * @param decPlaces digits after decimal point
	 * @param overDec use '.' instead of the locale decimal pt
	 */
	public static String dectoa(long val, int decPlaces, boolean overDec) {
		if(decPlaces < 1)
			return (Long.toString(val));

		char chDec = overDec ? '.' : decimalPt();
		StringBuffer Result = new StringBuffer(Long.toString(Math.abs(val)));

		int len = Result.length();
		if(len > decPlaces)
			Result.insert(len - decPlaces, chDec);
		else {
			while(Result.length() < decPlaces)
				Result.insert(0, "0");

			Result.insert(0, "0" + chDec);
		}

		if (val < 0) {
			Result.insert(0, "-");
		}

		return (Result.toString());
	}

	/*
	 * Convert a numeric string to integer. Zero is returned on error;
	 * atoErr() can be checked after calling this function to see whether it failed.
	 * @param val decimal string, can start with 0x for hex.
	 */
	public static int atoi(String val) {
		int Result = 0;
		_atoErr = false;

		// empty string
		if (S.isBlank(val))
			return (Result);

		// convert number
		try {
			// hex?
			if (val.length() >= 2 && (val.charAt(1) == 'x' || val.charAt(1) == 'X'))
				Result = Integer.decode(val).intValue();
			else
				Result = Integer.parseInt(val, 10);
		} catch (NumberFormatException e) {
			_atoErr = true;
			return 0;
		}

		return (Result);
	}

	/*
	 * Convert a numeric string to long. Zero is returned on error;
	 * atoErr() can be checked after calling this function to see whether it failed.
	 * @param val decimal string, can start with 0x for hex, leading plus and minus allowed.
	 */
	public static long atol(String val) {
		long Result = 0;
		_atoErr = false;

		// empty string
		if (S.isBlank(val))
			return (Result);

		// convert number
		try {
			// hex?
			if (val.length() >= 2 && (val.charAt(1) == 'x' || val.charAt(1) == 'X'))
				Result = Long.decode(val).longValue();
			else
				Result = Long.parseLong(val, 10);
		} catch (NumberFormatException e) {
			_atoErr = true;
			return 0;
		}

		return (Result);
	}

	// Replace the first non-digit character with a decimal point
	public static final String Digits = "01234567890";
	public static String ad2d(String val) {
		for (int ind = 0; ind < val.length(); ind++) {
			if (Digits.indexOf(val.charAt(ind)) < 0) {
				if (val.charAt(ind) == '.')
					return val;
				return val.substring(0, ind) + "." + val.substring(ind + 1);
			}
		}
		return val;
	}

	/*
	 * Convert a numeric string to double.
	 * @param val ASCII string that starts with digits.
	 */
	public static double atod(String val) {
		double Result = 0;
		_atoErr = false;

		if (S.isBlank(val))
			return (Result);

		try {
			Result = Double.parseDouble(val);
		} catch(NumberFormatException e) {
			// retry with the separator replaced by '.'
			try {
				Result = Double.parseDouble(ad2d(val));
			} catch (NumberFormatException e2) {
				_atoErr = true;
				return 0;
			}
		}

		return (Result);
	}

	/*
	 * Convert boolean numbers 0 or blank to false.
	 * @param val
	 */
	public static boolean atob(String val) {
		return (!(S.isBlank(val) || val.equals("0")));
	}

	/*
	 * Does this string represent an integer (we go to the trouble to use Long, so that
	 * at least 32-bit unsigned data may be represented)?
	 * @param val ASCII string that starts with digits.
	 */
	// [-](0x<hex> | #<hex> | <decimal>)
	static Pattern numberRegexp = Pattern.compile("(?i)-?((0x|#)[0-9a-f]+|[0-9]+)");

	public static boolean isNumber(String val) {
		boolean Result = false;

		// quick rejection
		if (!numberRegexp.matcher(val).matches()) {
			return false;
		}

		// empty string
		if (S.isBlank(val))
			return (Result);

		// convert number
		// hex?
		try {
			Long.decode(val);
			Result = true;
		} catch(NumberFormatException e) {
			// not hex
			try {
				Long.parseLong(val, 10);
				Result = true;
			} catch(NumberFormatException e2) {
				return false;
			}
		}

		return (Result);
	}

	/*
	 * Contains only digit characters.
	 */
	public static boolean isDigits(String val) {
		if (S.isBlank(val))
			return false;
		for(int ia = 0; ia < val.length(); ia++)
			if(!Character.isDigit(val.charAt(ia))) return false;

		return true;
	}

	/*
	 * Does this string represent a base 10 integer (we go to the trouble to use Long, so that
	 * at least 32-bit unsigned data may be represented)?
	 * @param val ASCII string that starts with digits.
	 */
	public static boolean isNumber10(String val) {
		boolean Result = false;

		// empty string
		if (S.isBlank(val))
			return (Result);

		// convert number
		try {
			Long.parseLong(val, 10);
			Result = true;
		} catch (NumberFormatException e) {
			return false;
		}

		return (Result);
	}

	/*
	 * Does this string represent a double?
	 * @param val ASCII string that starts with digits.
	 */
	public static boolean isNumberD(String val) {
		boolean Result = false;

		// empty string
		if (S.isBlank(val))
			return (Result);

		// convert number
		try {
			Double.parseDouble(val);
			Result = true;
		} catch(NumberFormatException e) {
			// retry with the separator replaced by '.'
			try {
				Double.parseDouble(ad2d(val));
				Result = true;
			} catch (NumberFormatException e2) {
				return false;
			}
		}

		return (Result);
	}

	/*
	 * Message when saved.
	 * @param state 0 = remove dialog; 1 = show "Saved" if not yet on screen; 2 = show "Saved" for short
	 */
	public static void msgSaved(int state) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'msgSaved'");
		
		if (state == 2)
			S.msg(Symbol.Text_Saved.getText(), 250);
		else if (state == 1) {
			if (_saved == null)
				_saved = S.msg(Symbol.Text_Saved.getText(), 0);
		} else {
			if (_saved != null) {
				_saved.setVisible(false);
				_saved = null;
			}
		}
	}

	/*
	 * Put up a message dialog indicating that something is busy.
	 * @param set true to set dialog, false to hide
	 * @param c component to refocus when the dialog is hidden
	 */
	public static void working(boolean set, Component c) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'working'");
		
		if (set) {
			if (_working == null) {
				String str = (_workingStrOverride == null ? 
						"      " + _workingStr + "      " : _workingStrOverride);
				_workingStrOverride = null;

				_workingParent = c;
				_working = msg(str, 0);
				_working.setTitle(_workingStr);
			}
		}
		else if (_working != null) {
			_working.setVisible(false);
			_working = null;
			
			if (_workingParent != null) {
				Runnable r = new Runnable() {
					public void run() {
						_workingParent.requestFocus();
					}
				};
				SwingUtilities.invokeLater(r);
				_workingParent.requestFocus(); 
			}

		}
	}

	/*
	 * Dialog label from message dialog.
	 * @param dlg dialog to change
	 */
	public static JLabel msg2label(JDialog dlg) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'msg2label'");

		JPanel panel = (JPanel)dlg.getContentPane().getComponent(0);
		JLabel Result = (JLabel)panel.getComponent(0);
		return (Result);
	}

	/*
	 * Show a message on the screen for a fixed length of time. If sleep == 0, dialog is created,
	 * you must call "dlg.setVisible(false); dlg.dispose();" yourself.
	 * @param msg message
	 * @param sleep duration to show msg.
	 */
	public static JDialog msg(String msg, int sleep) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'msg'");
		
		return S.msg(msg, sleep, getTopFrame());
	}

	public static JDialog msg(String msg, int sleep, Component c) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'msg'");
		
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JDialog dlg;
		if (c instanceof Frame)
			dlg = new JDialog((Frame)c, msg, false);
		else if (c instanceof Dialog)
			dlg =  new JDialog((Dialog)c, msg, false);
		else
			dlg =  new JDialog(S.getTopFrame(), msg, false);

		panel.add(new JLabel(msg));
		dlg.getContentPane().add(panel, BorderLayout.CENTER);
		dlg.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		S.centerWinRowCol(dlg, 4, (msg == null ? 80 : msg.length() + 10));

		// display and paint
		dlg.setVisible(true);
		Rectangle r = dlg.getBounds();
		panel.paintImmediately(0, 0, r.width, r.height);

		if (sleep > 0) {
			S.sleep(sleep);
			dlg.setVisible(false);
			dlg.dispose();
		}
		return dlg;
	}

	/**
	 * UNIX touch (create or update modify time).
	 * @param fname full path filename of file
	 */
	public static void touch(String fname) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'touch'");
		
		File f = new File(normalizePathSeparators(fname));
		try {
			f.createNewFile();
		} catch (Exception e) { // IOException
			S.debug(e.toString());
		}
		f.setLastModified(System.currentTimeMillis());
	}

	/**
	 * Load image from jar file or local directory.
	 * @param fname image file
	 */
	public static ImageIcon imageIcon(String fname) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'imageIcon'");
		
		return S.imageIcon(fname, true); // cannot force return of null, must make sure fname is correct
	}

	/**
	 * Load image from jar file or local directory.
	 * @param fname image file
	 * @param isFatal fatal if not found
	 */
	public static ImageIcon imageIcon(String fname, boolean isFatal) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'imageIcon'");
		
		ImageIcon Result = null;

		if (S.fileExists(fname, !S.useJar() && isFatal ? 1 : 0)) {
			// load local if file exists
			Result = new ImageIcon(fname);
			return (Result);
		} else {

			if (fname.startsWith(S.dirRes()))
				fname = fname.substring(S.dirRes().length());
			fname = fname.replace('\\', '/');
			
			final URL resource = S.class.getResource("/" + fname); //load jar if exists
			if(null == resource) S.err("Cannot load image resource /"+fname);
			return new ImageIcon(resource);
		}
	}

	/**
	 * Load image from jar file or local directory.
	 * @param fname image file
	 * @param c parent component
	 */
	public static Image image(String fname, Component c) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'image'");
		
		return S.image(fname, c, true);
	}

	/**
	 * Load image from jar file or local directory.
	 * @param fname image file
	 * @param c parent component
	 * @param isFatal fatal if not found
	 */
	public static Image image(String fname, Component c, boolean isFatal) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'image'");
		
		Image Result = null;

		if (S.fileExists(fname, !S.useJar() && isFatal ? 1 : 0)) {
			// load local if file exists
			Result = S.tk().getImage(fname);
			S.imageWait(Result, c);
			return (Result);
		} else {

			if (fname.startsWith(S.dirRes()))
				fname = fname.substring(S.dirRes().length());
			fname = fname.replace('\\', '/');
			
			final URL resource = S.class.getResource("/" + fname); //load jar if exists
			if(null == resource) S.err("Cannot load image resource /"+fname);
			return (S.tk().createImage(resource));
		}
	}

	/*
	 * Wait for entire image to be loaded.
	 * @param image image to load, works even if null
	 * @param c component to attach the listener, if null does nothing
	 */
	public static void imageWait(Image image, Component c) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'imageWait'");

		if (image == null || c == null) {
			return;
		}

		MediaTracker tracker = new MediaTracker(c);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0);

		} catch (InterruptedException e) {
			e.printStackTrace(System.out);
		}
	}

	/*
	 * Launch a process.
	 * @param exe file name
	 * @param wait block until child exits
	 * @param args command arguments (appended after file name), split at white space
	 * @param fixed arguments between file name and args, each passed whole
	 */
	public static int exec(String exe, boolean wait, String args, String... fixed) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'exec'");

		// An argument list, so a path with a space in it stays one argument.
		List<String> cmd = new ArrayList<String>(Arrays.asList(S.normalizePathSeparators(exe)));
		cmd.addAll(Arrays.asList(fixed));
		exe = String.join(" ", cmd);
		if (args != null)
			exe = exe + " " + args;
		for (StringTokenizer st = new StringTokenizer(args == null ? "" : args); st.hasMoreTokens();)
			cmd.add(st.nextToken());
		if (_debug == 99)
			debug(exe);

		int Result;
		try {
			logger.fine("Launching process: '"+exe+"'"+(!wait ? " fire and forget" : ""));
			Process p = java.lang.Runtime.getRuntime().exec(cmd.toArray(new String[0]));

			StreamStreamAppender out = new StreamStreamAppender(p.getInputStream(), System.out);
			StreamStreamAppender err = new StreamStreamAppender(p.getErrorStream(), System.err);

			if (wait) {
				p.waitFor();
				if (out != null) {
					out.close();
				}
				if (err != null) {
					err.close();
				}
				Result = p.exitValue();
				logger.fine("--Waited for process.  Exit value "+Result);

			} else {
				Result = 0;
				_errLast = null;
			}
		} catch (Exception e) {
			Result = -100;
			logger.warning("Error launching process "+exe);
			_errLast = e.toString();
			debug(_errLast);

		}
		return Result;
	}

	/*
	 * Launch a jar, which is expected to be in the current user's working directory.
	 * @param jar base name of the jar (or exe) without extension
	 * @param wait block until child exits
	 * @param args command arguments (appended after file name)
	 * @param mx heap size in megabytes for the jar (sign ignored, 0 = default)
	 * @param fixed arguments before args, each passed whole
	 */
	public static int jexec(String jar, boolean wait, String args, int mx, String... fixed) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'jexec'");
		
		String cmd = File.separatorChar == '\\' ? "javaw" : "java";
		List<String> opts = new ArrayList<String>();
		String jar1 = S.buildFileName(S.dirWork(), jar + ".jar");
		String exe = S.buildFileName(S.dirWork(), jar + ".exe");
		int Result = -1;

		if(fileExists(jar1) == true) {
			if(mx < 0) mx = mx * -1;
			if(mx > 0) opts.add("-Xmx" + mx + "m");
			opts.addAll(Arrays.asList("-jar", jar1, "-work", S.dirWork()));
			opts.addAll(Arrays.asList(fixed));
			Result = exec(cmd, wait, args, opts.toArray(new String[0]));
		} else if(exe != null && fileExists(exe) == true && mx > 0)
			Result = exec(exe, wait, args, fixed);
		else {
			fileNotFound(jar1, 2);
		}
		return Result;

	}

	/*
	 * Launch a jar, which is expected to be in the current user's working directory, 512 MB heap.
	 * @see #jexec(String jar, boolean wait, String args, int mx)
	 */
	public static int jexec(String jar, boolean wait, String args) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'jexec'");
		
		return jexec(jar, wait, args, 512);
	}

	/*
	 * Hexadecimal digit
	 * @param ch character to examine
	 */
	public static boolean isHex(char ch) {
		return (Character.isDigit(ch) || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f'));
	}

	/*
	 * Move (rename) a file, deleting an existing destination first.
	 * @param fsrc input file name
	 * @param fdst output file name
	 * @param isFatal does failure cause a fatal error?
	 * @return 0=ok; -1=src doesn't exist, -2=call failed
	 */
	public static int mv(String fsrc, String fdst, boolean isFatal) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'mv'");
		
		File src = new File(S.normalizePathSeparators(fsrc));
		File dst = new File(S.normalizePathSeparators(fdst));

		// exit, cannot find source file
		if (!src.isFile()) {
			if (!isFatal)
				return -1;
			S.fatal(Symbol.Err_MvSrcNotFound.getText() + src.getAbsolutePath());
		}

		// destination already exists?
		if(dst.isFile()) {
			logger.debug("Deleting file "+dst);
			Files.delete(dst);
		}

		// make the move
		if (!src.renameTo(dst)) {
			if (!isFatal)
				return -2;
			S.fatal(Symbol.ensureSymbol("Err.MvFailed").getText() +
					src.getAbsolutePath() + "/" + dst.getAbsolutePath());
		}

		return 0;
	}

	/*
	 * Check the ini file's Settings section for the M2 configuration.
	 */
	public static boolean isM2() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'isM2'");
		
		boolean Result = false;
		Key key = new Key(iniFname(), Key.KST.KnoZip);
		Sect s = (key == null ? null : key.getSection("Settings", Key.SST.AllowNullResult));
		if (s != null) {
			String reg = s.fieldValue("Registration", Sect.EFieldReturnBehavior.Fake);
			int mask = s.intValue("Network", Sect.EFieldReturnBehavior.Fake);
			Result = (mask == 16 || mask == 2) && reg.equalsIgnoreCase("noboards");
		}
		return Result;
	}

	/*
	 * Dump at byte array as hex.
	 * @param pw PrintStream (null means ignore)
	 * @param r buffer to dump
	 * @param beg start location
	 * @param len length
	 */
	public static String dump(PrintStream pw, byte[] r, int beg, int len) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'dump'");
		
		char[] asc = new char[16];
		StringBuffer sb = new StringBuffer(len * 3 + 32);
		char ch;

		// output reference marks
		len = Math.min(len, r.length - beg);
		int end = beg + len - 1;
		sb.append("      0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F " +
				"(beg/end/len = " +
				htoa(beg) + "/" + htoa(end) + "/" + htoa(len) + ")\n");

		for(int ia = beg, ib; ia <= end; ia++) {

			// output offset in buffer
			if(ia % 16 == 0 || ia == beg) {
				sb.append(htoa(ia & 0xfffff0, 4, true));
				if(ia == beg)
					sb.append(S.strSet(' ', beg % 16 * 3));
			}

			// output buffer character
			sb.append(" " + btoa(r[ia]));

			// End of line, output ASCII equivalent.
			if ((ia + 1) % 16 == 0 || ia == end) {

				// last line, pad with spaces
				if(ia == end) {
					for(ib = 0; (ib + ia + 1) % 16 != 0; ib++)
						sb.append("   ");

					// force this as last line
					ia += 15 - end % 16;
				}

				// add ascii character equivalent 
				Arrays.fill(asc, ' ');
				int ic = ia - 15;
				for (ib = 0; ib < asc.length && ic < len; ib++, ic++) {
					ch = (char)r[ic];
					if (ch < ' ' || ch > '~') {
						switch (ch) {
							case 0x0D: ch = '\u0002'; break;
							case 0x0A: ch = '\u0002'; break;
							default:   ch = '\u00FA'; break;
						}
					}
					asc[ib] = ch;
				}
				sb.append(" " + new String(asc) + "\n");
			}
		}

		// dump to stream
		sb.append("\n");
		String Result = sb.toString();
		if (pw != null)
			pw.print(sb);
		return (Result);
	}

	/*
	 * Round val toward zero to a multiple of div.
	 * @param val incoming value
	 * @param div divisor
	 */
	public static long divMult(long val, long div) {
		return (val / div * div);
	}

	/*
	 * @see: long
	 */
	public static int divMult(int val, int div) {
		return (val / div * div);
	}

	/*
	 * @see long
	 */
	public static short divMult(short val, short div) {
		return (short)(val / div * div);
	}

	/*
	 * @see long
	 */
	public static byte divMult(byte val, byte div) {
		return (byte)(val / div * div);
	}

	/*
	 * Resolve ".." parts of a filename.
	 * @param fname file name relative to current working directory or fully qualified (c:/, /,
	 *       UNC).
	 */
	public static String fnameNormalize(String fname) {
		int ind;

		// handle nontrivial cases
		while ((ind = fname.indexOf("..")) > 0) {
			char slash = fname.charAt(ind - 1);
			int indSlash = fname.substring(0, ind - 1).lastIndexOf(slash);

			// remove two dots
			String right = fname.substring(ind + 2);
			if(right.length() > 0 && right.charAt(0) == '.') right = slash + "." + right;

			// remove directory
			if(indSlash > -1)
				fname = fname.substring(0, indSlash) + right;
			else
				fname = right.length() > 0 ? right.substring(1) : right;
		}

		return fname;
	}

	/*
	 * Load array of strings from a file.
	 * @param fname file name
	 * @param skipBlankLines do not include lines with blank data?
	 * @param trim remove leading and trailing whitespace from each line
	 */
	public static String[] file2array(String fname, boolean skipBlankLines, boolean trim) {

		String[] Result = null;

		try {
			BufferedReader in = new BufferedReader(new FileReader(fname), 32768);
			List<String> list = new ArrayList<String>(64);
			String line;

			while ((line = in.readLine()) != null) {
				if (skipBlankLines  && S.isBlank(line))
					continue;

				list.add(trim ? line.trim() : line);
			}
			in.close();
			Result = list.toArray(new String[list.size()]);
		} catch (Exception e) {
			Result = null;
		}

		return (Result);
	}

	/*
	 * Load array of strings from a file, reading bytes as Latin-1 characters.
	 * @param fname file name
	 * @param skipBlankLines do not include lines with blank data?
	 * @param trim remove leading and trailing whitespace from each line
	 * @return null on failure
	 */
	public static String[] file2arrayByte(String fname, boolean skipBlankLines, boolean trim) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'file2arrayByte'");
		
		byte[] bytes = file2byte(fname);
		if (bytes == null)
			return null;
		StrList v = new StrList(64);
		String line;
		boolean wasR = false;
		int ib = 0;

		for (int ia = 0; ia < bytes.length; ia++) {
			byte ch = bytes[ia];
			if (ch == 0x0D) {
				wasR = true;
				continue;
			} else if (ch == 0x0A || ia == bytes.length - 1) {
				if (ch != 0x0A) ia++; // final line without new line

				int len = ia - ib - (wasR ? 1 : 0); // remove additional 1 fo 0x0D
				StringBuffer sb = new StringBuffer(new String(bytes, ib, len));
				for (int ix = 0; ix < len; ix++) {
					if (bytes[ib + ix] < 0) {
						int val = 256 + bytes[ib + ix];
						sb.setCharAt(ix, (char)val);
					}
				}

				line = new String(sb);
				wasR = false;
				ib = ia + 1;

				if (skipBlankLines && S.isBlank(line))
					continue;

				v.add(trim ? line.trim() : line);
			}
		}

		return (v.toArrayS());
	}

	/*
	 * Load the lines of a file concatenated into one string.
	 * @param fname file name
	 * @param skipBlanks do not include lines with blank data?
	 * @param trim remove leading and trailing whitespace from each line
	 * @return null on failure
	 */
	public static String file2str(String fname, boolean skipBlanks, boolean trim) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'file2str'");
		
		String[] res = file2array(fname, skipBlanks, trim);
		if (res == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();

		for (int ia = 0; ia < res.length; ia++)
			sb.append(res[ia]);

		return sb.toString();
	}

	/* 
	 * Load buffer with file contents, buffer malloc'd.
	 * @param fname fully qualified file name
	 */
	public static byte[] file2byte(String fname) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'file2byte'");
		
		byte[] Result = null;
		File f = new File(normalizePathSeparators(fname));
		if (!f.isFile()) {
			return null;
		}

		try {
			FileInputStream in = logger.getLoggedInputStream(f);
			Result = new byte[(int)f.length()];
			in.read(Result);
			in.close();
		} catch (Exception e) {
			Result = null;
		}

		return Result;
	}

	/*
	 * Show stack trace of an exception or of the current thread.
	 * @param e exception stack trace dump (or null to get on-the-spot information)
	 * @param mode 0=no error, 1=show error
	 */
	public static void stackTrace(Exception e, int mode) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'stackTrace'");
		
		if (e != null) {
			e.printStackTrace(System.out);
			if (mode == 1)
				S.err(e.toString());
		} else {
			try {
				new Throwable().printStackTrace(System.out);
			} catch (Exception e1) {
				debug(e1.toString());
			}
		}
	}

	/*
	 * Is action in the top level menu?
	 * @param bar menu bar
	 * @param action action code string
	 * @return [0]=menu; [1]=item
	 */
	public static Object[] menuGet(JMenuBar bar, String action) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'menuGet'");
		
		int menuCnt = bar.getMenuCount();
		for (int ia = 0; ia < menuCnt; ia++) {
			JMenu menu = bar.getMenu(ia);
			Object[] Result = getMenuAndItem(menu, action);
			if (Result != null) {
				return Result;
			}
		}
		return null;
	}

	/*
	 * @see menuGet()
	 */
	@Deprecated
	public static Object[] getMenuAndItem(JMenu menu, String action) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'getMenuAndItem'");
		
		int itemCnt = menu.getItemCount();
		for (int ia = 0; ia < itemCnt; ia++) {
			JMenuItem item = menu.getItem(ia);
			if (item != null) {
				String cmd = item.getActionCommand();
				if (cmd != null && cmd.equalsIgnoreCase(action)) {
					Object[] Result = {menu, item};
					return Result;
				}
			}
		}
		return null;
	}

	/*
	 * Get menu that contains particular menu item.
	 * @param bar menu bar
	 * @param action menu item to search for
	 */
	public static JMenu menuGetMenu(JMenuBar bar, String action) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'menuGetMenu'");
		
		Object[] m = menuGet(bar, action);
		JMenu Result =  (m == null ? null : (JMenu)m[0]);
		return (Result);
	}

	/*
	 * Get menu item with a particular action.
	 * @param bar menu bar
	 * @param action menu item to search for
	 */
	public static JMenuItem menuGetItem(JMenuBar bar, String action) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'menuGetItem'");
		
		Object[] m = menuGet(bar, action);
		JMenuItem Result = (m == null ? null : (JMenuItem)m[1]);
		return (Result);
	}

	/*
	 * Remove menu that contains particular menu item.
	 * @param bar menu bar
	 * @param action menu item to search for
	 * @return true if removed
	 */
	public static boolean menuRemoveMenu(JMenuBar bar, String action) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'menuRemoveMenu'");
		
		JMenu m = menuGetMenu(bar, action);
		if (m != null)
			bar.remove(m);
		return m != null;
	}

	/*
	 * Remove menu item that contains particular action text.
	 * @param bar menu bar
	 * @param action menu item to search for
	 * @return true if removed
	 */
	public static boolean menuRemoveItem(JMenuBar bar, String action) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'menuRemoveItem'");
		
		Object[] m = menuGet(bar, action);
		boolean Result = (m != null);
		if (Result)
			((JMenu)m[0]).remove((JMenuItem)m[1]);

		return (Result);
	}

	/*
	 * Check the current java version against a required version (like "1.6").
	 * @param goodVersion set to alert user if below requested version
	 * @param isFatal fatal error if below requested version
	 */
	public static void testJavaVersion(String goodVersion, boolean isFatal) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'testJavaVersion'");
		
		String current = javaVersion();

		if (current.compareTo(goodVersion) < 0) {
			String msg =
			Symbol.Err_JavaOld1.getText() + goodVersion + "\n" +
			Symbol.Err_JavaOld2.getText() + current;

			if (isFatal)
				fatal(msg);
			else
				ok(msg);
		}
		return;
	}

	/*
	 * Convert the '.' decimal to the locale's decimal point.
	 * @param buf String value
	 */
	public static String dbl2loc(String buf) {
		// return during trivial cases
		int ind = buf.indexOf('.');
		int len = buf.length();
		if(ind < 0)
			return buf;
		else if(len == 1) return DecimalPtStr;

		StringBuffer sb = new StringBuffer(buf);
		sb.setCharAt(ind, DecimalPt);
		return sb.toString();
	}

	public static String dbl2loc(double val) {
		String buf = Double.toString(val);

		// return during trivial cases
		int ind = buf.indexOf('.');
		int len = buf.length();
		if(ind < 0)
			return buf;
		else if(len == 1) return DecimalPtStr;

		StringBuffer sb = new StringBuffer(buf);
		sb.setCharAt(ind, DecimalPt);
		return sb.toString();
	}

	/*
	 * Convert the locale's decimal point to '.'.
	 * @param buf String value
	 */
	public static String loc2dec(String buf) {
		// return during trivial cases
		int ind = buf.indexOf(DecimalPt);
		int len = buf.length();
		if(ind < 0)
			return buf;
		else if(len == 1) return ".";

		StringBuffer sb = new StringBuffer(buf);
		sb.setCharAt(ind, '.');
		return sb.toString();
	}

	/*
	 * Return the rest of str starting at the first character found in pattern, or null.
	 * @param str string to search
	 * @param pattern characters to look for
	 */
	public static String strpbrk(String str, String pattern) {
		// return during trivial cases
		if (str == null || pattern == null)
			return null;

		// find first occurance of any pattern character in str
		for(int ia = 0; ia < str.length(); ia++)
			if(pattern.indexOf(str.charAt(ia)) > -1)
				return str.substring(ia);

		return null;
	}

	/*
	 * Find int in array of int.
	 * @param val value to find
	 * @param array are to check
	 */
	public static int inInt(int val, int[] array) {
		for(int ia = 0; ia < array.length; ia++) {
			if(val == array[ia]) {
				return ia;
			}
		}
		return -1;
	}

	/*
	 * Find string in array of string.
	 * @param val string to find
	 * @param array are to check
	 * @param ignoreCase case insensitive search
	 */
	public static int inStr(String val, String[] array, boolean ignoreCase) {
		if(array == null || val == null)
			return -1;

		for(int ia = 0; ia < array.length; ia++) {
			if(ignoreCase) {
				if(val.equalsIgnoreCase(array[ia])) {
					return ia;
				}
			} else if(val.equals(array[ia]))
				return ia;
		}

		return -1;
	}

	/*
	 * Convert a C-string to a Java string, excluding terminating null.
	 * @param buf byte array
	 */
	public static String c2str(byte buf[]) {
		return c2str(buf, 0, buf.length);
	}

	/*
	 * Convert a C-string to a Java string, excluding terminating null or all bytes.
	 * @param buf byte array
	 */
	public static String c2str(byte buf[], int offset, int len) {
		int pos = offset;
		while (pos < offset + len && buf[pos] != '\0') {
			pos++;

		}
		return (pos == offset ? "" : new String(buf, offset, pos - offset));
	}

	/*
	 * Put a Java string into a C-syle null-padded byte array. Beware if byte array to small
	 * to actually truncate!
	 * @param str input string (can have regular Java null padding)
	 * @param buf convert Java string, pad with 0's
	 */
	public static void str2c(String str, byte buf[]) {
		str2c(str.getBytes(), buf);
	}

	/*
	 * Put a Java char array into a C-syle null-padded byte array.
	 * @param from regular Java char buffer
	 * @param to convert to byte array, pad with 0's
	 */
	public static void str2c(char[] from, byte[] to) {
		str2c(new String(from), to); // casted to bytes
	}

	/*
	 * Put a Java byte array into a C-syle null-padded byte array.
	 * @param from regular Java byte buffer
	 * @param to convert to byte array, pad with 0's
	 */
	public static void str2c(byte[] from, byte[] to) {
		int len = Math.min(from.length, to.length - 1);
		System.arraycopy(from, 0, to, 0, len);
		Arrays.fill(to, len, to.length, (byte)0);
	}

	/*
	 * Determine number of digits in a number.
	 * @param value
	 */
	public static int numDigits(long value) {
		if (value == 0)
			value++;
		int Result = 0;
		while (value != 0) {
			value /= 10;
			Result++;
		}
		return Result;
	}

	/*
	 * Move focus to component later on the event dispatch thread.
	 * @param c component to focus
	 */
	public static void focus(final Component c) {
		Runnable r = new Runnable() {
			public void run() {
				c.requestFocus();
			}
		};
		SwingUtilities.invokeLater(r);

	}
	
	/**
	 * Convenience routine to determine how long something has taken to execute.
	 * @param v 0=start, other=elapsed ms since start
	 */
	public static long timer(int v) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'timer'");
		
		long Result = timeMs();
		if (v == 0)
			_timer0 = Result;
		else
			Result = timeMs() - _timer0;

		return Result;
	}

	/**
	 * Little-endian : 2-byte number to numeric (short) value.
	 * @param b input array
	 * @param off starting offset
	 */
	public static short le2short(byte[] b, int off) {
		return (short)((((int)b[off + 1] & 0xFF) << 8) | ((int)b[off + 0] & 0xFF));
	}

	/**
	 * Little-endian : 4-byte number to numeric (int) value.
	 * @param b input array
	 * @param off starting offset
	 */
	public static int le2int(byte[] b, int off) {
		return ((int)b[off + 3] << 24) | (((int)b[off + 2] & 0xFF) << 16) | (((int)b[off + 1] & 0xFF) << 8) | ((int)b[off + 0] & 0xFF);

	}

	/**
	 * Return new buffered output stream.
	 * @param fn full path to output file
	 */
	public static PrintStream stream(String fn) throws IOException {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'stream'");
		
		return stream(fn, false, 64 * 1024);
	}

	/**
	 * Return new buffered output stream.
	 * @param fn full path to output file
	 * @param append append if yes, truncate if no
	 */
	public static PrintStream stream(String fn, boolean append) throws IOException {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'stream'");
		
		return stream(fn, append, 64 * 1024);
	}

	/**
	 * Return new buffered output stream.
	 * @param fn full path to output file
	 * @param append append if yes, truncate if no
	 * @param bufSize size of buffer to send stream
	 */
	public static PrintStream stream(String fn, boolean append, int bufSize) throws IOException {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'stream'");
		
		BufferedOutputStream bos = new BufferedOutputStream(fos(fn, append), bufSize);
		PrintStream Result =  new PrintStream(bos);
		return Result;
	}

	/**
	 * Return new output stream. The file is deleted on close if it is empty.
	 * @param fn full path to output file
	 */
	public static FileOutputStream fos(String fn) throws IOException {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'fos'");
		
		return fos(fn, false);
	}

	/**
	 * Return new output stream. The file is deleted on close if it is empty.
	 * @param fn full path to output file
	 * @param append append if yes, replace if no
	 */
	public static FileOutputStream fos(String fn, boolean append) throws IOException {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'fos'");
		
		String fname = S.normalizePathSeparators(fn);
		if (!append)
			S.rm(fname);

		FileOutputStream Result = new FileOutputStream(fname, append) {
			@Override
			public void close() throws IOException {
				if (S.logger.isLoggable(Level.FINEST))
					S.logger.finest("ENTERING 'close'");
				
				if (getFD().valid()) {
					super.close();

					// if file is empty, delete it
					if (S.fileLength(fname) == 0) {
						S.rm(fname);
					}
				}
			}
		};
		return Result;
	}

	/**
	 * Convert a color name to a color, null if unknown.
	 * @param buf input color definition
	 */
	public static Color toColor(String buf) {
		Color Result = null;
		buf = buf.trim().toLowerCase();

		// handle real colors
		if(buf.equals("black"))
			Result = Color.black;
		else if(buf.equals("blue"))
			Result = Color.blue;
		else if(buf.equals("brown"))
			Result = new Color(128, 0, 0);
		else if(buf.equals("cyan"))
			Result = Color.cyan;
		else if(buf.equals("dkgray"))
			Result = Color.darkGray;
		else if(buf.equals("gray"))
			Result = Color.gray;
		else if(buf.equals("green"))
			Result = Color.green;
		else if(buf.equals("ltgray"))
			Result = Color.lightGray;
		else if(buf.equals("magenta"))
			Result = Color.magenta;
		else if(buf.equals("orange"))
			Result = Color.orange;
		else if(buf.equals("pink"))
			Result = Color.pink;
		else if(buf.equals("red"))
			Result = Color.red;
		else if(buf.equals("white"))
			Result = Color.white;
		else if(buf.equals("yellow"))
			Result = Color.yellow;
		return (Result);
	}

	/**
	 * Save the text of a table's active text editor to the selected cell.
	 * @param table table being edited
	 * @return true if the table was editing
	 */
	public static boolean tableEditSave(JTable table) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'tableEditSave'");
		
		boolean Result = table.isEditing();

		if (Result) {
			int row = table.getSelectedRow();
			int col = table.getSelectedColumn();
			Component comp = table.getEditorComponent();
			if (comp instanceof JTextComponent) {
				String val = ((JTextComponent)comp).getText();
				table.setValueAt(val, row, col);
			}
		}
		return Result;
	}

	// 1 / ln(10)
	public static final double Log10e = 0.434294481903252;

	/**
	 * Return log10 of value.
	 * @param v value
	 */
	public static double log10(double v) {
		return (Math.log(Math.pow(v, Log10e)));
	}

	public static long getCRC(String fname) throws IOException {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'getCRC'");

		byte buf[] = LEio.newbuf();
		CRC32 c32 = new CRC32();

		FileInputStream is = logger.getLoggedInputStream(new File(fname));
		BufferedInputStream in = new BufferedInputStream(is, buf.length);

		int len = 0;
		while ((len = in.read(buf)) > 0) {
			c32.update(buf, 0, len);
		}
		in.close();
		return c32.getValue();
	}

	public static String baseFname(String fname) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'baseFname'");
		
		int last1 = fname.lastIndexOf('/');
		int last2 = fname.lastIndexOf('\\');
		int max = Math.max(last1, last2);
		
		String Result = (max < 0 ? fname : fname.substring(max+1));
		return Result;
	}
	
	public static InputStream getUIResource(String name) {
		InputStream is=null;
		is=S.class.getResourceAsStream(getResourceLocator(name));
		if (is!=null) return is;
		
		is=S.class.getResourceAsStream("/"+ _app+"/en/"+name);
		if (is!=null) return is;
		throw new NullPointerException("Cannot load resource '"+name+"'");
		
	}

	public static void copyToFile(final String path, final String dest) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'copyToFile'");
		String p=path;
		if (!p.startsWith("/")){
			p="/"+p;
		}
		p=p.replace('\\', '/');
		
		final InputStream is =S.class.getResourceAsStream(p);
		if (is==null) {
			throw new NullPointerException("Input stream for '"+p+" is null");
		}
		File fDest=new File(dest);
		copyStreamToFile(is, fDest);
	}

	private static void copyStreamToFile(final InputStream is, File fDest) {
		File fDestDir=fDest.getParentFile();
		if (!fDestDir.isDirectory()){
			if (fDestDir.exists()){
				S.fatal(fDestDir+" must be a directory");
			}
			fDestDir.mkdirs();
		}
		try {
			final OutputStream os=new FileOutputStream(fDest);
			byte b[]=new byte[8192];
			int i=-1;
			while((i=is.read(b))>-1){
				os.write(b,0,i);
			}
			os.close();
			is.close();
		} catch (IOException e) {
			S.fatal("Error writing file "+ fDest.getPath());
		}
		
	}

	public static void copyToFile(File reportLangFile, File file) throws FileNotFoundException {
		copyStreamToFile(logger.getLoggedInputStream(reportLangFile), file);
		
	}

	
	/**
	 * Setup work directory, resource directory, and initialization file.
	 * @param argv_run program arguments
	 */
	public static void init0(String[] argv_run){
		CommandLineProcessor proc = buildCommandLineProcessor(argv_run);
		S.init0(proc);
		
	}

	private static CommandLineProcessor buildCommandLineProcessor(String[] argv_run) {
		CommandLineProcessor proc = new CommandLineProcessor();
		proc.addBoolean("log","enable debugging log");
		proc.addBoolean("h","Show help"); // -h
		proc.addString("work","working directory",null);
		proc.addString("lang", "language to use", "en");
		proc.addBoolean("log-unknown", "log unknown symbols");
		proc.addBoolean("use-symbol-names", "use symbol names instead of values");
		proc.addBoolean("q", "quiet");
		proc.addBoolean("quiet", "quiet");
		proc.addBoolean("debug", "debugging level");
		
		try {
			proc.parse(argv_run);
		} catch (CommandLineError e) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			proc.usageAndErrors(ps);
			ps.close();
			JOptionPane.showMessageDialog(null,new String( baos.toByteArray()));
			System.exit(1);
		}
		CommandLineOption<Boolean> h = (CommandLineOption<Boolean>) proc.getOption("h");
		
		if (h.isSet()) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			proc.usageAndErrors(ps);
			ps.close();
			JOptionPane.showMessageDialog(null,new String( baos.toByteArray()));

			proc.usage();
			System.exit(0);
		}
		return proc;
	}



}
