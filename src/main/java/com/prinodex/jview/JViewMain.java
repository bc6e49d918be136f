package com.prinodex.jview;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;
import com.prinodex.h4j.Patient;
import com.prinodex.share.DeprecatedCancelDialog;
import com.prinodex.share.Key;
import com.prinodex.share.NMLogger;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * This runs the rendering pipeline "JView", which reads the CMD file and
 * renders it to a PDF file.
 */
public class JViewMain implements Runnable {
	static NMLogger logger = NMLogger.getLogger(JViewMain.class);

	// ----------------------------------------------------------------------
	// These are the important member variables that this class uses.
	static final String Cname = "out_01.cmd";
	/**
	 * Single-byte encoding used for every built-in font created here and in the tests.
	 */
	static final String Encoding = "Cp1252";
	static boolean _imbed = false;
	static JViewMain jviewInstance;

	/**
	 * These statics are shared by the whole pipeline, so only one render can run at a time. Tests
	 * assign them directly before rendering.
	 */
	static Document _doc;
	static boolean _debug;
	static PdfWriter _pdfWriter;
	/**
	 * Only set by open() or the test setup. FontElement writes fill colors through this field.
	 */
	static PdfContentByte _contentByte;
	public static BaseColor currentColor = BaseColor.BLACK;

	String _dir;
	String _fnamePdf;
	String _author;
	boolean _noacro;
	/**
	 * Defaults to true, so performWork() views the result unless setView(false) is called.
	 */
	boolean view = true;
	boolean _nowarn = true;

	JLabel _label;
	int _option;
	DeprecatedCancelDialog _cancelDialog;

	Key _ini;
	Sect _set;

	boolean completedRun = false;

	private File _cmdFile;
	private Patient patient;

