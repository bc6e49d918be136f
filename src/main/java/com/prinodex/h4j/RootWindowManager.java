/*
 * Manages the single analysis window shown in the main frame, together with the command that
 * opened it and the command shown before it. add() tears down the current window and checks the
 * patient's state. It then constructs the window for the requested command and places it either in
 * the frame's center or as a right button, and repaints. A patient listener closes windows when a
 * patient closes or analysis starts, and rebuilds the ECG strip view when the diary changes. Key
 * events are remapped from the numeric keypad and forwarded to the current pane, and printReview()
 * builds arguments for an external report generator and runs it.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.CriticalEventsWindow;
import com.prinodex.h4j.analysis.PageWindow;
import com.prinodex.h4j.analysis.TrendWindow;
import com.prinodex.h4j.analysis.TwelveLeadGraph;
import com.prinodex.h4j.analysis.TwelveLeadStrips;
import com.prinodex.h4j.analysis.TwelveLeadTrends;
import com.prinodex.h4j.analysis.WithLocalCachePatient;
import com.prinodex.jview.JViewMain;
import com.prinodex.share.BackgroundProcessOperation;
import com.prinodex.share.Feature;
import com.prinodex.share.Files;
import com.prinodex.share.MDialog;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Off;
import com.prinodex.share.PurePatient;
import com.prinodex.share.S;
import com.prinodex.share.UnicodeUtils;
import com.prinodex.share.symbol.Symbol;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class RootWindowManager {

	static NMLogger logger = NMLogger.getLogger(RootWindowManager.class);
	/**
	 * The window currently shown, or null when there is none; windows set it through
	 * setComponent() while they are being constructed.
	 */
	private Component _c;

	private boolean _wasMouseRight;
	private ECmd _cmd = ECmd.CmdNone;
	/**
	 * Command of the last removed window; openLast() and mouseRight() use it to return to the
	 * earlier view.
	 */
	private ECmd _cmdPrev;

	Component getComponent()
	{	
		return _c;
	}

	public ECmd cmd()
	{
		return _cmd;
	}
	
	/**
	 * True only when a window is present and it was opened for exactly this command.
	 */
	boolean isLoaded(ECmd cmd)
	{
		return _c != null && cmd == _cmd;
	}

	public void setComponent(Component c)
	{
		_c = c;
	}

	Graph pane()
	{
		// Only Mdi windows have a pane; a dialog or no window gives null.
		return _c instanceof Mdi ? ((Mdi) _c).panex() : null;
	}

	public void reload()
	{
		// Passing true forces a rebuild even though the same command is already loaded.
		add(_cmd, true);
	}

	private boolean _reload;
	boolean wasReload()
	{
		return _reload;
	}
	boolean isCal()
	{
		return _cmd == ECmd.CmdCal;
	}
	public boolean wasMouseRight()
	{
		return _wasMouseRight;
	}
	public void setMouseRight(boolean v)
	{
		_wasMouseRight = v;
	}

	void setCmdPrev(ECmd v)
	{
		_cmdPrev = v;
	}
	public ECmd getPreviousCommand()
	{
		return _cmdPrev;
	}

	public RootWindowManager (ApplicationModelWithPatient model) {
		model.addPatientListener(new PatientAdapter () {

			@Override
			public void patientClosing(PurePatient pat){
				removeCurrentWindows();
			}

			@Override
			public void patientAnalysisStarting(PurePatient pat){
				removeCurrentWindows();
			}

			@Override
			public void patientDiaryChanged(PurePatient patient){
				// Only the ECG strip view depends on the diary here, and it is rebuilt only while
				// it is the loaded window.
				if (isLoaded(ECmd.CmdEcg)) {
					reload();
				}
			}
		});
	}

	public void openLast(ECmd defaultCmd)
	{
		// With no previous command, for example on the first open, the caller's default is used.
		if (_cmdPrev == null)
			add(defaultCmd, true);
		else
			add(_cmdPrev, true);
	}

	public void add (ECmd cmd, boolean reload)
	{
		if (cmd == null)
			return;

		// Stored before any early return, so wasReload() reflects the latest request even when
		// nothing is rebuilt.
		_reload = reload;
		if (PatientDialog.patDlgSingleton != null && H4JFrame.instance != null && H4JFrame.instance.getUICommandDispatcher()._notFaked)
			PatientDialog.patDlgSingleton.shutdown();

		// CmdNone, or the same command without reload, only re-presses the toolbar button; for
		// example, add(CmdPage, false) while the page view is shown keeps the existing window.
		if (cmd == ECmd.CmdNone || !_reload && isLoaded(cmd))
		{
			if (cmd != null)
			{
				if (HolterToolbar.instance != null) HolterToolbar.instance.press(cmd.getName(), true);
				if (cmd == ECmd.CmdEcg && SavedStripsView.isAltern())
				{
					SavedStripsView.t.bar().setAltern();
				}
			}
			return;
		}

		// The old window is removed before the patient checks, so a refused request leaves no
		// window shown.
		removeCurrentWindows();

		// Until the patient is analyzed, only calibration may open; other commands clear the
		// toolbar and stop here.
		if (cmd != ECmd.CmdCal && ApplicationModelWithPatient.model().getCurrentPatient() != null && !ApplicationModelWithPatient.model().getCurrentPatient().isAnalyzed())
		{
			if (HolterToolbar.instance != null) HolterToolbar.instance.press(null, false);
			return;
		}

		Patient currentPatient = ApplicationModelWithPatient.model().getCurrentPatient();
		if (currentPatient == null)
		{
			logger.info("No current patient.  Not dispatching");
			return;
		}

		Off._cur.minMax();

		logger.debug("Setting _cmd to " + _cmd);
		_cmd = cmd;
		// the constructed window registers itself through setComponent()
		switch (cmd)
		{
		case CmdCal:		new CalibrationWindow(currentPatient); break;
		case CmdEcg:		new SavedStripsView(currentPatient); break;
		case CmdPage:		new PageWindow(currentPatient); break;
		case CmdTrend:		new TrendWindow(currentPatient); break;
		case CmdHour:		new IntervalTablesDialog(currentPatient, false); break;
		case CmdReport:		new ReportsDialog(currentPatient); break;
		case CmdBin:		new Bin(currentPatient); break;
		case CmdSig:		new CriticalEventsWindow(currentPatient); break;
		case CmdSup:		new SuperimpositionWindow(currentPatient); break;
		case CmdHRVScatter:		new LorenzPlotWindow(currentPatient); break;
		case Cmd12Strips:	new TwelveLeadStrips(currentPatient); break;
		case Cmd12Trends:	new TwelveLeadTrends(currentPatient); break;
		case Cmd12Graph:	new TwelveLeadGraph(currentPatient); break;
		default:
			_c = null;
			_cmd = ECmd.CmdNone;
			break;
		}
		// If construction did not register a component, for example in the default branch, nothing
		// is placed and the toolbar is not pressed.
		if (_c == null)
			return;

		HolterToolbar.instance.press(cmd.getName(), true);
		// Mdi windows fill the center of the container; any other component goes through
		// addRightButton().
		if (_c instanceof Mdi)
			// TODO should use the H4JFrame to perform this so that it can be done in a Swing Thread.
			H4JFrame._cont.add(_c, "Center");
		else
			H4JFrame.instance.addRightButton(_c);
		H4JFrame.instance.validate();
		H4JFrame.instance.repaint();
		// Cleared after each successful open, so the flag set by mouseRight() lasts only through
		// the open it triggers.
		_wasMouseRight = false;
	}

	/**
	 * Toggles between views. In the 12-lead group (feature active), strips return to the previous
	 * 12-lead view, or to Cmd12Graph if the previous command is outside the group; other 12-lead
	 * views go to strips. Otherwise the page view returns to the previous command, and anything
	 * else goes to the page view. Example: from CmdEcg it dispatches CmdPage, and once the ECG
	 * window is removed, _cmdPrev becomes CmdEcg, so the next call goes back to it.
	 */
	public void mouseRight() {
		_wasMouseRight = true;

		if (Feature.LEAD_12_TRENDS_AND_GRAPHS.isActive() &&
				inInt(_cmd, HolterUICommandDispatcher.L12) > -1) {
			if(_cmd == ECmd.Cmd12Strips) {
				if(_cmdPrev != ECmd.Cmd12Strips) {
					if(_cmdPrev == null || S.inInt(_cmdPrev.ordinal(), HolterUICommandDispatcher.L12) < 0) _cmdPrev = ECmd.Cmd12Graph;
					H4JFrame.instance.getUICommandDispatcher().cmd(_cmdPrev);
				}
			}
			else {
				H4JFrame.instance.getUICommandDispatcher().cmd(ECmd.Cmd12Strips);							
			}			
		}
		else if (_cmd == ECmd.CmdPage) {
			if (_cmdPrev != null && _cmdPrev != ECmd.CmdPage)
				H4JFrame.instance.getUICommandDispatcher().cmd(_cmdPrev);
		}
		else {
			H4JFrame.instance.getUICommandDispatcher().cmd(ECmd.CmdPage);
		}
	}

	/**
	 * Compares the command's ordinal against an int table; a null command is logged and gives -1.
	 */
	private int inInt (ECmd eval, int[] array) {
		if (eval == null)
		{
			logger.error("Called with null command");
			return -1;
		}
		int val = eval.ordinal();

		for (int ia=0; ia<array.length; ia++)
			if (val == array[ia])
				return ia;
		return -1;
	}

	/**
	 * Identity comparison; returns the index of the first match, or -1.
	 */
	public int inInt(ECmd val, ECmd[] array) {
		for (int ia=0; ia<array.length; ia++)
			if (val == array[ia])
				return ia;
		return -1;
	}


	public void removeCurrentWindows()
	{
		// For an MDialog, _cmd and _cmdPrev are left as they are; removeDialog() is the method
		// that resets them without touching the component.
		if (_c == null) return;
		Component c = _c;
		// _c is cleared before teardown, so isLoaded() already reports no window while the old one
		// shuts down.
		_c = null;
		if (c instanceof Mdi) {
			_cmdPrev = _cmd;
			_cmd = ECmd.CmdNone;
			HolterToolbar.instance.press(null, false);
			c.setVisible(false);
			H4JFrame.instance.remove(c);
			H4JFrame.instance.validate();
			H4JFrame.instance.repaint();

			((Mdi) c).shutdown();
			((Mdi) c).setGlobal(false);
			Bar.relNull();
			((Mdi) c).dispose();
		}
		else if (c instanceof MDialog)
		{
			((MDialog) c).ok();
		}
	}

	void removeDialog()
	{
		HolterToolbar.instance.press(null, false);
		_cmdPrev = _cmd;
		_c = null;
		_cmd = ECmd.CmdNone;
	}

	void key(KeyEvent k) {
		// Keypad codes are translated by key0() before dispatch.
		key(key0(k.getKeyCode()), k.getModifiers());
	}

	void			key(int code, int modifiers)
	{
		// With no window, or with Alt held, only F12 and the left and right arrows are handled;
		// every other key is dropped.
		if (_c == null || (modifiers & KeyEvent.ALT_MASK) != 0)
		{
			if (code == KeyEvent.VK_F12) // show and log the current offset
			{
				ApplicationView.getInstance().getStatusBar().text(
					Off._cur.toString());
				S.debug(Off._cur.toString() + " " + Off.toStrRel() + " " + Off._cur._v + " " + S.htoa(Off._cur._v));
				if (HolterApplicationModel.model().ini().fakeTimeBeg() != null)
					HolterApplicationModel.model().ini().set().setField("FakeTime", Off._cur.toString());
			}
			else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_LEFT) {
				// The arrows switch views exactly as a right mouse click does.
				ApplicationView.getRoot().mouseRight();
			}
			return;
		}

		if (_cmd == ECmd.Cmd12Graph) return;

		if (_c instanceof Mdi)
		{
			Mdi mdi = (Mdi) _c;
			// In auto mode, a plain key accepted by autoSpeed() is consumed; any other key stops
			// auto mode and calls setOld() before normal handling. Outside auto mode, minus and
			// '+' are ignored.
			if (Graph.auto())
			{
				if (modifiers == 0 && Graph.autoSpeed(code)) return;

				Graph.setAuto (false);
				mdi.panex().setOld();
			}
			else if (code == KeyEvent.VK_MINUS || code == '+')
				return;

			// In the annotated page view, Q and W step backward and forward, and A logs an
			// addition; the finder is started on first use.
			if (_cmd == ECmd.CmdPage && Opt.optInstance.isAnno() && modifiers == 0 &&
				(code == 'Q' || code == 'W' || code == 'A'))
			{
				if (AnnFind.t==null) AnnFind.run();
				if (AnnFind.t !=null)
				{
					if (code=='A') AnnFind.t.logAdd();
					else AnnFind.t.prevNext(code == 'Q');
				}
				return;
			}

			mdi.scroll().setDrag(false);

			mdi.panex().key0(code, modifiers);
		}
	}

	/**
	 * Maps keypad digits to cursor keys, so that, for example, NUMPAD4 acts as VK_LEFT; all other
	 * codes pass through unchanged.
	 */
	private int key0(int code)
	{
		int result = code;
		switch (result)
		{
		case KeyEvent.VK_NUMPAD0: 	result = KeyEvent.VK_INSERT; 	break;
		case KeyEvent.VK_NUMPAD1:	result = KeyEvent.VK_END; 		break;
		case KeyEvent.VK_NUMPAD2:	result = KeyEvent.VK_DOWN; 		break;
		case KeyEvent.VK_NUMPAD3: 	result = KeyEvent.VK_PAGE_DOWN;	break;
		case KeyEvent.VK_NUMPAD4: 	result = KeyEvent.VK_LEFT; 							break;
		case KeyEvent.VK_NUMPAD5:	result = KeyEvent.VK_CLEAR; 	break;
		case KeyEvent.VK_NUMPAD6: 	result = KeyEvent.VK_RIGHT;	 	break;
		case KeyEvent.VK_NUMPAD7: 	result = KeyEvent.VK_HOME;  	break;
		case KeyEvent.VK_NUMPAD8:	result = KeyEvent.VK_UP; 		break;
		case KeyEvent.VK_NUMPAD9:	result = KeyEvent.VK_PAGE_UP; 	break;

		default: 							 				break;
		}

		return result;
	}

	Ecg ecg(boolean isFatal)
	{
		Graph g = pane();
		Ecg result = null;

		if (g != null && g instanceof Ecg)
			result = (Ecg) g;

		// The caller chooses whether a missing ECG pane is fatal or simply yields null.
		if (result == null && isFatal)
			S.fatal("Rel couldn't find ECG: " + _cmd);

		return result;
	}

	void init(Patient patient)
	{
		PageWindow.init(patient);
		TrendWindow.init(patient);
		Bin.init(patient);
		CriticalEventsWindow.init(patient);
		SuperimpositionWindow.init(patient);
		CalibrationWindow.init(patient);
		LorenzPlotWindow.init(patient);
		TwelveLeadStrips.init(patient);
		TwelveLeadTrends.init(patient);
		TwelveLeadGraph.init(patient);
	}

	public void printReview()
	{
		Patient currentPatient = ApplicationModelWithPatient.model().getCurrentPatient();
		String outFile = HolterApplicationModel.model().ini().currentPatientFilePath("out_01.cmd");		
		String tmpFile = outFile + ".tmp";
		File pdf = new File(new File(outFile).getParent(), "out_01.pdf");

		// Printing stops unless the PDF file can be touched, the current view is in the list
		// below, and the dialog returns a choice.
		if (!Files.touchFile(pdf))
		{
			JOptionPane.showMessageDialog( null, Symbol.PDF_File_Open.getText());
			return;
		}

		ECmd[] good = new ECmd[]{ECmd.CmdEcg, ECmd.CmdPage, ECmd.CmdBin, ECmd.CmdSig};
		if (inInt(_cmd, good) < 0)
		{
			S.beep();
			return;
		}

		new PrintReviewDialog();
		int status;
		// _status is read right after the constructor, which calls setVisible(true); -1 means
		// neither button was chosen.
		if ((status = PrintReviewDialog._status) < 0)
			return;

		int off = Off._cur._v;

		boolean wasPrinted = S.fileExists(outFile);
		int perLine;
		// The page view prints zoomOff/8 per line, capped at twice M1; for example, zoomOff 800
		// and M1 60 give 100, which is under the cap of 120. Other views use M1.
		if (_cmd == ECmd.CmdPage)
		{
			perLine = currentPatient.zoomOff()/8;
			perLine = Math.min(perLine, Off.M1._v*2);
		}
		else
		{
			perLine = Off.M1._v;
		}

		currentPatient.getBeatFile().beat(off);
		String label = Opt.optInstance.isBasic() ? "" : currentPatient.getBeatFile().label();
		// off1 is half the distance from off to the offset of record lastRecNo()+2, and hr is M1
		// divided by it, or 0 when off1 is not positive; for example, M1 6000 and off1 100 give
		// 60.
		int off1 = (
				currentPatient.getBeatFile().off(
						currentPatient.getBeatFile().lastRecNo() + 2)
						- off)/2;
		int hr = off1>0 ? Off.M1._v/off1 : 0;

		int top;
		// With perLine 100 and off 1000, Top gives 950 and Center gives 650 (off - 350); argv0 is
		// clamped at 0.
		if (status==1) // Top
			top = off - perLine/2;
		else
			top = off - perLine*4+perLine/2;

		// An empty label is replaced by two quote characters, so argv3 is never an empty argument.
		if (label.equals(""))
			label = "\"\"";

		final String[] args = new String[]{
				"-section", "PRINT-SCREEN",
				"-argv0",	Integer.toString(Math.max(0, top)),
				"-argv1",	Integer.toString(perLine),
				"-argv2",	Integer.toString(off),
				"-argv3",	UnicodeUtils.instance.escape(label),
				"-argv4",	Integer.toString(currentPatient.getDisplayChannel()),
				"-argv5",	Integer.toString(hr)
		};

		// The patient is written before the external generator runs, so it reads current data.
		currentPatient.write();

		// keep a previously printed command file aside while generating
		if (wasPrinted)
			S.mv(outFile, tmpFile, false);

		new WithLocalCachePatient(currentPatient)
		{
			@Override
			protected void run(Patient patient)
			{
				if (BackgroundProcessOperation.runSynchronously(
						ApplicationView.getInstance().getTopFrame(),
						patient.key(), "Report Generator", S.dirWork()+
						"repgen.exe",
						args))
				{
					JViewMain.print(patient);
				}
			}
		}.execute();

		// After execute() returns, an earlier command file is put back; otherwise the new one is
		// deleted.
		if (wasPrinted)
			S.mv(tmpFile, outFile, false);
		else
			S.rm(outFile);
	}

	/*
	 * PRINT REVIEW DIALOG
	 */
	private static class PrintReviewDialog extends MDialog
	{
		/**
		 * Values written to _status; it is static so that printReview() can read the choice after
		 * the dialog closes.
		 */
		static final int Center = 0;
		static final int Top = 1;

		final JButton _center, _top;
		static int _status = -1;

		public PrintReviewDialog()
		{
			defaultPanel("$app/printreview.ini");
			// Reset on each construction so that a choice from an earlier dialog is not reused.
			_status = -1;

			_center = _res.findButtonControl("center");
			_top = _res.findButtonControl("top");

			setVisible(true);
		}

		@Override
		public boolean action1(Object o)
		{
			// Returns true for every object; only the two buttons set the status and close the
			// dialog.
			if (o == _center || o == _top)
			{
				_status = o==_center ? Center : Top;
				shutdown();
			}
			return true;
		}
	}
}
