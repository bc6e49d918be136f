/*
 * Starts the remote Holter application as a Swing frame and routes keyboard, mouse, window-close
 * and print requests to the shared application view and model. The constructor runs a fixed
 * start-up order: it parses the command line and sets the working directory, installs the model,
 * loads the language list, runs symbol and ini setup through inits, then shows the menu and
 * window, opens the user database and handles optional login. Last it opens the ini file, loads
 * server settings, resumes the upload queue and starts a new patient. The static fields _isPrint,
 * _isBW and _bi hold print-time state: print() sets them, the Printable callback reads them, and
 * printCleanup resets them.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.AnalysisApplicationView;
import com.prinodex.h4j.remote.RemoteApplicationModel;
import com.prinodex.share.BuildInfo;
import com.prinodex.share.CommandLineError;
import com.prinodex.share.CommandLineOption;
import com.prinodex.share.CommandLineProcessor;
import com.prinodex.share.JComboTA;
import com.prinodex.share.MDate;
import com.prinodex.share.MDialog;
import com.prinodex.share.MText;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.Morph;
import com.prinodex.share.NEMDialogBase;
import com.prinodex.share.NEMHolterFrame;
import com.prinodex.share.NMLogger;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.PurePatient;
import com.prinodex.share.ReportCharacteristicEvaluator;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.UserDatabase;
import com.prinodex.share.Variation;
import com.prinodex.share.i18n.Language;
import com.prinodex.share.i18n.LanguageList;
import com.prinodex.share.symbol.RemoteLanguageFilter;
import com.prinodex.share.symbol.Symbol;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class RemoteFrame extends NEMHolterFrame implements java.awt.event.KeyListener, Printable {
	static NMLogger logger = new NMLogger(RemoteFrame.class);
	/**
	 * True only while printing with the PrintColor setting off; read through isBW().
	 */
	private static boolean _isBW;
	private static boolean _isPrint;

	private static UserDatabase userDB;
	/**
	 * Snapshot of the window taken by printDialogMany; while it is set, the page callback draws
	 * this image instead of painting the frame.
	 */
	static BufferedImage _bi = null;

	/**
	 * Set by the constructor; the print Pageable and the dispatcher's exit command reach the frame
	 * through it.
	 */
	static RemoteFrame instance;
	static Container _cont;
	public static boolean inTestingMode = false;

	/**
	 * Every pressed key goes to the root view; typed and released events are ignored.
	 */
	public void keyPressed(KeyEvent k) {
		ApplicationView.getRoot().key(k);
	}

	public void keyTyped(KeyEvent k) {
	}

	public void keyReleased(KeyEvent k) {
	}

	static boolean isPrint() {
		return _isPrint;
	}

	static boolean isBW() {
		return _isBW;
	}

	RemoteFrame(String[] argv) {
		_title = "Holter Remote";
		Version = "2.0";
		
		CommandLineProcessor cmdLine = buildCommandLineProcessor(argv);

		// Applied before any later working-directory lookup in this constructor, so they all see
		// the given directory.
		CommandLineOption<String> oWork = (CommandLineOption<String>) cmdLine.getOption("work");
		if (oWork.isSet()) {
			S.setWorkdir(oWork.getValue());
		}
		
		// Installed before the model() lookups below and inside inits.
		ApplicationModelWithPatient.setModel(new RemoteApplicationModel());
		
		instance = this;
		S.setTopFrame(this);

		File languageDir = S.getLanguageDir();
		// With no language directory, English is the only available language.
		if (languageDir.exists()) {
			LanguageList.setDefaultAvailable(LanguageList.load(languageDir, new RemoteLanguageFilter()));
		} else {
			LanguageList list = new LanguageList();
			list.add(Language.EN);
			LanguageList.setDefaultAvailable(list);
		}

		RemoteApplicationModel model = RemoteApplicationModel.model();
		// The download runs after the available list is built, so the list reflects only files
		// present before this call.
		model.downloadLanguageFiles(languageDir);

		S.init0(cmdLine);
		System.out.println("past init0");
		S.initializeSymbols("remote", new RemoteLanguageFilter());
		System.out.println("past initializeSymbols");

		// inits creates the ApplicationView and _dispatcher, which the menu and status bar below
		// depend on.
		inits(S.getWorkingDir());
		System.out.println("past inits");
		
		BuildInfo bi = BuildInfo.getInstance(S.getWorkingFile("release.properties"));
		logger.info("Starting Remote build number " + bi.getBuildNumber() + " " + bi.getBuildNumber());

		Variation.setVariation(Variation.REMOTE);

		Menu.menuInstance = new Menu(_dispatcher,
				Opt.optInstance.getMenuIniFileName());

		_cont = getContentPane();

		_cont.add(ApplicationView.getInstance().getStatusBar(), "South");

		// Closing the window goes only through windowClosing and exit(), which may refuse or only
		// close inner windows.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addRightButton(this);
		addKeyListener(this);

		getRootPane().setJMenuBar(Menu.menuInstance);

		setContentPane(_cont);
		setVisible(true);

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				exit();
			}
		});

		File userDBFile = new File(new File(S.dirWork()), "user.db");
		// From here the dispatcher accepts commands; before this it rejects them whenever a
		// toolbar exists.
		_dispatcher._ready = true;

		try {
			userDB = new UserDatabase(userDBFile);
		} catch (IOException e) {
			S.fatal("Cannot acces user database " + userDBFile.getAbsolutePath());
		}

		// Each patient that gets opened is initialized from the ini.
		model.addPatientListener(new PatientAdapter() {
			@Override
			public void patientOpened(PurePatient pat) {
				model.ini().initializePatient((Patient) pat);
			}
		});

		// With the login option a successful login is mandatory: a null user ends the program, and
		// after login every opened patient also gets an audit recorder.
		if (cmdLine.getOption("login").getValue().equals(Boolean.TRUE)) {
			LoginDialog dialog = new LoginDialog(this, userDB);
			dialog.setRegisterNewUsers(true);
			dialog.setVisible(true);
			currentUser = dialog.getUser();
			if (currentUser == null) S.fatal("Login required");
			model.addPatientListener(new PatientAdapter() {
				@Override
				public void patientOpened(PurePatient pat) {
					new PatientAuditRecorder(pat);
				}
			});
		}

		testVersionToShowAboutBox();
		model.ini().openFile();
		model.loadServerSettings();
		model.resumeQueue();
		NP.newPat();
	}
	
	/**
	 * Registers every supported option with its help text and default; a parse error ends the
	 * program through S.fatal instead of returning.
	 */
	private CommandLineProcessor buildCommandLineProcessor(String[] argv) {
		CommandLineProcessor proc = new CommandLineProcessor();
		proc.addBoolean("flash", "enable flash");
		proc.addBoolean("data", "enable flash");
		proc.addBoolean("log", "enable debugging log");
		proc.addString("pat", "open the given patient number", null);
		proc.addBoolean("h", "Show help");
		proc.addBoolean("le", "run in basic level");
		proc.addBoolean("le+", "run in Enhanced level");
		proc.addBoolean("le++", "run in Enhanced Plus level");
		proc.addBoolean("edit", "run in Admin edit only mode");
		proc.addBoolean("zero", "Run erase program", false);
		proc.addString("work", "working directory", null);
		proc.addString("jfn", "jar file name", null);
		proc.addString("ini", "INI file name", null);
		proc.addString("lang", "language to use", "en");
		proc.addBoolean("log-unknown", "log unknown symbols");
		proc.addBoolean("use-symbol-names", "use symbol names instead of values");
		proc.addString("res", "res file directory", null);
		proc.addBoolean("debug", "debugging level");
		proc.addBoolean("login", "prompt for user log in information");

		try {
			proc.parse(argv);
		} catch (CommandLineError e) {
			S.fatal("Error processing command line");
		}
		
		return proc;
	}

	/**
	 * The order matters: the view exists before the ini is attached, and the dispatcher is created
	 * after the initial patient is set up.
	 */
	private void inits(File workDir) {
		MText._selectAll = true;
		JComboTA._ignoreCase = false;
		ReportCharacteristicEvaluator.evaluator = new H4JReportCharacteristicEvaluator();

		ApplicationModelWithPatient model = ApplicationModelWithPatient.model();
		new ApplicationView(this, model);

		model.setIni(Ini.getIniFile(workDir));
		AnalysisApplicationView.getInstance().setStatusBar(new StatusBar());

		getVersion();

		model.setupInitialPatient();

		_dispatcher = new RemoteUICommandDispatcher();

		initEncryption();
		initLogging();
		System.out.println("Post logging");

		// The ".h4j.open" lock is taken only outside testing mode and when the ini flag "mi" is
		// false; exit releases it under the same "mi" check.
		if (! inTestingMode
			&& !(model.ini()
					.set()
					.booleanValue("mi",
							Sect.EFieldReturnBehavior.Fake))) {
			NmsProxy.lockFile(".h4j.open");
		}
		model.ini().setDateFormat();

		// Saved coordinates are ignored when faked or narrower than 10 (a width of 5 counts as
		// unusable). The window is then small in flash mode and centered and maximized otherwise.
		if (HolterApplicationModel.model().ini()._coord._faked
				|| HolterApplicationModel.model().ini()._coord.width < 10) {

			if (Opt.optInstance.isFlash()) {
				setBounds(0, S.hl(5), S.labelWidth(50), S.hl(30));
			} else {
				S.centerWin(this, S.w() - S.labelWidth(10), S.h() - S.hl(10));
				setExtendedState(Frame.MAXIMIZED_BOTH);
			}
		} else {
			setBounds(HolterApplicationModel.model().ini()._coord);
		}
	}

	public static void main(String[] argv) {
		new RemoteFrame(argv);
	}

	public static boolean touchFile(String file) {
		return touchFile(new File(file));
	}

	/**
	 * Opening in append mode creates a missing file and leaves an existing one unchanged; any
	 * IOException yields false.
	 */
	public static boolean touchFile(File file) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ENTERING 'touchFile'");
		}
		try {
			FileWriter fw = new FileWriter(file, true);
			fw.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * While uploading, only Yes (dialog result 0) continues. Full shutdown happens only when the
	 * root shows no component or in debug mode; otherwise only the current windows close, and the
	 * program keeps running.
	 */
	void exit() {
		RemoteApplicationModel model = RemoteApplicationModel.model();
		if (model.isUploading()) {
			String text = Symbol.currently_uploading.getText();
			
			int showConfirmDialog = JOptionPane.showConfirmDialog(this, text, Symbol.confirmExit.getText(), JOptionPane.YES_NO_OPTION);
			if (showConfirmDialog != 0) return;
		}
		if ((ApplicationView.getRoot().getComponent() == null)
				|| (HolterApplicationModel.model().ini().isDebug())) {
			if (!(HolterApplicationModel.model().ini().set().booleanValue(
					"mi", Sect.EFieldReturnBehavior.Fake))) {
				NmsProxy.unlock();
			}
			HolterApplicationModel.model().ini().exit();
			ApplicationModelWithPatient.model().getCurrentPatient().close();
			ApplicationModelWithPatient.model().getCurrentPatient().closeAll();

			S.saveAndExit();
			System.exit(0);
		} else {
			ApplicationView.getRoot().removeCurrentWindows();
		}
	}

	/**
	 * Key bindings go on this frame's root pane whatever component c is, and fire whenever the
	 * window has focus.
	 */
	public void addRightButton(Component c) {
		c.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
				if (Graph.mouseR(e)) {
					ApplicationView.getRoot().mouseRight();
				}
			}
		});

		int[] keys = new int[] { KeyEvent.VK_MINUS, KeyEvent.VK_EQUALS,
				KeyEvent.VK_A, KeyEvent.VK_Q, KeyEvent.VK_W, KeyEvent.VK_NUMPAD0,
				KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD2, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD4,
				KeyEvent.VK_NUMPAD5, KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD8,
				KeyEvent.VK_NUMPAD9, KeyEvent.VK_ADD, KeyEvent.VK_CLEAR, KeyEvent.VK_DOWN,
				KeyEvent.VK_END, KeyEvent.VK_HOME, KeyEvent.VK_INSERT,
				KeyEvent.VK_LEFT, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_PAGE_UP,
				KeyEvent.VK_RIGHT, KeyEvent.VK_SPACE, KeyEvent.VK_SUBTRACT,
				KeyEvent.VK_UP, KeyEvent.VK_F12
		};

		JRootPane root = getRootPane();

		for (int i = 0; i < keys.length; i++) {
			// A final copy per iteration so each listener reports its own key.
			final int key = keys[i];
			int mask = 0;
			ActionListener event = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ApplicationView.getRoot().key(key, e.getModifiers());
				}
			};

			// F12 is bound only with Alt; every other key is bound without modifiers.
			if (key == KeyEvent.VK_F12)
				mask = InputEvent.ALT_MASK;
			root.registerKeyboardAction(event, KeyStroke
					.getKeyStroke(key, mask), JComponent.WHEN_IN_FOCUSED_WINDOW);

			// Home and End also get a Ctrl binding, and Left and Right an Alt binding; the handler
			// passes the event modifiers so the root can tell the variants apart.
			if (key == KeyEvent.VK_HOME || key == KeyEvent.VK_END)
				root
						.registerKeyboardAction(event, KeyStroke
								.getKeyStroke(key, InputEvent.CTRL_MASK),
								JComponent.WHEN_IN_FOCUSED_WINDOW);

			if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_RIGHT)
				root
						.registerKeyboardAction(event, KeyStroke
								.getKeyStroke(key, InputEvent.ALT_MASK),
								JComponent.WHEN_IN_FOCUSED_WINDOW);
		}
	}

	/**
	 * Prints one page covering the whole paper. It sets the print flags and chooses
	 * black-and-white unless PrintColor is on. For an Mdi it marks the data and main graph for
	 * redraw, then takes the snapshot path when either pane is a multi-strip Ecg. It always
	 * returns 0.
	 */
	public int print() {
		PrinterJob pj = PrinterJob.getPrinterJob();
		PageFormat pf = pj.defaultPage();
		Paper pp = pf.getPaper();
		pp.setImageableArea(0, 0, pp.getWidth(), pp.getHeight());
		pj.setPrintable(this);
		pf.setPaper(pp);

		// Always one page, printed by the frame instance with the full-paper format built above.
		pj.setPageable(new Pageable() {
			public int getNumberOfPages() {
				return 1;
			}

			public Printable getPrintable(int pageIndex)
					throws IndexOutOfBoundsException {
				return instance;
			}

			public PageFormat getPageFormat(int pageIndex)
					throws IndexOutOfBoundsException {
				return pf;
			}
		});


		_isPrint = true;
		_isBW = !HolterApplicationModel.model().ini().set().booleanValue(
				"PrintColor", Sect.EFieldReturnBehavior.Fake);

		Morph.setBW(_isBW);

		if (ApplicationView.getRoot().getComponent() instanceof Mdi) {
			Mdi mdi = (Mdi) ApplicationView.getRoot().getComponent();
			Graph graph = mdi.panex();
			Graph graph1 = mdi.panex1();

			ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().setDirty();
			graph.setOld();

			if (((graph instanceof Ecg) && (((Ecg) graph).isMany()))
					|| ((graph1 instanceof Ecg) && (((Ecg) graph1).isMany()))) {
				printDialogMany(pj, mdi);
			} else {
				printDialog(pj, mdi);
			}
		} else {
			printDialog(pj, null);
		}
		return 0;
	}

	/**
	 * Prints only if the user confirms the dialog. Double buffering is off during the print job,
	 * and an error is shown with S.ok. Cleanup runs even after a cancel.
	 */
	void printDialog(PrinterJob pj, Mdi mdi) {
		if (pj.printDialog()) {
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
			try {
				pj.print();
			} catch (Exception e) {
				S.ok(e.toString());
			}
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
		}

		printCleanup(mdi);
	}

	/**
	 * Resets all print state and colour mode, then marks the Mdi for redraw again so the screen
	 * returns to normal drawing.
	 */
	void printCleanup(Mdi mdi) {
		requestFocus();

		_isPrint = false;
		_isBW = false;
		_bi = null;

		Morph.setBW(false);

		if (mdi != null) {
			ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().setDirty();
			mdi.panex().setOld();
		}
	}

	/**
	 * print() only calls this when one pane is a multi-strip Ecg, so the else branch can cast
	 * graph1. Visible strips are marked old before the snapshot.
	 */
	void printDialogMany(final PrinterJob pj, final Mdi mdi) {
		RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);

		Graph graph = mdi.panex();
		Graph graph1 = mdi.panex1();

		Ecg[] many;
		if (graph instanceof Ecg) {
			many = ((Ecg) graph).many();
		} else {
			many = ((Ecg) graph1).many();
			graph1.setOld();
		}

		for (int i = 0; i < many.length; i++) {
			if (!many[i]._m._hide) {
				many[i].setOld();
			}
		}

		// Deferred with invokeLater so the snapshot is taken after events already queued on the
		// event thread; buffering is restored and cleanup runs here, not in the caller.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_bi = getSnap();
				try {
					if (pj.printDialog()) {
						pj.print();
					}
				} catch (Exception e) {
					S.ok(e.toString());
				}
				RepaintManager.currentManager(RemoteFrame.this).setDoubleBufferingEnabled(true);
				printCleanup(mdi);
			}
		});
	}

	/**
	 * Only page 0 exists. With a 54-point margin on each side, content is scaled down only when
	 * wider than the printable width. For example, an imageable width of 612 leaves 504, so a
	 * 1008-wide frame prints at scale 0.5.
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex)
			throws PrinterException {

		if (pageIndex >= 1)
			return Printable.NO_SUCH_PAGE;

		Graphics2D g2 = (Graphics2D) g;
		Component cur = ApplicationView.getRoot().getComponent();

		double margin = 54;

		double scale = 1;
		double pw = pf.getImageableWidth() - margin * 2;
		double w = getWidth();

		NEMDialogBase mdlg = null;

		// An open patient dialog takes priority over a dialog shown in the root, and either one
		// prints itself at its own width.
		if (PatientDialog.isUp()) {
			mdlg = PatientDialog.patDlgSingleton;
		} else if (cur instanceof MDialog) {
			mdlg = (NEMDialogBase) cur;
		}
		if (mdlg != null)
			w = mdlg.getWidth();

		if (w > pw)
			scale = pw / w;

		g2.translate(margin, margin);
		g2.scale(scale, scale);

		if (mdlg != null)
			mdlg.print(g2);
		else {
			// Without a dialog, a header line with the patient name, ID number and print date and
			// time goes at y 0. Below it goes the snapshot at y 18, or a direct paint of the
			// frame.
			g2.setFont(E.Font20);
			g2.drawString(Symbol.ensureSymbol(".PatientName").getText() + ": "
					+ ApplicationModelWithPatient.model().getCurrentPatient().patName() + "     "
					+ Symbol.ensureSymbol(".IdNo").getText() + ": "
					+ ApplicationModelWithPatient.model().getCurrentPatient().sectionZero().fieldValue("IdNo")
					+ "     " + E.Print_Date + " " + MDate.iso() + "  "
					+ MTimeUtils.iso(), 0, 0);

			if (_bi != null) {
				g2.drawImage(_bi, 0, 18, this);
			} else {
				print(g2);
			}
		}

		return Printable.PAGE_EXISTS;
	}

	public void runPatientDialog() {
		RemotePatientDialog.run();
	}

}
