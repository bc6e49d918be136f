/*
 * Main window and startup of the Holter application. The constructor parses the command line and
 * sets up the working directory, languages and symbols. It then calls inits, which builds the
 * model, view, dispatcher, native proxy and window bounds, and starts a background tick thread.
 * Next come the license check, menus, window and optional login. Last, it either opens the initial
 * file or runs batch analysis of patients named on the command line. Closing goes through exit.
 * Printing sets the shared static flags _isPrint, _isBW and _bi, which printCleanup resets, and
 * print(Graphics, PageFormat, int) renders a single page from them.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.h4j.analysis.AnalysisApplicationView;
import com.prinodex.h4j.analysis.PatientDialogAnal;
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
import com.prinodex.share.PatientListenerAdapter;
import com.prinodex.share.PurePatient;
import com.prinodex.share.ReportCharacteristicEvaluator;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.TeeOutputStream;
import com.prinodex.share.UserDatabase;
import com.prinodex.share.Variation;
import com.prinodex.share.i18n.LanguageList;
import com.prinodex.share.symbol.HolterLanguageFilter;
import com.prinodex.share.symbol.Symbol;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class H4JFrame extends NEMHolterFrame implements KeyListener, Printable {
	static NMLogger logger = new NMLogger(H4JFrame.class);
	/**
	 * Snapshot image of the window taken by printDialogMany; when non-null, the page renderer
	 * draws it instead of painting the frame, and printCleanup clears it.
	 */
	static BufferedImage _bi = null;
	/**
	 * Set in the constructor; the one-page Pageable built in print() returns it as the Printable.
	 */
	public static H4JFrame instance;
	public static Container _cont;
	static ToolsPanel _toolsPanel;
	/**
	 * When true, inits skips taking the ".h4j.open" lock file.
	 */
	public static boolean inTestingMode = false;

	/**
	 * Every key press is forwarded to the root view, which decides what it means.
	 */
	public void keyPressed(KeyEvent k) {
		ApplicationView.getRoot().key(k);
	}

	public void keyTyped(KeyEvent k) {
	}

	public void keyReleased(KeyEvent k) {
	}

	/**
	 * Both flags are true only between print() and printCleanup; _isBW is true when the
	 * "PrintColor" setting is off.
	 */
	private static boolean _isBW, _isPrint;
	private static UserDatabase userDB;

	static boolean isPrint(){return _isPrint;}
	public static boolean isBW(){return _isBW;}

	public H4JFrame() {
		this(new String[] {});
	}

	public HolterUICommandDispatcher getUICommandDispatcher() {
		return (HolterUICommandDispatcher) _dispatcher;
	}
	/**
	 * Installs a HolterApplicationModel on first use, so every later call returns the same shared
	 * model.
	 */
	ApplicationModelWithPatient getModel() {
		if (!ApplicationModelWithPatient.hasModel()) {
			ApplicationModelWithPatient.setModel(new HolterApplicationModel());
		}
		return ApplicationModelWithPatient.model();
	}

	H4JFrame(String[] argv) {
		_title = "Holter 5";
		// Parsing runs first; on a parse error or -h the process exits before any window or state
		// is created.
		final CommandLineProcessor cmdLine = this.buildCommandLineProcessor(argv);
		instance = this;
		S.setTopFrame(this);
		// The work option is applied before the language list is loaded and before S.init0 runs.
		if (cmdLine.getStringOption("work").isSet())
			S.setWorkdir(cmdLine.getStringOption("work").getValue());
		LanguageList.setDefaultAvailable(LanguageList.load(S
				.getLanguageDir(), new HolterLanguageFilter()));
		S.init0(cmdLine);
		// A missing ini file or a ".newInstall" marker in the work directory runs util.jar, or
		// reports it missing, and then always ends the process with status 0.
		if (!S.fileExists(S.iniFname())
				|| S.fileExists(S.dirWork(), ".newInstall")) {
			logger.debug("New install -- invoking util.jar");
			if (S.fileExists(S.dirWork() + "util.jar")) {
				S.jexec("util", false, null);
			} else
				S.err("Not found: "
						+ S.normalizePathSeparators(S.dirWork()
								+ "util.jar"));
			System.exit(0);
		}
		final BuildInfo bi = BuildInfo
				.getInstance(S.getWorkingFile("release.properties"));
		Symbol.setSubstitutionMap(bi.getSubstitutionMap());
		S.initializeSymbols("h4j", new HolterLanguageFilter());
		// inits creates _dispatcher, which the Menu built below needs.
		inits(S.getWorkingDir());
		
		logger.info("Starting H4J build number " + bi.getBuildNumber() + " " +
				bi.getBuildNumber() + " on Java version " +
				System.getProperty("java.version"));

        logger.info("Dongle # " + Opt.optInstance.getDongleSerialNumber());
		// An unlicensed variation is fatal; the return stops the constructor before any menu or
		// window is built.
		if (Opt.optInstance.getVariation() == Variation.UNLICENSED) {
			final String message =  Symbol.No_Valid_License.getText();
			S.fatal(message);
			return;
		}
		Menu.menuInstance = new Menu(_dispatcher, Opt.optInstance
				.getMenuIniFileName());
		Opt.optInstance.setMenuOptions(Menu.menuInstance);
		_cont = getContentPane();
		_cont.add(_toolsPanel = new ToolsPanel(), BorderLayout.NORTH);
		_cont.add(ApplicationView.getInstance()
				.getStatusBar(), BorderLayout.SOUTH);
		// The window manager's close is disabled so the window listener below can route closing
		// through exit() and its cleanup.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addRightButton(this);
		addKeyListener(this);
		this.getRootPane().setJMenuBar(Menu.menuInstance);
		setContentPane(_cont);
		setVisible(true);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
        // The user database lives in the working directory
        final File userDBFile = new File(new File(S.dirWork()), "user.db");
        // Marked ready only after the window is visible and its listeners are attached.
        _dispatcher._ready = true;
        try{
        	userDB = new UserDatabase(userDBFile);
        }catch(IOException ioe){
        	//Fail, since we cant read the file...
        	S.fatal("Cannot acces user database " + userDBFile.getAbsolutePath());
        }
        // With -login, a missing user after the dialog is fatal; each patient opened afterwards
        // gets a PatientAuditRecorder.
        if(cmdLine.getOption("login").getValue().equals(Boolean.TRUE)){
        	final LoginDialog dialog = new LoginDialog(this, userDB);
        	dialog.setRegisterNewUsers(true);
        	dialog.setVisible(true);
        	currentUser = dialog.getUser();
        	if(currentUser == null){
        		S.fatal("Login required");
        	}
        	
        	ApplicationModelWithPatient.model().addPatientListener(new PatientAdapter(){
        		public void patientOpened(PurePatient pat){
        			new PatientAuditRecorder(pat);
        		}
        	});
        }

		testVersionToShowAboutBox();
		final ApplicationModelWithPatient model = HolterApplicationModel.model();
        CommandLineOption<Boolean> ap = cmdLine.getBooleanOption("autoprocess");
        // Batch mode: the program arguments form a queue of patients. Each completed analysis
        // counts a failure when the status is not 1 and then starts the next patient. When the
        // queue is empty, the process exits with the failure count as its code, so 3 patients with
        // 1 failure exit with 1.
        if(ap.isSet()){
        	final AtomicInteger failures = new AtomicInteger();
        	final Queue<String> files = new LinkedList<String>();
        	files.addAll(Arrays.asList(cmdLine.getProgramArguments()));
        	// Turns off the patient dialog so batch analysis can run without a prompt.
        	ApplicationView.getInstance().setRunPatientDialog(false);
        	model.addPatientListener(new PatientListenerAdapter() {
        		public void patientAnalysisComplete(PurePatient pat) {
        			if(pat.getStatus() != 1){
        				failures.incrementAndGet();
        			}
        			String s = files.poll();
        			if (s == null) {
        				// Exit is deferred to the event thread instead of running inside the
        				// listener callback.
        				SwingUtilities.invokeLater(new Runnable() {
        					public void run() {
        						exit(failures.get());
        					}
        				});
        			} else {
        				launchAnalysis(s);
        			}
        		}
        	});
        	// With no patient arguments nothing is launched and the window stays open.
        	if (files.size() > 0) {
        		launchAnalysis(files.poll());
        	}
        } else {
        	model.ini().openFile();		
        }
	}

	/**
	 * A path that is not a directory is replaced by its parent, so a file inside a patient folder
	 * selects that folder. Analysis is queued on the event thread after the patient is made
	 * current.
	 */
	private void launchAnalysis(String sFile) {
		File file = new File(sFile);
		if (!file.isDirectory()) {
			file = file.getParentFile();
		}
		final ApplicationModelWithPatient model = HolterApplicationModel.model();
		model.makeCurrentPatient(file.getAbsolutePath());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Anal.go(false, model.getCurrentPatient());
			}
		});
	}

	private CommandLineProcessor buildCommandLineProcessor(String[] argv) {
		final CommandLineProcessor proc = new CommandLineProcessor();
		proc.addBoolean("log", "enable debugging log");
		proc.addString("pat", "open the given patient number", null);
		proc.addBoolean("h", "Show help");
		proc.addBoolean("le", "run in basic level");
		proc.addBoolean("le+", "run in Enhanced level");
		proc.addBoolean("le++", "run in Enhanced Plus level");
		proc.addBoolean("edit", "run in Admin edit only mode");
		proc.addString("work", "working directory", null);
		proc.addBoolean("zero", "Run erase program", false);
		proc.addString("lang", "language to use", "en");
		proc.addBoolean("log-unknown", "log unknown symbols");
		proc.addBoolean("use-symbol-names", "use symbol names instead of values");
		proc.addBoolean("debug", "debugging level");
		proc.addBoolean("login", "prompt for user log in information");
		proc.addBoolean("autoprocess", "automatically process the patients given on the command line");
		try {
			proc.parse(argv);
		} catch (CommandLineError e) {
			// Usage and errors are rendered to a string so they can be shown in a dialog before
			// exiting with status 1.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final PrintStream ps = new PrintStream(baos);
			proc.usageAndErrors(ps);
			ps.close();
			JOptionPane.showMessageDialog(null, new String(baos.toByteArray()));
			System.exit(1);
		}
		if (proc.getOption("h").isSet()) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final PrintStream ps = new PrintStream(baos);
			proc.usageAndErrors(ps);
			ps.close();
			JOptionPane.showMessageDialog(null, new String(baos.toByteArray()));
			proc.usage();
			System.exit(0);
		}
		return proc;
	}

	/**
	 * The order matters: the model gets its ini before setupInitialPatient, and the dispatcher,
	 * encryption and logging are set up before the native proxy is initialised and registered.
	 */
	private void inits(File workDir) {
		MText._selectAll = true;
		JComboTA._ignoreCase = false;
		ApplicationModelWithPatient model = getModel();
		ReportCharacteristicEvaluator.evaluator = new H4JReportCharacteristicEvaluator();
		new AnalysisApplicationView(this, (HolterApplicationModel) model);
		model.setIni(Ini.getIniFile(workDir));

		AnalysisApplicationView.getInstance()
				.setStatusBar(new StatusBar());
		getVersion();
		model.setupInitialPatient();

		_dispatcher = new HolterUICommandDispatcher();
		initEncryption();
		initLogging();

		// The lock is skipped in testing mode or when the "mi" setting is true; exit() unlocks
		// under the same "mi" condition.
		if (!inTestingMode && !HolterApplicationModel.model().ini().set().booleanValue("mi",
				Sect.EFieldReturnBehavior.Fake))
			NmsProxy.lockFile(".h4j.open");
		NmsProxy.init(S.dirWork(), HolterApplicationModel.model().ini()
				.fname());
		NmsProxy.reg(Opt.optInstance.reg(), Opt.optInstance.network(), Opt.optInstance.regBits());
		NmsProxy.date();
		HolterApplicationModel.model().ini().setDateFormat();
		NmsProxy.time(HolterApplicationModel.model().ini().set().fieldValue("override24", Sect.EFieldReturnBehavior.Null));
		// Stored coordinates are used only when they are real and at least 10 wide. Otherwise
		// flash mode gets a fixed narrow bounds, and other modes are centred and then maximized.
		if (HolterApplicationModel.model().ini()._coord._faked
				|| HolterApplicationModel.model().ini()._coord.width < 10) {
			if (Opt.optInstance.isFlash()) {
				setBounds(0, S.hl(5), S.labelWidth(50), S.hl(30));
			} else {
				S.centerWin(this, S.w() - S.labelWidth(10), S.h()
						- S.hl(10));
				setExtendedState(Frame.MAXIMIZED_BOTH);
			}
		} else {
			setBounds(HolterApplicationModel.model().ini()._coord);
		}
		startTick();
	}

	private Thread timerThread;
	
	/**
	 * Guarded so that repeated calls start only one thread.
	 */
	private void startTick() {
        if (timerThread != null)
            return;

        // Calls the native tick every 15 seconds; if the native method cannot be linked, the
        // thread prints a message and ends.
        timerThread = new Thread("Tick Timer") {
                public void run() {
                    try {
                        while (true) {
                            NmsProxy.tickCount();
                            try {
                                Thread.sleep(15000);
                            } catch (InterruptedException e) {
                            }
                        }
                    } catch (UnsatisfiedLinkError e) {
                        System.err.println("Using old version of jnms.dll.  Please update to newer version.");
                        return;
                    }
                }
            };
        // Daemon, so this endless loop never keeps the JVM alive after the main work ends.
        timerThread.setDaemon(true);
        timerThread.start();
    }

	public static void main(String argv[]) {
		// Runs before anything else so that all later console output is also written to the files.
		captureOutput();

		// Java versions above 1.6 get the legacy merge sort property. For example, "1.8.0_292" has
		// part 1 equal to 1 and part 2, 8, above 6, so it returns true, and "11.0.2" already wins
		// on its first part.
		if(isVersionGreater("1.6", System.getProperty("java.version"))) {
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		}
		new H4JFrame(argv);
	}

    /**
     * Compares numeric dot-separated parts left to right and returns true only if value is
     * strictly higher. A null reference returns true even when value is also null. A non-numeric
     * reference part returns true before the value part is read. When the shorter list is used up
     * with all parts equal, it returns false, so "1.6" and "1.6.0" compare as not greater.
     */
    static boolean isVersionGreater(String reference, String value){
    	if (null == reference) {
    		return true;
    	}
    	if (null == value) {
    		return false;
    	}
    	final String[] aRef = reference.split("\\.");
    	final String[] aValue = value.split("\\.");
    	for (int i=0;i<aRef.length && i<aValue.length;i++)
    	{
    		int r;
    		try {
    			r = Integer.parseInt(aRef[i]);
    		} catch (NumberFormatException e) {
    			return true;
    		}
    		int v;
    		try {
    			v = Integer.parseInt(aValue[i]);
    		} catch (NumberFormatException e) {
    			return false; // value = 1.a (can't parse)
    		}
    		if (v > r) // value declares a higher version
    			return true;
    		if (v < r)
    			return false;
    	}
    	return false; // reference = 1.7, value = 1.6
    }
    
	/**
	 * Tees stdout and stderr to files in the current directory, which are truncated each run. If a
	 * file cannot be opened, the stack trace is printed and that stream is left unchanged.
	 */
	private static void captureOutput() {
        try {
	        FileOutputStream fos =
                new FileOutputStream("holter-stdout.txt");
            System.setOut(new TeeOutputStream(System.out, fos));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
	        FileOutputStream fos =
                new FileOutputStream("holter-stderr.txt");
            System.setErr(new TeeOutputStream(System.err, fos));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

	void exit() {this.exit(0);}
	
	/**
	 * The shutdown order is: release the lock, close the ini, close the current patient, and shut
	 * down the native proxy. Then util runs quietly if iText.jar is present, and last
	 * S.saveAndExit ends with the given code.
	 */
	void exit(int code) {
		final ApplicationModelWithPatient model = ApplicationModelWithPatient.model();
		if (!model.ini().set().booleanValue("mi", Sect.EFieldReturnBehavior.Fake)) {
			NmsProxy.unlock();
		}
		model.ini().exit();
		model.getCurrentPatient().close();
		NmsProxy.exit();
		if (S.fileExists(S.javaExtDir(), "iText.jar"))
			S.jexec("util", false, "-quiet");
		S.saveAndExit(code);
	}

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
				// Only a release that Graph.mouseR accepts triggers the root view's right-button
				// action.
				if (Graph.mouseR(e)) {
					ApplicationView.getRoot().
							mouseRight();
				}
			}
		});
		// Each key is bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so it reaches the root
		// view whichever child has focus. Modifiers are passed through.
		int keys[] = { '-', '=', 'A', 'Q', 'W', '`', 'a', 'b', 'c', 'd', 'e',
				'f', 'g', 'h', 'i', 'k', '\f', '(', '#', '$', 155, '%', '"',
				'!', '\'', ' ', 'm', '&', '{' };
		JRootPane root = getRootPane();
		for (int ia = 0; ia < keys.length; ia++) {
			final int key = keys[ia];
			int mask = 0;
			ActionListener event = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ApplicationView.getRoot().
                    		key(key, e.getModifiers());
				}
			};
			// '{' is bound only with Alt; every other key gets a plain binding first.
			if (key == '{'){
				mask = InputEvent.ALT_MASK;
			}
			root.registerKeyboardAction(event, KeyStroke.getKeyStroke(key, mask),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
			if (key == '$' || key == '#') {
				root.registerKeyboardAction(event, KeyStroke.getKeyStroke(key,
						InputEvent.CTRL_MASK),
						JComponent.WHEN_IN_FOCUSED_WINDOW);
			}
			if (key == '%' || key == '\'') {
				root.registerKeyboardAction(event, KeyStroke.getKeyStroke(key,
						InputEvent.ALT_MASK),
						JComponent.WHEN_IN_FOCUSED_WINDOW);
			}
		}
	}

	class ToolsPanel extends JPanel {
		public HolterToolbar toolbar;

		ToolsPanel() {
			setLayout(new BorderLayout());
			add(toolbar = new HolterToolbar(), BorderLayout.NORTH);
		}
	}

	/**
	 * Prints one page on the default paper with the imageable area widened to the full sheet.
	 * Rendering is monochrome unless "PrintColor" is set. If the root component is an Mdi, the
	 * patient data is marked dirty and the main graph is set old before printing. When either pane
	 * is a multi-lead Ecg, the snapshot path is used. It always returns 0.
	 */
	public int print() {
		final PrinterJob pj = PrinterJob.getPrinterJob();
		final PageFormat pf = pj.defaultPage();
		Paper pp = pf.getPaper();
		pp.setImageableArea(0, 0, pp.getWidth(), pp.getHeight());
		pj.setPrintable(this);
		pf.setPaper(pp);
		pj.setPageable(new Pageable() {
			public int getNumberOfPages() {
				return 1;
			}

			public Printable getPrintable(int pi)
					throws IndexOutOfBoundsException {
				return instance;
			}

			public PageFormat getPageFormat(int pi)
					throws IndexOutOfBoundsException {
				return pf;
			}
		});
		_isPrint = true;
		_isBW = !HolterApplicationModel.model().ini().set()
				.booleanValue("PrintColor", Sect.EFieldReturnBehavior.Fake);
		Morph.setBW(_isBW);
		if (ApplicationView.getRoot().getComponent() instanceof Mdi) {
			Mdi mdi = (Mdi) ApplicationView.getRoot().getComponent();
			Graph graph = mdi.panex();
			Graph graph1 = mdi.panex1();
			ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance()
					.setDirty();
			graph.setOld();
			if ((graph instanceof Ecg && ((Ecg) graph).isMany())
					|| (graph1 instanceof Ecg && ((Ecg) graph1).isMany()))
				printDialogMany(pj, mdi);
			else
				printDialog(pj, mdi);
		} else {
			printDialog(pj, null);
		}
		return 0;
	}

	void printDialog(PrinterJob pj, Mdi mdi) {
		// Double buffering is off only while the job prints. Cleanup runs whether the user
		// confirms or cancels.
		if (pj.printDialog()) {
			RepaintManager.currentManager(this)
					.setDoubleBufferingEnabled(false);
			try {
				pj.print();
			} catch (Exception e) {
				S.ok(e.toString());
			}
			RepaintManager.currentManager(this)
					.setDoubleBufferingEnabled(true);
		}
		printCleanup(mdi);
	}

	/**
	 * Restores normal screen state: clears the print flags and snapshot, turns monochrome off, and
	 * forces the main graph to be set old again.
	 */
	void printCleanup(Mdi mdi) {
		requestFocus();
		_isPrint = false;
		_isBW = false;
		_bi = null;
		Morph.setBW(false);
		if (mdi != null) {
			ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance()
					.setDirty();
			mdi.panex().setOld();
		}
	}

	void printDialogMany(final PrinterJob pj, final Mdi mdi) {
		RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
		Graph graph = mdi.panex();
		Graph graph1 = mdi.panex1();
		Ecg many[];
		// Takes the multi-lead set from the main pane if it is an Ecg, otherwise from the second
		// pane; only visible leads are set old.
		if (graph instanceof Ecg) {
			many = ((Ecg) graph).many();
		} else {
			many = ((Ecg) graph1).many();
			graph1.setOld();
		}
		for (int ia = 0; ia < many.length; ia++) {
			if (!many[ia]._m._hide) {
				many[ia].setOld();
			}
		}
		// The snapshot is taken in a later event, after events already queued, and print() then
		// draws it instead of repainting the frame.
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
					RepaintManager.currentManager(
							H4JFrame.this).
							setDoubleBufferingEnabled(true);
					printCleanup(mdi);
			}
		});
	}

	public int print(Graphics g, PageFormat pf, int pi)
			throws PrinterException {
		// Only page index 0 exists.
		if (pi >= 1)
			return Printable.NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D) g;
		Component cur = ApplicationView.getRoot().getComponent();
		// Margins are 54 units, which is three quarters of an inch in 1/72-inch page units, and
		// content is scaled down only when it is wider than the printable width. For example, a
		// 612-wide page leaves 612 - 108 = 504, so a 1260-wide frame prints at scale 0.4.
		double margin = 54, scale = 1;
		double pw = pf.getImageableWidth() - margin * 2;
		double w = getWidth();
		NEMDialogBase mdlg = null;
		// An open patient dialog, or a root component that is an MDialog, is printed by itself,
		// sized to its own width.
		if (PatientDialog.isUp())
			mdlg = PatientDialog.patDlgSingleton;
		else if (cur instanceof MDialog) {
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
			g2.setFont(E.Font20);
			// The header line has its baseline at y 0 and the body starts at y 18, below it.
			g2.drawString(Symbol.ensureSymbol(".PatientName").
					getText()
					+ ": "
					+ ApplicationModelWithPatient.model().getCurrentPatient().patName()
					+ "     "
					+ Symbol.ensureSymbol(".IdNo").getText()
					+ ": "
					+ ApplicationModelWithPatient.model().getCurrentPatient().sectionZero()
							.fieldValue("IdNo") + "     "
					+ E.Print_Date + " " + MDate.iso() + "  "
					+ MTimeUtils.iso(), 0, 0);
			if (_bi != null)
				g2.drawImage(_bi, 0, 18, this);
			else
				print(g2);
		}
		return Printable.PAGE_EXISTS;
	}

	public void runPatientDialog() {
		PatientDialogAnal.run();
	}
}
