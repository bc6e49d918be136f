/*
 * A Swing status strip that shows a transient and a permanent message label, an upload progress
 * bar and a patient directory drop-down with previous/next buttons. The constructor copies the
 * model's patient list into the combo and registers for patient-opened events, so the selection
 * follows patients opened elsewhere. Picking an entry, directly or through the buttons (which
 * select by index and so fire the combo's action event), applies any open patient dialog and asks
 * the model to make that patient current, reverting the selection if that is refused. The three
 * popup callbacks share a flag that decides whether a closing popup is reopened.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.plugins.StatusBarPlugin;
import com.prinodex.h4j.remote.SendStatusListener;
import com.prinodex.share.BuildInfo;
import com.prinodex.share.ConditionCancelException;
import com.prinodex.share.NMLogger;
import com.prinodex.share.PatientList;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.PurePatient;
import com.prinodex.share.Res;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.ExtensibleDefaultListCellRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class StatusBar extends JPanel implements 
								 ActionListener,
								 PopupMenuListener,
								 ItemListener,
								 SendStatusListener
{
	static NMLogger logger = NMLogger.getLogger(StatusBar.class);

	/**
	 * Total character width of one formatted drop-down row, split between the directory and name
	 * columns by getFormatString.
	 */
	private final int DIRECTORY_DROP_DOWN_CHARACTER_WIDTH = 40;

	/**
	 * Copy of the patient list taken once at construction; its indices match the combo's, so
	 * findNextPatient and the first/last checks use its size as the bound.
	 */
	private final Vector<PatientListEntry> _list = new Vector<PatientListEntry>();
	private final JLabel _text = new JLabel(S.strSet('M', 25), JLabel.LEFT);;
	private final JLabel _perm = new JLabel(S.strSet('M', 30), JLabel.LEFT);
	private final JProgressBar _progress = new JProgressBar();
	private final JComboBox<PatientListEntry> _dir;
	private final JButton _prev;
	private final JButton _next;

	/**
	 * Last selection that was accepted; actionPerformed ignores action events whose selection
	 * equals it, which is what makes the programmatic reverts and setCurrentPatient's selection
	 * harmless.
	 */
	private PatientListEntry previousEntry;
	private boolean _pageScreenDirectoryPopupShouldBeVisible = false;
	/**
	 * Records whether the most recent message on either label was an error.
	 */
	private boolean isError;
	private ApplicationModelWithPatient model;

	public void text(String msg) 		{tp(_text, msg, false, false);}
	void textNow(String msg) 			{tp(_text, msg, true, false);}
	       void error(String msg) 		{tp(_text, msg, false, true);}
	public void blank()             	{tp(_text, " ", false, false);}
	public void working() 				{textNow(S.workingStr());}

	void perm(String msg) 	{tp(_perm, msg, false, false);}
	void permErr(String msg){tp(_perm, msg, false, true);}
	void permBlank()      	{tp(_perm, " ", false, false);}

	void blankBoth()		{blank(); permBlank();}

	JComboBox dir()			{return _dir;}

	public StatusBar() {
		super(new FlowLayout(FlowLayout.LEFT, 1, 0));

		JButton sep1 = new JButton(" ")
		{
			@Override
			public Insets getInsets() {return Res.Inset0;}
		};

		int permH = _perm.getPreferredSize().height;

		// Freezes each label's preferred size at its initial text, so later messages of other
		// lengths do not resize the bar.
		_perm.setPreferredSize(_perm.getPreferredSize());
		_text.setPreferredSize(_text.getPreferredSize());

		BuildInfo info = BuildInfo.getInstance(S.getWorkingFile("release.properties"));

		_text.setText(info.getManufacturerLong());
		_perm.setText("");

		_pageScreenDirectoryPopupShouldBeVisible = false;
		model = ApplicationModelWithPatient.model();
		String fmt = getFormatString(DIRECTORY_DROP_DOWN_CHARACTER_WIDTH, model.ini().maxDirnameWidth());
		PatientList patientList = model.getPatientList();
		_list.addAll(patientList);

		//Create the combo box
		_dir = new JComboBox<PatientListEntry>(_list);
        _dir.setRenderer(new ExtensibleDefaultListCellRenderer<PatientListEntry>(){
        	@Override
			protected String getValueLabel(PatientListEntry value) {
        				// Entries whose status is below 1 get a '*' marker in the first column.
        				return String.format(fmt, 
								value.getStatus() < 1 ? '*' : ' ',
									value.getDir(),
									value.getPatientName());
        		}
        });
        _dir.addActionListener(this);
        _dir.setFont(E.FontFixed);
        // Visible rows: 35 when the height value is at most 768, 55 from 1200 up, and 45 in
        // between.
        _dir.setMaximumRowCount(
        		S.h() <= 768  ? 35 :
				S.h() >= 1200 ? 55 :
								  45);
        _dir.addPopupMenuListener(this);
        _dir.addItemListener(this);
        // The combo and both buttons take the permanent label's height so the row stays even.
        Dimension d1 = _dir.getPreferredSize();
        d1.height = permH;
        _dir.setPreferredSize(d1);


        _prev = new JButton("<<")
		{
			@Override
			public Insets getInsets() {return new Insets(0, 6, 0, 6);}
		};

		_next = new JButton(">>")
		{
			@Override
			public Insets getInsets() {return _prev.getInsets();}
		};


		d1 = _prev.getPreferredSize();
        d1.height = permH;
        _prev.setPreferredSize(d1);
        d1 = _next.getPreferredSize();
        d1.height = permH;
        _next.setPreferredSize(d1);

        _prev.setToolTipText(Symbol.Patient_Prev.getHelpText());
        _next.setToolTipText(Symbol.Patient_Next.getHelpText());

        _prev.addActionListener(this);
        _next.addActionListener(this);

		_progress.setMinimum(0);
		_progress.setMaximum(100);
		_progress.setStringPainted(true);
		_progress.setVisible(false);


        setBorder(BorderFactory.createLoweredBevelBorder());

		add(_text);
		add(sep1);
		addPlugins(model);
        add(_perm);

        add(_progress);

        add(_dir);
        add(_prev);
        add(_next);

		// Keeps the drop-down in step when a patient is opened by any other path.
		model.addPatientListener(new PatientAdapter() {
					@Override
					public void patientOpened(PurePatient pat) {
						setCurrentPatient(pat);
					}
		});

	}

	private void addPlugins(ApplicationModelWithPatient model) {
		for (StatusBarPlugin p : model.ini().getPlugins(StatusBarPlugin.class))
		{
			add(p.getStatusComponent());
		}
	}

	/**
	 * The directory column is the directory width plus 2, capped at 20, and the name column takes
	 * the rest; e.g. maxDirWidth 10 with total 40 gives "%c%-12s %-28s", while maxDirWidth 30
	 * gives "%c%-20s %-20s".
	 */
	private String getFormatString(int maxTotalWidth, int maxDirWidth) {
		int dirWith = Math.min(20, maxDirWidth + 2);
		return
			  "%c%-"   + dirWith
			+ "s %-" + (maxTotalWidth - dirWith)
			+	    "s"
		;
	}

	/**
	 * Finds the entry by directory with a linear scan; previousEntry is set before selecting, so
	 * the resulting action event is ignored rather than reopening the patient. A missing entry
	 * only logs and warns.
	 */
	protected void setCurrentPatient(PurePatient pat) {
		File patientDir = pat.getPatientDir();
		ComboBoxModel<PatientListEntry> model = _dir.getModel();
		for (int i = 0; i <  model.getSize(); i++)
		{
			PatientListEntry entry = model.getElementAt(i);
			if (entry.getDir().equals(patientDir)) {
				previousEntry = entry;
				_dir.setSelectedItem(entry);
				return;
			}
		}
		logger.debug("Unable to find internal patient slot matching " + pat + " at " + patientDir);
		try {
			S.warn(Symbol.StatusBar_Internal_Error.formatText("DIR", patientDir.getCanonicalPath()));
		} catch (IOException e) {
			// getCanonicalPath can fail, so the warning falls back to a fixed text.
			S.warn(Symbol.StatusBar_Internal_Error.formatText("DIR", "unavailable"));
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			_pageScreenDirectoryPopupShouldBeVisible = false;
		}
	}

    @Override
	public void popupMenuCanceled(PopupMenuEvent e) {
		_pageScreenDirectoryPopupShouldBeVisible = false;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		_pageScreenDirectoryPopupShouldBeVisible = true;
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	   // The flag is still set only if the popup was neither canceled nor closed by a newly
	   // selected item, and then it is shown again once the current event has finished.
	   if (_pageScreenDirectoryPopupShouldBeVisible) {
	        SwingUtilities.invokeLater(	new Runnable() {
											@Override
											public void run() {
												_dir.showPopup();
											}
									});

	   }
	}


	/**
	 * Uses textNow so the saved message appears before the pause, then clears it.
	 */
	void saved(int ms) {
		textNow(Symbol.Text_Saved.getText());
		S.sleep(ms);
		blank();
	}
	/**
	 * Every message resets the colour and the error flag; error messages also beep, and now
	 * chooses the immediate-paint path.
	 */
	private void tp(JLabel label, String msg, boolean now, boolean error) {
		if (error) S.beep();
		isError = error;
		label.setForeground(error ? Color.red : Color.black);
		if (now)
			S.paintNow(label, msg);
		else
			label.setText(msg);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		PatientListEntry selection = (PatientListEntry) _dir.getSelectedItem();
		// Re-entrant events from the setSelectedItem calls below reach here with selection equal
		// to previousEntry and are skipped.
		if (o == _dir && selection != previousEntry) {
			boolean good = true;
			if (PatientDialog.isUp())  {
				// A dialog whose apply fails blocks the switch, and the combo is put back on the
				// previous entry.
				good = PatientDialog.patDlgSingleton.apply();
			}
			if (good) {
				PatientListEntry oldEntry = previousEntry;
				previousEntry = selection;
				if (PatientDialog.patDlgSingleton != null) {
					PatientDialog.patDlgSingleton.close();
				}
				try {
					ApplicationModelWithPatient.model().makeCurrentPatient(selection);
				} catch (ConditionCancelException e1) {
					logger.debug("Cannot open patient " + selection + ": file locked");
					previousEntry = oldEntry;
					_dir.setSelectedItem(oldEntry);
					return;
				}
			} else {
				_dir.setSelectedItem(previousEntry);
			}
			// Button enablement follows the final index, e.g. index 0 disables "<<" and the last
			// index disables ">>".
			boolean isFirst = _dir.getSelectedIndex() == 0;
			boolean isLast = _dir.getSelectedIndex() == _list.size() - 1;
			_prev.setEnabled(! isFirst);
			_next.setEnabled(! isLast);

		} else if (o == _prev || o == _next) {
			prevNext(o == _prev);
		}
	}

	private void prevNext(boolean prev) {
		int advance = prev? -1: 1;
		int pos = findNextPatient(advance);

		// Selecting by index fires the combo's action event, which opens the patient; with nothing
		// further in that direction it only beeps.
		if (pos > -1) _dir.setSelectedIndex(pos);
		else S.beep();
	}

	/**
	 * Steps from the selected index, skipping entries whose patient does not exist; e.g. from
	 * index 3 with 4 and 5 missing and 6 present it returns 6, and it returns -1 on passing either
	 * end.
	 */
	private int findNextPatient(int advance) {
		int pos = _dir.getSelectedIndex();
		while (true) {
			pos+= advance;
			if (pos < 0 || pos >= _list.size()) return -1;
			PatientListEntry pat = _list.get(pos);
			if (pat.patientExists()) return pos;
		}
	}

	public void dirEnable(boolean enable) {
		_dir.setEnabled(enable);
		if (_prev != null) {
			_prev.setEnabled(enable);
			_next.setEnabled(enable);
		}
	}

	@Override
	public void updateQueueSize(int files) {
		perm("Files to send: " + files);
	}

	@Override
	public void updateFileProgress(String text, long progress, long max) {
		// A negative progress hides the bar; a max of zero or less shows an indeterminate bar.
		// Values are cast to int for the bar.
		if (progress > -1) {
			_progress.setIndeterminate(max <= 0);
			_progress.setMaximum((int)max);
			_progress.setVisible(true);
			_progress.setValue((int)progress);
			if (text != null) {
				_progress.setStringPainted(true);
				_progress.setString(text);
			} else {
				_progress.setStringPainted(false);
			}
		} else {
			_progress.setVisible(false);
		}
		
	}

	public boolean isError() {
		return isError;
	}
}