	/**
	 * Run the class given the previous structure
	 * 
	 * @param argv
	 */
	public static void run(String[] argv) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ENTERING 'run'");
		}

		// ----------------------------------------------------------------------
		// this runs the entry point...mostly.
		JViewMain jview = new JViewMain(argv);
		jview.performWork();
		S.saveAndExit();
	}

	/**
	 * Creates the pipeline for the given patient with default options
	 */
	public JViewMain(Patient patient) {
		this.patient = patient;
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ENTERING 'JViewMain'");
		}
		// An empty argument list makes parseOptions take the CMD file from the INI PatDir.
		parseOptions(new String[0]);
	}

	/**
	 * Creates the pipeline from command line options
	 */
	public JViewMain(String[] argv) {
		parseOptions(argv);
	}

	/**
	 * A static function that allows for easy to access functionality when
	 * running the entire JView pipeline. This runs the entire pipeline of JView
	 * from start to finish, and returns once its completed the PDF file,
	 * displaying it on the user's screen.
	 * 
	 * @return Returns <code>true</code> if printing and viewing PDF is
	 *         sucessful.
	 */
	public static boolean print(Patient patient) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ENTERING 'print'");
		}

		// ----------------------------------------------------------------------
		// do the full map approach
		JViewMain jview = new JViewMain(patient);
		return jview.performWork();
	}

	/**
	 * Perform the complete rendering job, and return a status if things ran
	 * well. View the document on the user's screen
	 * 
	 * @return whether the run
	 *         completed
	 */
	public boolean performWork() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ENTERING 'performWork'");
		}

		// ----------------------------------------------------------------------
		// these keep references to this module.
		jviewInstance = this;

		// 576 by 762 points with no margins, so 576 is 8 inches at 72 points per inch.
		// testRenderPDF uses the same size.
		_doc = new Document(new Rectangle(576, 762), 0, 0, 0, 0); // zero
																	// margins,
																	// top,
																	// left...
		// ----------------------------------------------------------------------
		// open the cancel dialog, which runs this job, and wait for it
		new DeprecatedCancelDialog(S.ifAnd("Acrobat.create"), this);
		// Sleeps in one-second steps only while run() has set _cancelDialog but not yet _label.
		for (; _label == null && _cancelDialog != null; S.sleep(1000));

		// When viewing, this returns whether the run completed, and jviewInstance is left
		// set.
		if (isView()) {
			// ----------------------------------------------------------------------
			// the PDF result was already displayed by docClose() when the run completed

			return completedRun;
		}

		// ----------------------------------------------------------------------
		// release the reference to this module
		jviewInstance = null;
		return completedRun;
	}

	/**
	 * Display the generated PDF file using the native OS prog name
	 */
	public void view() {
		logger.debug("Launching acrobat on " + _fnamePdf);
		NmsProxy.acrobat(_fnamePdf, 0); // Parse through the defined OS Hook
										// (static class)
	}

	/**
	 * Show the given progress text in the cancel dialog
	 * 
	 * @param text
	 */
	public void updatePageNumber(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Runs later on the event thread, by which time the instance may be released or
				// the label not yet fetched.
				if (jviewInstance != null && jviewInstance._label != null) {
					jviewInstance._label.setText(text);
				}
			}
		});
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ENTERING 'run'");
		}

		// ----------------------------------------------------------------------
		// this is the name of the file that will be rendered
		if (!_cmdFile.isFile()) {
			logger.error("Missing CMD file " + _cmdFile
					+ ", current patient dir is " + patient);
			S.fatal(Symbol.Err_CMD_File_Missing);
		}

		// ----------------------------------------------------------------------
		// progress messages go to the cancel dialog's label
		_cancelDialog = DeprecatedCancelDialog.CancelDialogInstance;
		_label = _cancelDialog.getMessageLabel();

		// ----------------------------------------------------------------------
		// set a generic font
		CmdFont.unicode(); // by default, start in this mode
		// Appends the page number to the message text, here 1.
		updatePageNumber(Symbol.Page_Num_Read.getText() + 1);
		C0 co = null;
		try {
			docOpen();
			co = new C0(_cmdFile.getPath());

			// ----------------------------------------------------------------------
			// Allow the C0 to respond to any of the page messages
			co.addPageListener(new PageNumberListener() {

				@Override
				public void newPage(Operation op, int pageNumber) {
					ISymbol s;
					// Picks the message text by operation, so readers and writers of the CMD file
					// show different progress.
					s = (op == Operation.WRITING) ? Symbol.Page_Num_Write
							: Symbol.Page_Num_Read;
					updatePageNumber(s.getText() + pageNumber);
					logger.debug("JView processing a new page");
				}

			});

			// ----------------------------------------------------------------------
			// run the page And Then close it
			co.process(patient);
			// close() is called again in finally whenever co is non-null, so it must tolerate a
			// second call.
			co.close();
			// docClose() nulls _doc, so the finally block only closes the document when this point
			// was not reached.
			docClose();

			// ----------------------------------------------------------------------
			// done
			completedRun = true;
		} catch (FileNotFoundException e) {
			// ----------------------------------------------------------------------
			// the PDF file could not be opened for writing
			logger.error("File not found", e);
			// Reported without rethrowing, so completedRun stays false and the caller sees the
			// failure only through the return value.
			String buf = Format.sprintf(Symbol.Fatal_InUse.getText(),
					new Parameters().add(_fnamePdf).add(e.toString()));
			S.err(buf);
		}

		// ----------------------------------------------------------------------
		// this is probably a basic run time exception of some sort
		// most likells the result of some missed null pointer exception
		// or parsing issue
		catch (Throwable t) {
			logger.severe("Error running JView: " + t.getMessage());
			logger.fine("Exception during run: " + t.getClass() + " ("
					+ t.getMessage() + ")");
			t.printStackTrace();
			// Checked throwables are wrapped so run() can rethrow them without declaring them. The
			// finally block still runs first.
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			throw new RuntimeException(t);
		} finally {
			logger.finest("Closing cancel dialog and cleaning up JView");
			// ----------------------------------------------------------------------
			// this is the cancel dialog box
			_cancelDialog.setVisible(false);
			_cancelDialog = null;

			// ----------------------------------------------------------------------
			// close up the CMD, and then the rest of the PDF info
			if (co != null) {
				co.close();
			}
			if (_doc != null) {
				_doc.close();
			}

		}

	}

	/**
	 * Parse the command line options and the INI settings
	 * 
	 * @param argv
	 */
	void parseOptions(String[] argv) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ENTERING 'parseOptions'");
		}

		// Kfatal is passed so a missing or unreadable INI file is handled as fatal inside Key.
		_ini = new Key(S.iniFname(), Key.KST.Kfatal);
		_set = _ini.getSection("Settings");

		// ----------------------------------------------------------------------
		// this parses the option results
		for (int ia = 0; ia < argv.length; ia++) {

			// ----------------------------------------------------------------------
			// "-file ccc" specifies an arguments file
			if (argv[ia].equals("-file")) {
				ia++;
				// A leading quote starts a path split across arguments. For example 'My and
				// Docs/a.cmd' are joined into "My Docs/a.cmd".
				char ch = argv[ia].charAt(0);
				if (ch != '\'' && ch != '"') {
					_cmdFile = new File(S.normalizePathSeparators(argv[ia]));
				} else {
					StringBuffer buf = new StringBuffer(argv[ia].substring(1));
					for (ia++; ia < argv.length; ia++) {
						// Checked before appending, so the loop stops right after the argument
						// that closes the quote.
						if (buf.charAt(buf.length() - 1) == ch) {
							break;
						}
						buf.append(" " + argv[ia]);
					}
					// step back so the outer loop continues at the next option
					ia--;
					// The path is accepted only if the joined text ends with the opening quote
					// character, which is then removed.
					if (buf.charAt(buf.length() - 1) == ch) {
						buf.setLength(buf.length() - 1);
						_cmdFile = new File(S.normalizePathSeparators(buf
								.toString()));
					} else {
						S.fatal(Symbol.Err_MismatchedQuotes.getText());
					}
				}
			}

			// ----------------------------------------------------------------------
			else if (argv[ia].equals("-debug")) {
				_debug = true;
			} else if (argv[ia].equals("-noacro")) {
				_noacro = true;
			} else if (argv[ia].equals("-nowarn")) {
				_nowarn = true;
			} else if (argv[ia].equals("-view")) {
				view = true;
			} else if (argv[ia].equals("-auto")) {
				_option = 1;
			}
		}

		// ----------------------------------------------------------------------
		// this gets the directory where the CMD file and PDF file will be
		// located
		if (_cmdFile == null) {
			// Without -file the CMD file is out_01.cmd in the INI PatDir. Only this branch sets an
			// author.
			_dir = _ini.getSection("Current").fieldValue("PatDir");
			_cmdFile = new File(_dir, Cname);

			// ----------------------------------------------------------------------
			// get a author attribute from the INI file
			if (_set != null) {
				String name = _set.fieldValue("UserName",
						Sect.EFieldReturnBehavior.Fake);
				_author = _set.fieldValue("UserCompany",
						Sect.EFieldReturnBehavior.Fake);
				// The author becomes "Company, Name", or just the name when the company is blank.
				if (!S.isBlank(name)) {
					if (S.isBlank(_author)) {
						_author = name;
					} else {
						_author += ", " + name;
					}
				}
			}
		} else {
			_dir = _cmdFile.getParent();
			// getParent() is null for a bare file name, so the current directory is used.
			if (_dir == null) {
				_dir = ".";
			}
		}

		// ----------------------------------------------------------------------
		// now get the actual PDF file name
		_fnamePdf = S.buildFileName(_dir, "out_01.pdf");
	}

	/**
	 * Open the document for adding/creating
	 * 
	 * @throws FileNotFoundException
	 */
	void docOpen() throws FileNotFoundException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ENTERING 'docOpen'");
		}

		try {
			// ----------------------------------------------------------------------
			// this is main file output to be written to, note that its going
			// from
			// Document class to...the fos() that this function returns.
			_pdfWriter = PdfWriter.getInstance(_doc, S.fos(_fnamePdf));
			// Appended on every run. Callers that use get(0) get the first font ever added.
			CmdFont.getCurrentFonts().add(
					BaseFont.createFont("Helvetica", Encoding, _imbed));

			// ----------------------------------------------------------------------
			// this is the author of the file
			if (!S.isBlank(_author)) {
				_doc.addAuthor(_author);
			}
			_doc.addCreator("www.docvendor.example");
		} catch (Exception e) {
			// Rethrown so run() can report the file-in-use message. Any other failure is fatal
			// here.
			if (e instanceof FileNotFoundException) {
				throw (FileNotFoundException) e;
			}
			S.stackTrace(e, 0);
			S.fatal(e.toString());
		}
	}

	/**
	 * Save the document, displaying the results to the screen
	 */
	void docClose() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ENTERING 'docClose'");
		}

		_doc.close();
		_doc = null;
		// The viewer opens only without -noacro, with C0.t._good set, and with viewing enabled.
		if (!_noacro && C0.t._good && isView()) {
			NmsProxy.acrobat(_fnamePdf, _option);
		}
	}

	/**
	 * Open the document given the previous information provided
	 */
	void open() throws Exception {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ENTERING 'open'");
		}

		// ========================================================
		// then the document
		_doc.open();
		// The direct content only exists once the document is open, and all drawing goes through
		// this static.
		_contentByte = _pdfWriter.getDirectContent();
	}

	/**
	 * Test JAVA based support for PDF rendering of HTML elements.
	 * 
	 * This code replicates the stuff in performWork(/run.
	 * 
	 * @param file
	 * @param pdfFile
	 * @throws Exception
	 */
	public static void testRenderPDF(File file, File pdfFile) throws Exception {

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ENTERING 'testRenderPDF'");
		}

		// Sets up the same statics as the main pipeline, but writes straight to pdfFile without
		// the cancel dialog or INI.
		_doc = new Document(new Rectangle(576, 762), 0, 0, 0, 0); // zero
																	// margins

		// ----------------------------------------------------------------------
		// render the actual element itself. build the element, then render it
		FileOutputStream os = new FileOutputStream(pdfFile);
		_pdfWriter = PdfWriter.getInstance(_doc, os);
		_doc.open();
		_contentByte = _pdfWriter.getDirectContent();
		CmdFont.getCurrentFonts().add(
				BaseFont.createFont("Helvetica", Encoding, _imbed));
		_doc.addCreator("www.docvendor.example");

		// ----------------------------------------------------------------------
		// build the HTML page itself
		_doc.newPage();
		File htmlFile = file;
		HTMLFileElement page = Element.parseHTML(htmlFile);

		{
			// ----------------------------------------------------------------------
			// set the font for this streaming box of text.
			ContentByteWrapper cb = new ContentByteWrapper(_contentByte,
					CmdFont.getCurrentFonts().get(0), 12);
			// init() with font and size is what actually pushes size 12 to the content byte. The
			// constructor only stores them.
			cb.init(CmdFont.getCurrentFonts().get(0), 12);
			RenderContext rc = new RenderContext(cb, null, null, 576f, 762f);

			// PDF y grows upward from the bottom, so 650 is near the top of the 762-point page.
			page.draw(rc, 100, 650);
		}

		// ----------------------------------------------------------------------
		// save the content of the one page, and write it to disk
		_doc.close();
	}

	/**
	 * @return the view
	 */
	public boolean isView() {
		return view;
	}

	/**
	 * @param view
	 *            the view to set
	 */
	public void setView(boolean view) {
		this.view = view;
	}

}
