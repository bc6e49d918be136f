/*
 * A modal dialog where the user picks which report sections and which hourly full-disclosure pages
 * go into a report, then prints it or builds a PDF. The constructor reads the patient's
 * "report.mod" field lines into one checkbox table, where a line starting with ';' is off. It
 * reads the minute file's full-disclosure flags into a second table. valid() writes the checkbox
 * states back by adding or stripping leading semicolons, may run the spectral analysis, and saves
 * settings. print1() and acrobat() then run the repgen executable, acrobat() with -noprint
 * followed by JView and the PDF viewer. A countdown armed by the static _printCount flag can call
 * print1() automatically, and a nested Headers dialog copies a stored report header into the
 * Report.Line fields.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.analysis.AnalSave;
import com.prinodex.h4j.analysis.WithLocalCachePatient;
import com.prinodex.jview.JViewMain;
import com.prinodex.share.BackgroundProcessOperation;
import com.prinodex.share.Files;
import com.prinodex.share.Key;
import com.prinodex.share.MDialog;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.Off;
import com.prinodex.share.Parse;
import com.prinodex.share.Report;
import com.prinodex.share.Res;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;
import com.prinodex.share.TableRow;
import com.prinodex.share.UIDescription;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.UIPersister;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

public class ReportsDialog extends MDialog {
	static Logger logger = Logger.getLogger(ReportsDialog.class.getName());
	/**
	 * Number of "LineN" header fields read from each config file, and the column count of the
	 * header table.
	 */
	static final int MaxHdrLines = 5;
	static final String Repgen = "repgen.exe";
	static final String Hview = "hview.exe";
	static final String OutCmd = "out_01.cmd";
	static final String OutPdf = "out_01.pdf";
	static final String NoPrint = "-noprint";
	static final String ViewOnly = "-view";
	static final String Full30 = "30mindisc";
	static final String Full60 = "fuldis";
	static final String PrintAnno = "PrintAnnotate";
	/**
	 * One-shot flag: testCount() arms the countdown only if this is set when the dialog opens,
	 * then clears it.
	 */
	public static boolean _printCount;
	private Timer _timer;
	private JTable _tabRep, _tabFul;
	private RepTableModel _atmRep, _atmFul;
	/**
	 * These arrays are handed directly to the table models, so checkbox edits land here and
	 * valid() reads them from here.
	 */
	private Boolean _chkRep[], _chkFul[];
	private String _colRep[], _colFul[], _ch12;
	/**
	 * For each row of the report table, the field-line index in "report.mod" that the row
	 * controls; kept parallel to _colRep and _chkRep.
	 */
	private List<Integer> _argRep = new ArrayList<Integer>();
	private List<StrList> _headers = new ArrayList<StrList>();
	/**
	 * Indices into _headers, sorted by CompHdr; Header1 maps each displayed row through this
	 * array.
	 */
	private Integer[] _headerInt;
	private JComboBox _summary, _fullMask, _panno;
	private JCheckBox _onRep, _onFul, _full30, _full60;
	private JTextField _count;
	private JButton _butHdr,_acrobat;
	private Report lastReport = null;
	/**
	 * Countdown deadline in S.time() units; 0 when no countdown was armed, -1 once it fired or was
	 * cancelled.
	 */
	private long _time;
	/**
	 * _testSpectral is true only inside valid1(), so only print paths trigger the spectral step;
	 * _noAskSpectral makes that step run without asking during an automatic print.
	 */
	private boolean _isEmpty, _testSpectral, _noAskSpectral;
	Patient patient;

	public ReportsDialog(Patient patient) {
		super(H4JFrame.instance, true);
		this.patient = patient;
		String strRep,strFul,dlg;
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'ReportsDialog'");

		strRep = Symbol.Rep_Table_Col_Rep.getText();
		strFul = Symbol.Rep_Table_Col_Ful.getText();
		// Layout file: "repoxi.ini" for basic, "rep.ini" otherwise, and "repwa.ini" when enhanced,
		// which overrides the others.
		dlg = "$app/rep" + (Opt.optInstance.isBasic() ? "oxi.ini" : ".ini");
		if (Opt.optInstance.isEnhanced())
			dlg = "$app/repwa.ini";
		ApplicationView.getRoot().setComponent(this);
		defaultPanel(dlg, null, patient.key());
		_full30 = _res.findCheckBoxControl("full30");
		_full60 = _res.findCheckBoxControl("full60");
		_onRep = _res.findCheckBoxControl("onRep");
		_onFul = _res.findCheckBoxControl("onFul");
		_acrobat = _res.findButtonControl("acrobat",false);
		JScrollPane scrRep = _res.scroll("scrRep", true);
		JScrollPane scrFul = _res.scroll("scrFul", true);

		// For basic installs the annotation combo loses its first item, and the selection shifts
		// down one (stored 2 shows as 1, stored 0 stays 0). valid() re-inserts "-" and shifts back
		// before saving. Without the combo the setting is forced to 3.
		if (Opt.optInstance.isBasic()) {
			_panno = _res.combo("h.Settings." + PrintAnno, null, null, false);
			if (_panno != null) {
				int ind = Math.max(0, _panno.getSelectedIndex() - 1);
				_panno.removeItemAt(0);
				_panno.setSelectedIndex(ind);
			} else
				patient.getSection("h.Settings").setField(
						PrintAnno, 3L);
		}

		// These fill _chkRep/_colRep, _chkFul/_colFul, the countdown and _headers, and must run
		// before the table models below are built. getRep() also sets the 30/60-minute checkboxes
		// from the section.
		getRep();
		getFul();
		testCount();
		testHist();
		getHeaders();

		// If both lines are active in "report.mod", the 30-minute choice is dropped in favour of
		// the 60-minute one.
		if (_full30.isSelected() && _full60.isSelected()) // only one can be
															// set on
			_full30.setSelected(false);

		_atmRep = new RepTableModel(strRep, _chkRep);
		_atmFul = new RepTableModel(strFul, _chkFul);

		_tabRep = new JTable(_atmRep);
		_tabFul = new JTable(_atmFul);

		_tabRep.setToolTipText(Symbol.Rep_Table_Report.getHelpText());
		_tabFul.setToolTipText(Symbol.Rep_Table_Full.getHelpText());

		scrRep.setViewportView(_tabRep);
		scrFul.setViewportView(_tabFul);

		TableRow tr;
		// The row header lists each section name beside its checkbox. The fixed cell height
		// matches the table row height so labels line up with rows.
		JList lisRep = new JList(_colRep);
		lisRep.setCellRenderer(tr = new TableRow(_tabRep));
		lisRep.setFixedCellHeight(_tabRep.getRowHeight()
				+ _tabRep.getRowMargin() - 1);
		tr.setHorizontalAlignment(SwingConstants.LEFT);
		lisRep.setBackground(_tabRep.getTableHeader().getBackground());
		scrRep.setRowHeaderView(lisRep);

		JList lisFul = new JList(_colFul);
		lisFul.setCellRenderer(new TableRow(_tabFul));
		lisFul.setFixedCellHeight(_tabFul.getRowHeight()
				+ _tabFul.getRowMargin() - 1);
		lisFul.setBackground(_tabFul.getTableHeader().getBackground());
		scrFul.setRowHeaderView(lisFul);

		_fullMask = _res.findComboBoxControl("h.Settings.MaskFull");
		// For two-channel recordings items 2, 4 and 5 are removed, highest index first so the
		// earlier indices stay valid. Item 2 is kept in _ch12 so valid() can append it again when
		// the third remaining item is chosen.
		if (patient.getDCInstance().nChansSt() == 2) {
			int sel = Math.min(2, _fullMask.getSelectedIndex());
			_ch12 = (String) _fullMask.getItemAt(2);
			_fullMask.removeItemAt(5);
			_fullMask.removeItemAt(4);
			_fullMask.removeItemAt(2);
			_fullMask.setSelectedIndex(sel);
		}
		
		/*
		 * Front Page Summary Selector
		 */
		if ((_summary = _res.combo("summary",null,null,false)) != null) {
			Report reports[] = Rules.rulesInstance.getApplicableFrontPages(patient);
			if (reports.length <= 1) {
				_summary.setVisible(false);
				_res.labelO("summary").setVisible(false);
			}	
			else {
				int reportIndex = patient.getFrontPageIndex();
				reportIndex = findSelectedIndex(reports, reportIndex);
				Res.combo(_summary, reports, reportIndex);
				lastReport = (Report) _summary.getSelectedItem();
			}
		}
		
		/*
		 * If this report is locked, then disable some controls
		 */
		if (patient.isLock()) {
			_res.getOKButton().setEnabled(false);
			_res.findButtonControl("viewsum").setEnabled(false);
			//-- If the locked report's PDF does not exist, disable the
			//acrobat button
			if (!patient.getReportPDFFile().exists())
				_acrobat.setEnabled(false);
		}

		
		H4JFrame.instance.centerChildDialog(this);
		
		UIPersister.persist(this,
				ApplicationModelWithPatient.model().getPersistanceCookie("report.dialog"));
		// The timer must start before setVisible, because a modal dialog blocks in setVisible
		// until it closes.
		if (_timer != null)
			_timer.start();
		setVisible(true);
	}
	
	/*
	 * Check the id of the front page against all of the reports
	 * and return the first match; or 0 if none match
	 */
	private int findSelectedIndex(Report reports[], int reportIndex) {
		// Returns the array position, not the report index; e.g. with report indices 4, 7, 9, a
		// reportIndex of 7 gives 1 and 5 gives 0.
		for (int i = 0; i < reports.length; i++) {
			if (reports[i].getIndex() == reportIndex)
				return i;
		}
		return 0;
	}

	public void shutdown() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'shutdown'");
		// Clearing _count makes any timer tick still pending return without printing. _time > 0
		// means the timer exists and is still running, which also avoids touching a null _timer.
		_count = null;
		if (_time > 0) {
			_timer.stop();
		}
		super.shutdown();
		ApplicationView.getRoot().removeDialog();
	}

	private void testCount() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'testCount'");
		// The "count" field is hidden unless this dialog opens with the one-shot flag set.
		_count = _res.findTextControl("count");
		if (!_printCount) {
			_count.setVisible(false);
			return;
		}
		// The deadline is the configured printCount plus one, so with printCount 10 the first
		// tick, which fires at once, shows 11. print1() runs on the first tick where the remainder
		// is negative.
		_time = S.time() + HolterApplicationModel.model().ini().printCount() + 1;
		_printCount = false;
		_timer = new javax.swing.Timer(1000, null);
		_timer.setInitialDelay(0);
		_timer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (logger.isLoggable(Level.FINEST))
					logger.finest("ENTERING 'actionPerformed'");
				// A negative _time means the countdown was cancelled or already fired; a null
				// _count means the dialog was shut down.
				if (_time < 0 || _count == null)
					return;
				long t = _time - S.time();
				if (t < 0L) {
					_timer.stop();
					_time = -1L;
					if (_count != null) {
						// An automatic print runs the spectral analysis without asking the user.
						_noAskSpectral = true;
						print1();
						_noAskSpectral = false;
					}
				} else {
					if (_count != null)
						_count.setText("" + t);
				}
			}
		});

	}

	public boolean action1(String cmd) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'action1'");
		// Any command cancels a running countdown, so touching the dialog prevents the automatic
		// print.
		if (_time > 0L) {
			_timer.stop();
			_time = -1L;
			_count.setVisible(false);
		}

		if (cmd.equals("onrep") || cmd.equals("onful")) {
			boolean rep = cmd.equals("onrep");
			// Writing into the model's array writes straight into _chkRep or _chkFul. Every row
			// takes the state of the matching "all" checkbox, and the tables repaint to show it.
			Object[] o = rep ? _atmRep._obj : _atmFul._obj;
			boolean on = rep ? _onRep.isSelected() : _onFul.isSelected();
			for (int ia = 0; ia < o.length; ia++)
				o[ia] = new Boolean(on);
			_tabRep.repaint();
			_tabFul.repaint();
		} else if (cmd.equals("viewsum")) {
			if (_summary != null)
				patient.setCurrentSummary((Report) _summary.getSelectedItem());
			new RichVerbalSummaryDialog(patient);
			_res.getOKButton().requestFocus();
		} else if (cmd.equals("summary")) {
			testSummaryChanged();
		}
		return true;
	}

	/**
	 * Generate the verbal summary for the given patient.
	 * 
	 * @param patient
	 *            Patient
	 */

	public void generateVerbal(Patient patient) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'generateVerbal'");
		ApplicationView.generateVerbal(patient);
	}

	public boolean action1(Object o) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'action1'");

		// Keeps the 30- and 60-minute options mutually exclusive by clearing the other box when
		// one is checked.
		if (o == _full30 || o == _full60) {
			if (o == _full30 && _full30.isSelected() && _full60.isSelected())
				_full60.setSelected(false);
			if (o == _full60 && _full60.isSelected() && _full30.isSelected())
				_full30.setSelected(false);
		} else if (o == _butHdr) {
			new Headers(this);
		} else if (o == _acrobat) {
			acrobat();
		}
		return true;
	}

	private boolean valid1() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'valid1'");
		// Spectral checking applies only through this wrapper; valid() called on its own skips it.
		_testSpectral = true;
		boolean Result = valid();
		_testSpectral = false;
		return Result;
	}

	void acrobat() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'acrobat'");
		// -1 means the review question was not asked; otherwise 0 reviews the existing PDF and 2
		// cancels.
		int ync = -1;

		File pdf = patient.getReportPDFFile();
		boolean isFile = patient.isReportUpToDate();
		boolean isLock = patient.isLock();
		
		/*
		 * If it's locked, then just launch adobe and skip the other stuff
		 */
		if (isLock && pdf.exists()) {
			NmsProxy.acrobat(pdf.getPath(), 0);
			return;
		}

		// A nonzero result from this probe call ends the action.
		if (NmsProxy.acrobat("", 2) != 0) // no access
			return;
		if (!HolterApplicationModel.model().ini().set().booleanValue(
				"WarnAdobePrint", Sect.EFieldReturnBehavior.Fake)) {
			new AcrobatWarning();
		}

		// The PDF file must be writable before anything is regenerated.
		if (!Files.touchFile(pdf)) {
			JOptionPane.showMessageDialog(null,
				    Symbol.PDF_File_Open.getText());
			return;
		}
		// Asked only when an up-to-date, unlocked report exists; answering 2 stops here.
		if (isFile && false == isLock && (ync = YesOrNoUtil.ync("$YN.PrintReviewOld", null, 0)) == 2)
			return;
		if (!valid1())
			return;
		// Answering 0 opens the existing PDF instead of regenerating it and closes the dialog.
		if (isFile && (isLock || ync == 0)) // Review Existing
		{
			NmsProxy.acrobat(pdf, 0);
			shutdown();
			return;
		}

		if (_isEmpty) {
			S.err("$Err.Report.Empty");
			return;
		}

		// The summary file is written before the report generator runs so it can be included.
		patient.writeVersumFile();

		//-- (use local cache)
		WithLocalCachePatient local = new WithLocalCachePatient(
				patient,OutPdf,OutCmd,"comment.html","verbal.html"
			) {

			@Override
			protected void run(Patient patient) {
				File verbalFile = patient.getVerbalHTMLFile();
				
				// -- See if the verbal summary exists, if not, then generate it
				// with the current summary setting
				if (!verbalFile.exists())
				{
					ReportsDialog.this.generateVerbal(patient);
				}
				Files.touchFile(verbalFile);

				File commentsFile = patient.getCommentHTMLFile();
				if (!commentsFile.exists()) Files.touchFile(commentsFile);

				logger.fine("Launching repgen " + S.dirWork() + Repgen + " -section ALL");
				// -noprint makes repgen build the report without printing; only a successful run
				// sets repgenSuccess, which gates opening the PDF below.
				if (BackgroundProcessOperation.runSynchronously(ReportsDialog.this, patient.key(), 
					"Report Generator", S.dirWork() + Repgen, "-section", "ALL", 
					NoPrint)) {
					
					repgenSuccess = true;
					
					logger.fine("Starting JView");
				}
			}
		};
		local.execute();
		
		// JView runs after the cache step in print mode (setView false), whatever repgen returned.
		JViewMain jview = new JViewMain(patient);
		jview.setView(false); //-- It's a print, not a view!
		logger.finest("JViewMain created.  Calling performWork()");
		if (jview.performWork())
			logger.finest("performWork() completed successfully");
		
		/*-
		 * If repgen did not succeed, don't launch adobe on the report file
		 */
		if (repgenSuccess) {
			NmsProxy.acrobat(pdf.getPath(), 0);
			shutdown();
		}
	}

	/**
	 * Generate a report.
	 * 
	 * preconditions: patient has data
	 * 
	 * @return 0
	 */

	public int print1() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'print1'");
		// valid1() saves the selections and may run or decline the spectral step; a false result
		// stops the print with nothing generated.
		if (valid1()) {
			/*-
			 * Cannot make a report if nothing is selected
			 */
			if (_isEmpty) {
				S.err("$Err.Report.Empty");
			} else {
				// Unlike acrobat(), this call passes no -noprint, and the dialog closes once it
				// returns.
				BackgroundProcessOperation.runSynchronously(this,
						ApplicationModelWithPatient.model().getCurrentPatient().key(),
						"Report Printing", S.dirWork() + Repgen, "-section", "ALL");
				shutdown();
			}
		}
		// The result is 0 on every path.
		return 0;
	}

	void getRep() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'getRep'");
		Sect sect = patient.getSection("report.mod");
		StrList list = new StrList();
		List<Boolean> onOff = new ArrayList<Boolean>();
		int ia;
		// Every field line is offered to addRep, which builds the row lists and may comment out
		// lines that must not appear.
		for (ia = 0; ia < sect.length(); ia++) {
			String fieldLine = sect.findFieldLine(ia);
			addRep(sect, ia, fieldLine, list, onOff);
		}
		_colRep = list.toArrayS();
		_chkRep = onOff.toArray(new Boolean[onOff.size()]);
		// Written so that lines addRep commented out are saved.
		patient.write();
	}

	void addRep(Sect sect, int index, String line, StrList list,
			List<Boolean> onOff) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'addRep'");
		int pos0, pos1;
		Parse p = new Parse(line);
		String name;
		boolean on;
		// A line qualifies only with at least three parsed tokens, the marker text in its first
		// token, and a non-empty bracketed name whose '[' is not the first character.
		if (p.cnt() >= 3 && p.get(0).toLowerCase().indexOf("\u0018mod") > -1
				&& (pos0 = line.indexOf('[')) > 0
				&& (pos1 = line.indexOf(']')) > pos0 + 1) {
			// A leading ';' on the first token means the section is currently off.
			on = !p.get(0).startsWith(";"); // Maybe comment
			name = line.substring(pos0 + 1, pos1).toLowerCase();
			// The 30-minute and full disclosure lines drive the two checkboxes instead of getting
			// a table row.
			if (name.equals(Full30) || name.equals(Full60)) {
				if (name.equals(Full30))
					_full30.setSelected(on);
				else
					_full60.setSelected(on);
			} else if (!Rules.rulesInstance.keepIt(name) || name.equals("anno-mc-cl-table")) {
				if (on)
					sect.rep(index, ";" + line);
				return;
			} else {
				// The row label is the line's last token, prefixed "Med - " for "anno-" sections;
				// e.g. "[anno-x]" ending in "Drugs" shows "Med - Drugs".
				if (name.startsWith("anno-"))
					name = "Med - " + p.get(p.cnt() - 1);
				else
					name = p.get(p.cnt() - 1);
				list.add(name);
				// Records which field line this row controls, so valid() can rewrite it later.
				_argRep.add(new Integer(index));
				onOff.add(new Boolean(on));
			}
		}
	}

	void getFul() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'getFul'");
		// One row per full-disclosure flag, labelled from the recording's starting hour boundary
		// and advancing one hour per row.
		int off = patient.beg().getHourBoundary();
		_chkFul = ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().fullGet();
		_colFul = new String[_chkFul.length];
		for (int ia = 0; ia < _colFul.length; ia++) {
			_colFul[ia] = Off.toStr(off, 14);
			off += Off.hours(1);
		}
	}

	void testHist() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'testHist'");
		// The histogram is computed only when "hist.001" is missing; a failure is shown to the
		// user, not thrown.
		if (S.fileExists(HolterApplicationModel.model().ini()
				.currentPatientFilePath("hist.001")))
			return;
		try {
			AnalSave.hist();
		} catch (Exception e) {
			S.err(e.toString());
		}
	}

	public boolean valid() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'valid'");
		// If the base validation fails, nothing is written back.
		if (!super.valid())
			return false;
		Sect sect = patient.getSection("report.mod");
		String buf, buf1;
		int ind, ia, ib;
		boolean prev, cur, specOn = false;

		// Commits any checkbox still being edited, so its value is in the arrays before they are
		// read.
		S.tableEditSave(_tabRep);
		S.tableEditSave(_tabFul);

		Patient currentPatient = ApplicationModelWithPatient.model().getCurrentPatient();
		currentPatient.getMinuteFile().fullSet(_chkFul);

		_isEmpty = true;
		// For each row the line's current state (no leading ';') is compared with the checkbox.
		// Enabling strips every leading ';' (";;[x" becomes "[x"); disabling adds one. Any checked
		// row clears _isEmpty, and a checked spectrum row sets specOn.
		for (ia = 0; ia < _chkRep.length; ia++) {
			buf = sect.findFieldLine(ind = _argRep.get(ia).intValue());
			buf1 = buf.toLowerCase();
			prev = buf.charAt(0) != ';';
			cur = _chkRep[ia];
			if (cur && buf1.indexOf("[spectrum") > -1)
				specOn = true;
			if (cur)
				_isEmpty = false;
			if (prev != cur) {
				if (cur) {
					for (ib = 0; ib < buf.length(); ib++)
						if (buf.charAt(ib) != ';') {
							buf = buf.substring(ib); // remove leading semicolon
							break;
						}
				} else
					buf = ";" + buf;
				sect.rep(ind, buf);
			}
		}
		// When printing with a spectrum section selected, the analysis runs directly for automatic
		// prints. Otherwise the user is asked, and declining returns false before the settings are
		// saved.
		if (_testSpectral && specOn) {
			if (_noAskSpectral)
				AnalSave.doSpectralRun(currentPatient, 1);
			else if (!AnalSave.spectral(currentPatient, 1)) // don't start printing
				return false;
		}

		// The 30-minute and full disclosure lines follow their checkboxes in the same way, and
		// either one being on counts as content.
		for (ia = 0; ia < sect.length(); ia++) {
			buf = sect.findFieldLine(ia);
			buf1 = buf.toLowerCase();
			if (buf1.indexOf("[30mindisc]") > -1
					|| buf1.indexOf("[fuldis]") > -1) {
				prev = buf.charAt(0) != ';';
				cur = buf1.indexOf("[30mindisc]") > -1 ? _full30.isSelected()
						: _full60.isSelected();
				if (cur)
					_isEmpty = false;
				if (cur == prev)
					continue;
				if (cur) {
					for (ib = 0; ib < buf.length(); ib++)
						if (buf.charAt(ib) != ';') {
							buf = buf.substring(ib); // remove leading semicolon
							break;
						}
				} else
					buf = ";" + buf;
				sect.rep(ia, buf);
			}
		}

		testSummaryChanged();
		// Restores the two-channel mask choice removed in the constructor before the settings are
		// saved.
		if (currentPatient.getDCInstance().nChansSt() == 2) {
			if (_fullMask.getSelectedIndex() == 2) {
				_fullMask.addItem(_ch12);
				_fullMask.setSelectedIndex(3);
			}
		}

		// Re-inserts the "-" item removed in the constructor and shifts the selection back, so the
		// saved index matches the full list.
		if (Opt.optInstance.isBasic() && _panno != null) {
			ind = _panno.getSelectedIndex();
			_panno.insertItemAt("-", 0);
			_panno.setSelectedIndex(ind + 1);
		}

		// Settings are saved through the base dialog, then copied into and written to the
		// application ini.
		super.save();
		patient.hToIni();
		HolterApplicationModel.model().ini().write();
		return true;
	}
	
	private void testSummaryChanged() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'testSummaryChanged'");
		//-- Test if the selected is different than the patients current summary
		//-- if so, then update it and persist it.
		if (_summary == null)
			return;
		// The comparison is by identity with the last seen summary. A change clears the verbal
		// file and reports, stores the new summary and regenerates the verbal text.
		Report report = (Report) _summary.getSelectedItem();
		int ind = _summary.getSelectedIndex();
		if (ind < 0)
			return;
		if (report != lastReport) {
			lastReport = report;
			
			//-- start fresh
			patient.deleteVerbalFile();
			patient.removeReports();
			
			//-- Update patients summary and persist
			patient.setCurrentSummary(report);
			//-- create the actual files
			generateVerbal(patient);

		}

	}

	/**
	 * Single-column model over an array shared with the dialog. The column class comes from row 0,
	 * so Boolean rows render as checkboxes.
	 */
	class RepTableModel extends AbstractTableModel {
		Object _obj[];
		String _colName;

		public int getColumnCount() {
			return 1;
		}

		public Class<? extends Object> getColumnClass(int c) {
			return getValueAt(0, c).getClass();
		}

		public int getRowCount() {
			return _obj.length;
		}

		public Object getValueAt(int r, int c) {
			return _obj[r];
		}

		public boolean isCellEditable(int r, int c) {
			return true;
		}

		public void setValueAt(Object v, int r, int c) {
			_obj[r] = v;
		}

		public String getColumnName(int c) {
			return _colName;
		}

		public RepTableModel(String colName, Object[] obj) {
			_colName = colName;
			_obj = obj;
		}
	}

	static Logger headerLogger = Logger.getLogger(Headers.class.getName());
	private boolean repgenSuccess;

	/**
	 * Select one of the report headers on disk
	 */

	public class Headers extends MDialog {
		final Header1 _hdr1 = new Header1();
		final JTable _hdrTab;
		final ReportsDialog _rep;

		/**
		 * The table overrides row-deselection with a no-op, so once a row is selected it stays
		 * selected.
		 */
		public Headers(ReportsDialog rep) {
			if (headerLogger.isLoggable(Level.FINEST))
				headerLogger.finest("ENTERING 'Headers'");
			_rep = rep;
			_hdrTab = new JTable(_hdr1) {
				public void removeRowSelectionInterval(int x, int y) {
					if (headerLogger.isLoggable(Level.FINEST))
						headerLogger.finest("ENTERING 'removeRowSelectionInterval'");
					return;
				}
			};
			panels();
			setVisible(true);
		}

		/**
		 * Copies the selected header's lines into the parent dialog's "Report.Line1" to
		 * "Report.Line5" fields; does nothing when no row is selected.
		 */
		public void save() {
			if (headerLogger.isLoggable(Level.FINEST))
				headerLogger.finest("ENTERING 'save'");
			int row = _hdrTab.getSelectedRow();
			if (row < 0)
				return;
			int nc = _hdr1.getColumnCount();
			for (int ia = 0; ia < nc; ia++) {
				String val = (String) _hdr1.getValueAt(row, ia);

				JTextField fld = _rep._res.text("Report.Line" + (ia + 1), null, false);
				if (fld != null)
					fld.setText(val);
			}
		}

		void panels() {
			if (headerLogger.isLoggable(Level.FINEST))
				headerLogger.finest("ENTERING 'panels'");
			JPanel pane = new JPanel(new BorderLayout());
			// The list is one row taller than the header count, capped at 10 rows.
			int rows = Math
					.min(10, ReportsDialog.this._headers.size() + 1);
			String list[] = {
			"Title = Title.Rep.Headings", "Field =   3  2    90 " + rows
					+ " Scroll list -",
					"Field =   0 +1.5   e  2.5  \t   Border -    -",
					"Field =  73 --.20 10  1    \t   Button Ok  $Rep.List.Copy",
					"Field = +.5 +0    10  1    \t   Button Can $Text.Cancel" };
			_res = new Res(this, new UIDescription(list));
			JScrollPane scroll = _res.scroll("list", true);
			scroll.setBorder(new EmptyBorder(Res.Inset0));
			scroll.setViewportView(_hdrTab);
			
			_hdrTab.setToolTipText(Symbol.Rep_Headings_List.getHelpText());

			_hdrTab.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_hdrTab.setCellSelectionEnabled(false);
			_hdrTab.setColumnSelectionAllowed(false);
			_hdrTab.setRowSelectionAllowed(true);
			_hdrTab.getTableHeader().setReorderingAllowed(false);
			// Preselects the first header, and a double-click confirms like OK.
			_hdrTab.setRowSelectionInterval(0, 0);
			_hdrTab.setRequestFocusEnabled(false);

			_hdrTab.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (headerLogger.isLoggable(Level.FINEST))
						headerLogger.finest("ENTERING 'mouseClicked'");
					if (e.getClickCount() == 2)
						ok();
				}
			});
			_res.layoutAndFocus(pane);
			_res.center();
			this.getContentPane().add(pane, BorderLayout.CENTER);
		}
	}

	class Header1 extends AbstractTableModel {
		/**
		 * Rows map through _headerInt to the sorted header order. Missing lines show as empty, and
		 * the padding added by getHeaders is trimmed off.
		 */
		final String _fmt = Symbol.Rep_List_Line.getText();

		public int getColumnCount() {
			return MaxHdrLines;
		}

		public Class<? extends Object> getColumnClass(int c) {
			return getValueAt(0, c).getClass();
		}

		public int getRowCount() {
			return _headers.size();
		}

		public boolean isCellEditable(int r, int c) {
			return false;
		}

		public void setValueAt(Object v, int r, int c) {
			return;
		}

		public Header1() {
		}

		public Object getValueAt(int r, int c) {
			StrList list = _headers.get(_headerInt[r].intValue());
			return c < list.size() ? list.getS(c).trim() : "";
		}

		public String getColumnName(int c) {
			// Column titles are the format text filled with the 1-based line number.
			return Format.sprintf(_fmt, new Parameters().add(c + 1));
		}
	}

	private void getHeaders() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'getHeaders'");
		// Without the "repList" button no headers are loaded and _headerInt stays null.
		if ((_butHdr = _res.findButtonControl("repList", false)) == null)
			return;

		String configDir = HolterApplicationModel.model().ini().configDir();
		String files[] = new java.io.File(configDir).list();
		StrList bufs = new StrList();

		// Scans the config directory for valid config files and reads up to five non-blank "LineN"
		// fields from each "p.report" section.
		fileFor: for (int ia = 0; ia < files.length; ia++) {
			String fname = files[ia];
			if (!NP.isConfigFile(fname)) // test for valid name
				continue;

			Key key = new Key(configDir, fname);
			Sect sect = key.getSection("p.report", Key.SST.AllowNullResult);
			StrList list = new StrList();
			StringBuffer sb = new StringBuffer();
			int ib;

			if (sect != null) {
				for (ib = 0; ib < MaxHdrLines; ib++) {
					String fld = sect.fieldValue("Line" + (ib + 1),
							Sect.EFieldReturnBehavior.Null);
					if (S.isBlank(fld))
						continue;
					// Each line is left-justified to 100 characters, so concatenations compare
					// line by line for lines up to that length.
					fld = Format.sprintf("%-100s", new Parameters()
							.add(fld.trim()));
					list.add(fld);
					sb.append(fld);
				}

				if (list.size() > 0) {
					String sb1 = sb.toString();
					// A file whose concatenated header equals one already stored is skipped; e.g.
					// two files both holding "A" and "B" give one entry.
					for (ib = 0; ib < bufs.size(); ib++)
						if (sb1.equals(bufs.getS(ib))) // duplicate entry
							continue fileFor;
					_headers.add(list);
					bufs.add(sb1);
				}
			}
		}
		// With no headers the button is hidden; otherwise the display order is sorted by header
		// text.
		if (_headers.size() < 1)
			_butHdr.setVisible(false);
		else {
			_headerInt = new Integer[_headers.size()];
			for (int ia = 0; ia < _headerInt.length; ia++)
				_headerInt[ia] = new Integer(ia);
			Arrays.sort(_headerInt, new CompHdr());
		}
	}

	class CompHdr implements Comparator<Integer> {
		public int compare(Integer o1, Integer o2) {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("ENTERING 'compare'");
			int i1 = o1.intValue();
			int i2 = o2.intValue();
			StrList list1 = _headers.get(i1);
			StrList list2 = _headers.get(i2);
			StringBuffer sb1 = new StringBuffer();
			StringBuffer sb2 = new StringBuffer();
			int ia;
			for (ia = 0; ia < list1.size(); ia++)
				sb1.append(list1.getS(ia));
			for (ia = 0; ia < list2.size(); ia++)
				sb2.append(list2.getS(ia));
			// Compares the concatenated padded lines, so headers sort by their first line, then
			// the second, and so on.
			return sb1.toString().compareTo(sb2.toString());
		}
	}

	public class AcrobatWarning extends MDialog {
		public AcrobatWarning() {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("ENTERING 'AcrobatWarning'");
			// Shows the "acrobat.print" warning from the shared warning layout; the message area
			// takes the dialog's background colour.
			this.defaultPanel("$app/warning.ini", "acrobat.print",
					HolterApplicationModel.model().ini());
			JTextArea ta = _res.findTextAreaControl("message");
			ta.setText(Symbol.Warn_Adobe_Print_Message.getText());
			ta.setBackground(this.getBackground());
			setVisible(true);
		}
	}
}
