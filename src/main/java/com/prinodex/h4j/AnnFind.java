/*
 * Shows a non-modal dialog with four tables over the current patient's annotation data: the
 * checked equations with a search toggle, the hits stored in the equation file, the editable
 * annotation log, and the annotation error list. Selecting a row in the hit, log or error table
 * moves the shared current offset through setTime, and sync moves those selections back into a
 * visible range, using one-shot flags so the two directions do not feed each other. Log edits are
 * written through the log file's shared record buffer, loaded by get and written by put. Closing
 * the dialog saves the search choices, sorts the log when needed and copies keep-flagged records
 * to the strip file. It also writes a paged text report, split by form feeds, for saving or
 * printing.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.DT;
import com.prinodex.share.Doc;
import com.prinodex.share.Key;
import com.prinodex.share.MDialog;
import com.prinodex.share.MText;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.Off;
import com.prinodex.share.Parse;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;
import com.prinodex.share.TableRow;
import com.prinodex.share.symbol.Symbol;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Only one dialog exists at a time: run creates it or refocuses it, and shutdown releases it.
 */
public class AnnFind
	extends MDialog
	implements KeyListener
{
	/**
	 * The open dialog, set by the constructor and cleared in shutdown; run and RRf.run read it, so
	 * it is null whenever no dialog is open.
	 */
	static AnnFind t;

	/**
	 * Line count at which report pages end with a form feed and a new page header starts.
	 */
	final static int PageMax=77;

	final static int KeyNext=KeyEvent.VK_Q;
	final static int KeyPrev=KeyEvent.VK_W;
	final static int KeyAdd =KeyEvent.VK_A;

	/**
	 * Command names that action1 matches against the commands of the dialog's resource controls;
	 * the same names are used to look up the buttons and the checkbox.
	 */
	final static String Cadd  ="add";
	final static String Ckeep ="keep";
	final static String Cdel  ="del";
	final static String ConOff="onoff";

	final static String Cprev="prev";
	final static String Cnext="next";

	final static String Crr="rr";

	final static String Pad="    ";

	private final Font _font = E.Font9;

	/**
	 * Row counts are read once, so the T1, T2 and T4 table sizes stay fixed while the dialog is
	 * open. Java sets fields in textual order, so these counts must be declared above the model
	 * fields that size their arrays from them.
	 */
	private final int _t1nr=Ann.Equ.numChecked();
	private final int _t2nr=ApplicationModelWithPatient.model().getCurrentPatient().getAnnEqFile().recordCount();
	private final int _t4nr=Ann.t._err.length;

	/**
	 * Not final, because logAdd reloads the log file and rebuilds the log table with the new
	 * count.
	 */
	int _t3nr=ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().recordCount();

	/**
	 * Each model builds its rows in its constructor from the counts above; T3 must be rebuilt
	 * whenever _t3nr changes.
	 */
	private T1 _t1=new T1();
	private T2 _t2=new T2();
	private T3 _t3=new T3();
	private T4 _t4=new T4();

	private JTable _tEqu=new JTable(_t1);
	private JTable _tRes=new JTable(_t2);
	private JTable _tLog=new JTable(_t3);
	private JTable _tErr=new JTable(_t4);

	/**
	 * Used to scroll the tables from code. _resBar and _errBar stay null when panelRes or panelErr
	 * hides an empty table and returns early.
	 */
	private JScrollBar _resBar,_logBar,_errBar;

	/**
	 * _sortLog and _keep record pending work for shutdown. The _ch flags are set just before a
	 * selection is changed from code, so that the table's selection listener skips that one event
	 * instead of calling setTime.
	 */
	private boolean _sortLog,_keep,_chRes,_chLog,_chErr;

	/**
	 * Enabled only while the selected log record reports isExp; see rrTest.
	 */
	private JButton _rr;

	public void keyTyped(KeyEvent key) {}
	public void keyReleased(KeyEvent key) {}
	/**
	 * Forwards key presses from the tables to the root view, so its key handling still works while
	 * this dialog has focus.
	 */
	public void keyPressed(KeyEvent key) {
		ApplicationView.getRoot().key(key);
	}

	private AnnFind()
	{
		t=this;

		// The panels and rrTest run after defaultPanel, and rrTest runs after panelLog because it
		// uses _rr and the log table that panelLog sets up.
		defaultPanel("");

		panelEqu();
		panelRes();
		panelLog();
		panelErr();
		rrTest();

		// position to the left of top frame
		Rectangle rect=S.getTopFrame().getBounds();
		// Puts the dialog's right edge against the top frame's left edge, clamped to the screen: a
		// frame at x=300 with a 400-wide dialog gives x=0.
		setLocation(Math.max(0,rect.x-_res.winW()),rect.y);

		setModal(false);
		setVisible(true);
	}

	/**
	 * Returns true for every command, including ones it does not recognise.
	 */
	public boolean action1(String cmd) {
		if (cmd.equals(ConOff)) {
			// The on/off checkbox sets the Search cell of every equation row to its own state;
			// repaint shows the new values.
			boolean on=_res.findCheckBoxControl(ConOff).isSelected();
			for(int i=0;i<_t1nr;i++)
				_t1.setValueAt(new Boolean(on),i,_t1.Search);
			_tEqu.repaint();
		} else
		if (cmd.equals(Cprev) || cmd.equals(Cnext)) {
			prevNext(cmd.equals(Cnext));
		} else
		if (cmd.equals(Cdel)) {
			// Toggles bit 8 of each selected record's mode and marks the log for sorting when the
			// dialog closes.
			_sortLog=true;
			_t3.mode(_tLog.getSelectedRows(),8); // toggle delete flag
		} else
		if (cmd.equals(Ckeep)) {
			// Toggles bit 4; shutdown then copies every record whose keep test holds to the strip
			// file.
			_keep=true;
			_t3.mode(_tLog.getSelectedRows(),4); // toggle keep flag
		} else
		if (cmd.equals(Cadd)) {
			logAdd();
		} else
		if (cmd.equals("repsave")) {
			// Writes the report to a file without sending it to the printer.
			report(false);
		} else
		if (cmd.equals(Crr)) {
			// Opens the modal RR/PP editor for the selected log row, if there is one.
			RRf.run();
		}
		return true;
	}

	static void run()
	{
		// Without loaded annotation data (Ann.t) an error is shown and no dialog opens.
		if (Ann.t==null) S.err("");
		else
		if (t==null) new AnnFind();
		else t.requestFocus();
	}

	/**
	 * Steps run in order: save the search choices, sort the log, copy keep records, clear t, then
	 * close the dialog.
	 */
	public void shutdown()
	{
		Object[][] data=_t1._data;
		StrList list=new StrList();
		// Saves the equation index (_check) of each row whose Search box is ticked, as a "Value =
		// n" line; T1 reads these indices back the next time the dialog opens.
		for(int i=0;i<data.length;i++)
			if ((Boolean)data[i][_t1.Search])
				list.add("Value = "+_t1._check[i]);
		Ann.t.getSection("Find").rep(list);
		Ann.t.write(true);

		// Sorting comes before the keep copy, so the copy loop walks the records in sorted order.
		if (_sortLog) ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().sort();

		if (_keep) // copy records flagged keep to the strip file
		{
			// r is the log file's shared record buffer; each get(i) below loads record i into it,
			// so r is read after each call rather than fetched again.
			AnnLogFile.R r=ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().r();
			List<StripFile.Record> slist=new ArrayList<StripFile.Record>();
			for(int i=0;i<ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().recordCount();i++)
			{
				ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().get(i);
				if (r.isKeep())
				{
					StripFile.Record strip=new StripFile.Record(r._off/2,1);
					strip.setText(r._label);
					slist.add(strip);
				}
			}
			// Adds all collected strips in one call, even when none were found.
			ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().add(slist,true,(short)1);
			// Reloads the ECG view only when it is the active command, so the new strips appear in
			// it.
			if (ApplicationView.getRoot().cmd()==ECmd.CmdEcg) ApplicationView.getRoot().reload();
		}

		// Cleared before super.shutdown, so the next run opens a fresh dialog.
		t=null;
		super.shutdown();
	}

	/**
	 * Table model of the checked equations. Row ib stands for equation index _check[ib], which is
	 * what prevNext compares against the hits' equation indices.
	 */
	class T1 extends AbstractTableModel
	{
		final String[] _cols={"Search","Cnt",""};
		final int Search=0;
		final int Cnt=1;
		final int Equ=2;

		/**
		 * Sized to numChecked; the constructor fills one row for each equation whose _checked flag
		 * is set.
		 */
		Object[][] _data= new Object[_t1nr][_cols.length];
		  int[]       _check=new      int[_t1nr];

		public int getColumnCount() { return _cols.length; }
		public String getColumnName(int c) { return Symbol.ensureSymbol(""+_cols[c]).getText(); }
		/**
		 * Takes the column class from row 0, so the Boolean Search column gets JTable's checkbox
		 * renderer and editor.
		 */
		public Class getColumnClass(int c) { return getValueAt(0,c).getClass(); }

		public int getRowCount()    { return _t1nr; }
		public Object getValueAt(int r,int c) { return _data[r][c]; }

		/**
		 * Only the Search checkbox can be edited; the count and equation text are read-only.
		 */
		public boolean isCellEditable(int r,int c) { return c==Search; }

		public void setValueAt(Object v,int r,int c) {_data[r][c]=v;}

		T1()
		{
			Ann.Equ[] equs=Ann.t._equ;
			// Equation indices saved by shutdown on a previous run.
			String[] checked=Ann.t.getSection("Find").ff("Value",Sect.EFieldReturnBehavior.Fake).toArrayS();
			int ib=0;
			// Example: with equations 1 and 3 checked and a saved value "3", row 0 is equation 1
			// unticked, row 1 is equation 3 ticked, and _check is {1,3}.
			for(int i=0;i<equs.length;i++)
				if (equs[i]._checked)
				{
					boolean check=false;
					for(int j=0;j<checked.length;j++)
						if (S.atoi(checked[j])==i)
						{ check=true; break;}

					_data[ib][Search]= new Boolean (check);
					_data[ib][Cnt]   = new Integer (equs[i]._cnt);
					_data[ib][Equ]   =              equs[i]._if;

					_check[ib]=i;
					ib++;
				}
		}
	}

	/**
	 * Read-only model with one row per hit in the equation file, in the same order as big(), so
	 * row i matches big()[i].
	 */
	class T2 extends AbstractTableModel
	{
		final String[] _cols={"","",""};
		final int Time=0;
		final int Ind =1;
		final int Equ =2;

		Object[][] _data= new Object[_t2nr][_cols.length];
		  int[]       _check=new      int[_t2nr];

		public int getColumnCount() { return _cols.length; }
		public String getColumnName(int c) { return Symbol.ensureSymbol("AnnFind.Res.Col."+_cols[c]).getText(); }
		public Class getColumnClass(int c) { return getValueAt(0,c).getClass(); }

		public int getRowCount()    { return _t2nr; }
		public Object getValueAt(int r,int c) { return _data[r][c]; }

		public boolean isCellEditable(int r,int c) { return false; }

		public void setValueAt(Object v,int r,int c) {_data[r][c]=v;}

		T2()
		{
			Ann.Equ[] equs=Ann.t._equ;
			AnnEqFile.R[] big=ApplicationModelWithPatient.model().getCurrentPatient().getAnnEqFile().big();
			// Counts hits per equation index, so the Ind column shows which occurrence of its
			// equation each hit is: hits for equations 2, 5, 2 get 1, 1, 2.
			int[] match=new int[512];
			for(int i=0;i<_data.length;i++)
			{
				int ind=big[i]._equ;
				int off=big[i]._off;
				// Only neighbouring entries are compared, so a hit is marked DUPE when the entry
				// just before or after it has the same offset.
				boolean dupe=(i<_data.length-1 && off==big[i+1]._off) ||
							 (i>0             && off==big[i-1]._off);

				_data[i][Time]= Off.toStrRel(off/2);
				// Ind first gets the time text; both branches below replace it.
				_data[i][Ind] = Off.toStrRel(off/2);
				if (ind>-1 && ind<equs.length)
				{
					match[ind]++;
					_data[i][Equ]=equs[ind]._if;
					_data[i][Ind]=new Integer (match[ind]);
					if (dupe) _data[i][Equ]="DUPE "+_data[i][Equ];
				}
				else
				{
					// An equation index outside the equation list shows "???" with occurrence 0.
					_data[i][Equ]="???";
					_data[i][Ind]=new Integer(0);
				}
			}
		}
	}

	/**
	 * Model of the annotation log. Cell edits are written straight back to the log file through
	 * its shared record buffer, and the Status column shows each record's mode as text.
	 */
	class T3 extends AbstractTableModel
	{
		final String[] _cols={"Time","Label","Desc","Comment","Status"};
		final int Time=0;
		final int Label=1;
		final int Desc=2;
		final int Comment=3;
		final int Status=4;

		Object[][] _data=new Object[_t3nr][_cols.length];
		  int[] _check=new int[  _t3nr];

		public int getColumnCount() { return _cols.length; }
		public String getColumnName(int c) { return Symbol.ensureSymbol("AnnFind.Log.Col."+_cols[c]).getText(); }
		public Class getColumnClass(int c) { return getValueAt(0,c).getClass(); }

		public int getRowCount() { return _t3nr; }
		public Object getValueAt(int r,int c) { return _data[r][c]; }

		/**
		 * Loads each record into the shared buffer and copies its fields. Offsets are stored at
		 * twice the current-offset scale, hence the halving for display.
		 */
		T3()
		{
			AnnLogFile.R r=ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().r();
			for(int row=0;row<_data.length;row++)
			{
				ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().get(row);
				_data[row][Time]   =Off.toStrRel(r._off/2);
				_data[row][Label]  =r._label;
				_data[row][Desc]   =r._desc;
				_data[row][Comment]=r._comment;
				_data[row][Status] =r.status();
			}
		}

		/**
		 * Status is never editable and Comment always is; Time, Label and Desc are editable only
		 * while the status text has no 'A'.
		 */
		public boolean isCellEditable(int r,int c)
		{
			return c!=Status &&
				   (c==Comment || ((String)_data[r][Status]).indexOf('A')<0);
		}

		/**
		 * Loads the row into the buffer, applies the edit and writes it back with put. A Time
		 * entry must be a valid time that falls in the recording: with beg 1000, tot 3600 and a
		 * typed time converting to 1500, off is 500, which is accepted and stored as 1000.
		 */
		public void setValueAt(Object v,int row,int col)
		{
			String str=(String) v;
			AnnLogFile.R r=ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().r();
			// The cell is updated before the check, so a rejected time must put the stored time
			// back into the cell, and it returns without writing.
			_data[row][col]=v;
			ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().get(row);
			switch(col)
			{
				case Time:
					boolean good=false;
					int off=0;
					if (MTimeUtils.valid(str,false,false))
					{
						off=Off.str2off(str)-ApplicationModelWithPatient.model().getCurrentPatient().beg()._v;
						good=off>=0 && off<ApplicationModelWithPatient.model().getCurrentPatient().tot()._v;
					}
					if (good)
					{
						r._off=off*2;
						// A new time can break the log's order, so the log is sorted on close.
						_sortLog=true;
					}
					else {_data[row][col]=Off.toStrRel(r._off/2); return;}
					break;
				case Label:   r._label=str; break;
				case Desc:    r._desc=str; break;
				case Comment: r._comment=str; break;
			}
			ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().put();
			// A label change can change isExp, so the RR button state is checked again.
			if (col==Label) rrTest();
		}

		/**
		 * XORs the flag bits into each selected record's mode and writes it back: mode 2 with flag
		 * 8 becomes 10, and toggling again gives 2.
		 */
		void mode(int[] rows,int mode)
		{
			AnnLogFile.R r=ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().r();
			for(int i=0;i<rows.length;i++)
			{
				int row=rows[i];
				ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().get(row);
				r._mode^=mode;
				_data[row][Status]=r.status();
				ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().put();
			}
			// Repaints only when rows were selected, since nothing changed otherwise.
			if (rows.length>0)
			{
				_tLog.repaint();
				_tLog.revalidate();
			}
		}
	}

	/**
	 * Read-only view of the annotation error rows; the column count comes from the first row, or 0
	 * when there are none.
	 */
	class T4 extends AbstractTableModel
	{

		/**
		 * Holds the same array object as Ann.t._err, so setValueAt writes straight into the
		 * annotation data.
		 */
		final Object[][] _data=Ann.t._err;

		public int getColumnCount() { return _data.length==0 ? 0:_data[0].length; }
		public String getColumnName(int c) { return Symbol.ensureSymbol("AnnFind.Err.Col."+c).getText(); }
		public Class getColumnClass(int c) { return getValueAt(0,c).getClass(); }

		public int getRowCount()    { return _data.length; }
		public Object getValueAt(int r,int c) { return _data[r][c]; }

		public boolean isCellEditable(int r,int c) { return false; }

		public void setValueAt(Object v,int r,int c) {_data[r][c]=v;}
	}

	/**
	 * Sets up the equation table; maximum column widths are measured in the table font as 5 'M's,
	 * six digits and 75 'M's.
	 */
	void panelEqu()
	{
		TableColumnModel model=_tEqu.getColumnModel();

		JScrollPane scroll=_res.scroll("",true);

		_tEqu.addKeyListener(this);
		_tEqu.setFont(_font);
		FontMetrics fontM=_tEqu.getFontMetrics(_font);

		scroll.setViewportView(_tEqu);
		_tEqu.getTableHeader().setReorderingAllowed(false);
		_tEqu.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		model.getColumn(0).setMaxWidth(fontM.stringWidth(S.strSet('M',5)));
		model.getColumn(1).setMaxWidth(fontM.stringWidth("999999"));
		model.getColumn(2).setMaxWidth(fontM.stringWidth(S.strSet('M',75)));

		TableRow.setColumn(_tEqu,scroll,_t1nr);
	}

	/**
	 * With no hits, hides the hit table and its prev/next and on/off controls, and also hides the
	 * equation table when no equation is checked. It returns before _resBar and the listener are
	 * set.
	 */
	void panelRes()
	{
		TableColumnModel model=_tRes.getColumnModel();

		JScrollPane scroll=_res.scroll("res",true);
		if (_t2nr<1)
		{
			scroll.setVisible(false);
			if (_t1nr<1) _res.findScrollPaneControl("").setVisible(false);
			_res.findCheckBoxControl(ConOff).setVisible(false);
			_res.findButtonControl(Cprev).setVisible(false);
			_res.findButtonControl(Cnext).setVisible(false);
			return;
		}

		_tRes.addKeyListener(this);
		_tRes.setFont(_font);
		FontMetrics fontM=_tRes.getFontMetrics(_font);
		_resBar=scroll.getVerticalScrollBar();

		scroll.setViewportView(_tRes);
		_tRes.getTableHeader().setReorderingAllowed(false);
		_tRes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The first row is selected before the listener is added, so opening the dialog does not
		// move the current offset.
		_tRes.setRowSelectionInterval(0,0);

		model.getColumn(0).setMaxWidth(fontM.stringWidth(S.strSet('M',8)));
		model.getColumn(1).setMaxWidth(fontM.stringWidth(S.strSet('M',5)));
		model.getColumn(2).setMaxWidth(fontM.stringWidth(S.strSet('M',75)));

		TableRow.setColumn(_tRes,scroll,_t2nr);

		ListSelectionListener listenList=new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// A flagged event was caused by scrollRes inside sync; it only clears the flag.
				// Otherwise the offset of the selected hit becomes the current offset.
				if (_chRes) _chRes=false; else
				setTime(ApplicationModelWithPatient.model().getCurrentPatient().getAnnEqFile().offs()[_tRes.getSelectedRow()]);
			}
		};

		_tRes.getSelectionModel().addListSelectionListener(listenList);
	}

	/**
	 * Builds the log table's editors: editable combos for label and description, and a time field.
	 * logAdd calls this again for a newly built table.
	 */
	void panelLog()
	{
		TableColumnModel model=_tLog.getColumnModel();

		JScrollPane scroll=_res.scroll("log",true);

		JComboBox comboLabel=new JComboBox(AnnShr.t._logLabel);
		JComboBox comboDesc=new JComboBox(AnnShr.t._logDesc[0]);
		MText mtime=new MText("",Doc.Type[15]);

		comboLabel.setEditable(true);
		comboDesc.setEditable(true);

		_tLog.setFont(_font);
		comboLabel.setFont(_font);
		comboDesc.setFont(_font);
		mtime.setFont(_font);
		FontMetrics fontM=_tLog.getFontMetrics(_font);

		_logBar=scroll.getVerticalScrollBar();
		_rr=_res.findButtonControl(Crr);

		scroll.setViewportView(_tLog);
		_tLog.getTableHeader().setReorderingAllowed(false);
		_tLog.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Selects the first row only when the log has records, and before the listener is added,
		// so this does not move the current offset.
		if (_t3nr>0) _tLog.setRowSelectionInterval(0,0);

		model.getColumn(_t3.Comment).setMaxWidth(fontM.stringWidth(S.strSet('M',9)));
		model.getColumn(_t3.Status) .setMaxWidth(fontM.stringWidth(S.strSet('M',4)));

		TableColumn column=null;
		column=model.getColumn(_t3.Time);
		column.setMaxWidth(fontM.stringWidth(S.strSet('M',9)));
		column.setCellEditor(new DefaultCellEditor(mtime));

		column=model.getColumn(_t3.Label);
		column.setCellEditor(new DefaultCellEditor(comboLabel));
		column.setMaxWidth(fontM.stringWidth(S.strSet('M',16)));

		column=model.getColumn(_t3.Desc);
		column.setCellEditor(new DefaultCellEditor(comboDesc));
		column.setMaxWidth(fontM.stringWidth(S.strSet('M',13)));

		TableRow.setColumn(_tLog,scroll,_t3nr);

		ListSelectionListener listenList=new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Same one-shot skip as the hit table, using the log file's offsets.
				if (_chLog) _chLog=false; else
				setTime(ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().offs()[_tLog.getSelectedRow()]);
			}
		};

		_tLog.getSelectionModel().addListSelectionListener(listenList);

		// Choosing a label reloads the description combo with the list at the same index as that
		// label, compared ignoring case; a typed label with no match leaves the list unchanged.
		comboLabel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String val=(String) comboLabel.getSelectedItem();
				for(int i=0;i<AnnShr.t._logLabel.length;i++)
				if (val.equalsIgnoreCase(AnnShr.t._logLabel[i]))
					comboDesc.setModel(new DefaultComboBoxModel(AnnShr.t._logDesc[i]));
			}
		});
	}

	/**
	 * With no errors the table is hidden and _errBar stays null; otherwise selecting an error
	 * jumps to its offset in Ann.t._errOff.
	 */
	void panelErr()
	{
		TableColumnModel model=_tErr.getColumnModel();

		JScrollPane scroll=_res.scroll("err",true);
		if (_t4nr<1) { scroll.setVisible(false); return; }

		_tErr.addKeyListener(this);
		_tErr.setFont(_font);
		_errBar=scroll.getVerticalScrollBar();
		FontMetrics fontM=_tErr.getFontMetrics(_font);

		scroll.setViewportView(_tErr);
		_tErr.getTableHeader().setReorderingAllowed(false);
		_tErr.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_tErr.setRowSelectionInterval(0,0);

		ListSelectionListener listenList=new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (_chErr) _chErr=false; else
				setTime(Ann.t._errOff[_tErr.getSelectedRow()]);
			}
		};

		_tErr.getSelectionModel().addListSelectionListener(listenList);

		model.getColumn(0).setMaxWidth(fontM.stringWidth(S.strSet('M',8)));
		model.getColumn(1).setMaxWidth(fontM.stringWidth(S.strSet('M',10)));
		model.getColumn(2).setMaxWidth(fontM.stringWidth(S.strSet('M',70)));

		TableRow.setColumn(_tErr,scroll,_t4nr);
	}

	/**
	 * Searches the hits forward from the start, or backward from the end, for the first one whose
	 * beat lies strictly after, or before, the current offset and whose equation has its Search
	 * box ticked. The labelled break leaves i on that hit; when nothing matches, i ends at
	 * big.length or -1 and an error is shown.
	 */
	void prevNext(boolean next)
	{
		int off=Off._cur._v;
		int[] check=_t1._check;
		int i=0;
		AnnEqFile.R[] big=ApplicationModelWithPatient.model().getCurrentPatient().getAnnEqFile().big();
		Object[][] data=_t1._data;

		if (next)
		{
			nextFound:
			for(i=0;i<big.length;i++)
			{
				// The hit offset is halved and snapped with beatLe, so it is compared on the same
				// scale as the current offset.
				int beatOff=ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beatLe(big[i]._off/2);
				if (beatOff>off)
					for(int j=0;j<data.length;j++)
						if ((Boolean)data[j][_t1.Search]
							&& big[i]._equ==check[j]) break nextFound;
			}
		}
		else
		{
			prevFound:
			for(i=big.length-1;i>-1;i--)
			{
				int beatOff=ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beatLe(big[i]._off/2);
				if (beatOff<off)
				for(int j=0;j<data.length;j++)
					if ((Boolean)data[j][_t1.Search]
						&& big[i]._equ==check[j]) break prevFound;
			}
		}

		if (i<0 || i>=big.length) S.err("");
		else scrollRes(i);
	}

	/**
	 * Selects the row and scrolls the bar to the same fraction of its range: row 50 of 200 with a
	 * maximum of 4000 gives 1000.
	 */
	void scrollRes(int row)
	{
		int max=_resBar.getMaximum();
		final int val=row*max/_t2nr;

		// Selecting the row that is already selected fires no selection event, so the offset is
		// set directly instead.
		if (row==_tRes.getSelectedRow())
			setTime(ApplicationModelWithPatient.model().getCurrentPatient().getAnnEqFile().offs()[row]);
		else
			_tRes.setRowSelectionInterval(row,row);

		// Scrolling is deferred until the selection change has been handled; any exception there
		// is ignored.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try { _resBar.setValue(val); } catch (Exception e) {}
				}});
	}

	/**
	 * Unlike scrollRes, an already selected row does not set the offset again.
	 */
	void scrollLog(int row)
	{
		final int max=_logBar.getMaximum();
		final int val=row*max/_t3nr;

		_tLog.setRowSelectionInterval(row,row);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try { _logBar.setValue(val); } catch (Exception e) {}
				}});
	}
	void scrollErr(int row)
	{
		int max=_errBar.getMaximum();
		final int val=row*max/_t4nr;

		_tErr.setRowSelectionInterval(row,row);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try { _errBar.setValue(val); } catch (Exception e) {}
				}});
	}

	/**
	 * Takes an offset in record scale, halves it and snaps it to a beat with beatLe. The current
	 * offset is set, and an MDI pane synced, only when the snapped value differs; the RR button is
	 * always refreshed.
	 */
	void setTime(int off)
	{
		off=ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beatLe(off/2);
		if (off!=Off._cur._v)
		{
			Off._cur.set(off);
			if (ApplicationView.getRoot().getComponent() instanceof Mdi)
				((Mdi)ApplicationView.getRoot().getComponent()).panex().sync();
		}
		rrTest();
	}

	/**
	 * beg and end are in current-offset scale and are doubled to match record offsets. A table is
	 * moved only when its selected row lies outside the range; the one-shot flag is set first so
	 * the resulting selection event does not move the offset again.
	 */
	void sync(int beg,int end)
	{
		int mBeg=beg*2;
		int mEnd=end*2;

		if (_t2nr>0)
		{
			int off=ApplicationModelWithPatient.model().getCurrentPatient().getAnnEqFile().offs()[_tRes.getSelectedRow()];
			if (off<mBeg || off>mEnd)
			{
				// Only a match found by search is selected; when search returns -1 the selection
				// stays.
				int ind=ApplicationModelWithPatient.model().getCurrentPatient().getAnnEqFile().search(beg,end);
				if (ind>-1) { _chRes=true; scrollRes(ind); }
			}
		}

		if (_t3nr>0)
		{
			int off=ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().offs()[_tLog.getSelectedRow()];
			if (off<mBeg || off>mEnd)
			{
				int ind=ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().search(beg,end);
				if (ind>-1) { _chLog=true; scrollLog(ind); }
			}
		}

		if (_t4nr>0)
		{
			int off=Ann.t._errOff[_tErr.getSelectedRow()];
			if (off<mBeg || off>mEnd)
			{
				int[] offs=Ann.t._errOff;
				// Errors are scanned in order and the first one inside the range is selected.
				for(int ind=0;ind<offs.length;ind++)
					if (offs[ind]>=mBeg && offs[ind]<=mEnd)
					{ _chErr=true; scrollErr(ind); break; }
			}
		}
	}

	/**
	 * Builds the new record from the current offset and the label of the beat found there, with
	 * mode 2, then appends it to the log.
	 */
	void logAdd() // add current time to log-file in Add mode.
	{
		AnnLogFile.R r=new AnnLogFile.R();
		int off=Off._cur._v;
		ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beat(off);
		r._off=off*2;
		r._label=ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().label();
		r._mode=2;

		ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().add(r);
		// The table is rebuilt from the reloaded log: a new model and JTable, then panelLog again
		// to wire the editors, listener and viewport.
		_t3nr=ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().recordCount();

		_t3=new T3();
		_tLog=new JTable(_t3);
		panelLog();
		setTime(off);

		int row=0;
		// Finds the first record at the added offset so it can be selected; if none matches, row 0
		// is used.
		for(int i=0;i<_t3nr;i++)
		{
			ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().get(i);
			if (ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().r()._off==off*2) { row=i; break; }
		}

		scrollLog(row);
	}

	/**
	 * Commits any open cell edit in the log table first, so the report shows it. Page 1 lists the
	 * device log and save parameters, and the later pages list the log records.
	 */
	void report(boolean isPrint) // h4j built-in report writer
	{
		if (_t3nr>0) S.tableEditSave(_tLog);
		try
		{
			String pcl5=""; // printer control language 5 string
			String rptFn=HolterApplicationModel.model().ini().currentPatientFilePath("");

			String[] iso=DT.iso();
			PrintStream ps=S.stream(rptFn);
			int page=1;
			// Header: date, time cut to hours and minutes, and the patient name.
			String hdr="Date: "+iso[0]+" "+iso[1].substring(0,5)+"  "+
						"Name: "+ApplicationModelWithPatient.model().getCurrentPatient().patName()+"  "+""+ ApplicationModelWithPatient.model().getCurrentPatient().sectionZero().fieldValue("");

			if (isPrint) ps.print(pcl5);
			page=print1st(ps,page,hdr);
			page=print2nd(ps,page,hdr);
			ps.close();

			// For a saved file, looks back through up to 10 bytes from the end for a form feed and
			// truncates the file to len-1 bytes, which drops that form feed and what follows it.
			if (!isPrint)
			{
				RandomAccessFile file=new RandomAccessFile(rptFn,"");
				long len=file.length()-1;
				long pos=10; // junk max

				while(len>0 && pos>0)
				{
					file.seek(len);
					if (file.read()=='\f')
					{ file.setLength(Math.max(len-1,0)); break; }
					len--;
					pos--;
				}
				file.close();

				S.ok(Symbol.OK_Ann_Find_Save.getText()+rptFn,this);
			}
			else S.exec(S.dirWork()+"printraw.exe",true,null,rptFn);
		}
		catch (Exception e) { e.printStackTrace(System.out); S.err(e.toString()); }
	}

	public int print1() { report(true); return 0; }

	/**
	 * Release line for page 1's header; a missing annotation release shows as "??????".
	 */
	static String releases()
	{
		String anno=Ann.t._set.fieldValue("Release",Sect.EFieldReturnBehavior.Null);
		if (S.isBlank(anno)) anno="??????";

		return "Holter: "+ApplicationModelWithPatient.model().getCurrentPatient().sectionZero().fieldValue("Release",Sect.EFieldReturnBehavior.Fake)+
				"    Janno: "+anno;
	}

	/**
	 * Every page starts with a page line; page 1 also gets the release line, then a blank line.
	 */
	void printHdr(PrintStream ps,int page,String hdr)
	{
		ps.println(Pad+"Page "+S.ltoa(page,2)+"  "+hdr);
		if (page==1) ps.println(Pad+releases());
		ps.println();
	}

	/**
	 * Prints nothing and keeps the page number when there is neither a device log nor any save
	 * lines. Otherwise it prints the device-log summary and the save lines, ends with a form feed
	 * and returns the next page number.
	 */
	int print1st(PrintStream ps,int page,String hdr)
	{
		StrList list=new StrList();
		Key devLog=new Key(HolterApplicationModel.model().ini().currentPatientFilePath("devlog.001"),Key.KST.KnoZip);
		String[] lines=S.file2array(HolterApplicationModel.model().ini().currentPatientFilePath(""),true,true);
		int lc=2; // linecount
		if (devLog.empty() && (lines==null || lines.length<1)) return page;

		printHdr(ps,page,hdr); lc++;

		if (!devLog.empty())
		{
			Sect s=devLog.getSectionZero();
			int telBeg=0; // telemetry loss beg
			int telEnd=ApplicationModelWithPatient.model().getCurrentPatient().tot()._v;
			AnnLogFile.R r=ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().r();

			// Missing fields read as Fake while the summary is built; the default goes back to
			// Fatal after the block.
			Sect._default=Sect.EFieldReturnBehavior.Fake;
			String comment=s.fieldValue("comment");

			// Telemetry start is the offset of the first record not labelled "#Telem lost", or 0
			// if there is none; the end is the last record's offset when that record has that
			// label, else the recording total.
			for(int i=0;i<_t3nr;i++)
			{
				ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().get(i);
				if (!r._label.equals("#Telem lost")) { telBeg=r._off/2; break; }
			}

			if (_t3nr>0)
			{
				ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().get(_t3nr-1);
				if (r._label.equals("#Telem lost")) telEnd=r._off/2;
			}

			list.add(Format.sprintf("Patient name:      %s",
				new Parameters().add(s.fieldValue("patientname"))));
			list.add(Format.sprintf("",
				new Parameters().add(s.fieldValue(""))));
			list.add(Format.sprintf("Physician:         %s",
				new Parameters().add(s.fieldValue("physician"))));
			list.add(Format.sprintf("Recorded:          %s %s",
				new Parameters().add(s.fieldValue("daterecorded")).add(s.fieldValue("tapetimebeg"))));
			list.add(Format.sprintf("Holter:            %s %s through %s",
				new Parameters().add("          ").add(ApplicationModelWithPatient.model().getCurrentPatient().beg().str(15)).add(ApplicationModelWithPatient.model().getCurrentPatient().end().str(15))));
			list.add(Format.sprintf("Telemetry:         %s %s through %s",
				new Parameters().add("          ").add(Off.toStrRel(telBeg,15)).add(Off.toStrRel(telEnd,15))));
			list.add(Format.sprintf("Model:             %s",
				new Parameters().add(s.fieldValue("devmodel"))));
			list.add(Format.sprintf("Recording ID:      %s",
				new Parameters().add(s.fieldValue("recid"))));
			list.add(Format.sprintf("Logged:            %s",
				new Parameters().add(s.fieldValue("logged"))));
			list.add(Format.sprintf("Analyst:           %s",
				new Parameters().add(s.fieldValue("analyst"))));
			list.add(Format.sprintf("Clinical ID:       %s",
				new Parameters().add(s.fieldValue("clinicalid"))));
			list.add(Format.sprintf("Medtronic Rep:     %s",
				new Parameters().add(s.fieldValue("medtronicrep"))));
			list.add(Format.sprintf("Recorder No:       %s",
				new Parameters().add(s.fieldValue("recorderno"))));
			list.add(Format.sprintf("Purpose:           %s",
				new Parameters().add(s.fieldValue("purpose"))));
			list.add(Format.sprintf("Center:            %s",
				new Parameters().add(s.fieldValue("center"))));
			list.add(Format.sprintf("Save to disk:      %s",
				new Parameters().add(s.fieldValue("savetodisk"))));
			list.add(Format.sprintf("",
				new Parameters().add(s.fieldValue(""))
								.add(s.fieldValue(""))));
			list.add(Format.sprintf("",
				new Parameters().add(s.fieldValue("serialno"))));

			// The lead table is added only if at least one Lead section exists, and then lists
			// every section named Lead, compared ignoring case.
			if (devLog.getSection("Lead",Key.SST.AllowNullResult)!=null)
			{
				list.add("");
				list.add(Format.sprintf("",
					new Parameters().add("Model").add("Location").add("Description")));
				list.add(Format.sprintf("",
					new Parameters().add("-----").add("--------").add("-----------")));
				for(int i=0;i<devLog.getSectionCount();i++)
					if (devLog.getSection(i).getName().equalsIgnoreCase("Lead"))
					{
						Sect sthis=devLog.getSection(i);
						list.add(Format.sprintf("",
							new Parameters().add(sthis.fieldValue("Model"))
											.add(sthis.fieldValue("Location"))
											.add(sthis.fieldValue("Desc"))));
					}
			}

			list.add("");

			list.add(Format.sprintf("",
				new Parameters().add("Signal").add("Source").add("Range").add("Quality")));
			list.add(Format.sprintf("",
				new Parameters().add("------").add("------").add("-----").add("-------")));
			list.add(Format.sprintf("",
				new Parameters().add(s.fieldValue(""))
								.add(s.fieldValue("src1"))
								.add(s.fieldValue(""))
								.add(s.fieldValue(""))));

			list.add(Format.sprintf("",
				new Parameters().add(s.fieldValue(""))
								.add(s.fieldValue("src2"))
								.add(s.fieldValue(""))
								.add(s.fieldValue(""))));

			list.add(Format.sprintf("",
				new Parameters().add(s.fieldValue(""))
								.add(s.fieldValue("src3"))
								.add(s.fieldValue(""))
								.add(s.fieldValue(""))));

			list.add("");

			if (!S.isBlank(comment))
			{
				list.add("Recording Summary");
				list.add("-----------------");

				int begin=0;
				int lastSpace=-1;
				int len=comment.length();

				// wrap the comment at the last blank before 80 columns
				for(int i=0;i<len;i++)
				{
					if (comment.charAt(i)==' ') lastSpace=i;

					// When a stretch passes 80 characters, it breaks at the last space after begin
					// and skips the spaces that follow: begin 0 with the last space at 78 and i at
					// 81 gives characters 0 to 77, and the next line starts at 79. Without such a
					// space, the line is cut at i.
					if (i-begin>80 || i==len-1)
						if (i==len-1 || lastSpace<=begin)
							{ list.add(comment.substring(begin,i+1)); begin=i; }
							else
							{
								list.add(comment.substring(begin,lastSpace));
								begin=lastSpace+1;
								while(begin<len && comment.charAt(begin)==' ') i=++begin;
							}
				}

				list.add("");
			}
			Sect._default=Sect.EFieldReturnBehavior.Fatal;

			for(int i=0;i<list.size();i++)
				ps.println(Pad+list.getS(i));
			// Counts the printed lines plus one.
			lc+=list.size()+1;
			list.clear();
		}

		// Each save line is split into up to three fields, and missing ones print blank.
		if (lines!=null && lines.length>0)
		{
			lc+=2;
			ps.println(Format.sprintf("",
				new Parameters().add(Pad).add("Save to disk parameters").add(Pad).add("-----------------------")));
			for(int i=0;i<lines.length;i++)
			{
				Parse p=new Parse(lines[i]);
				int cnt=p.cnt();
				String arg3=cnt<3 ? "":p.get(2);
				String arg2=cnt<2 ? "":p.get(1);
				list.add(Format.sprintf("",
					new Parameters().add(p.get(0)).add(arg2).add(arg3)));
			}
			// All lines but the last are printed with page checks: when lc reaches PageMax, a form
			// feed and a new header start the next page, with lc reset to 2.
			for(int i=0;i<list.size()-1;i++)
			{
				ps.print(Pad+list.getS(i));
				if (++lc>=PageMax) {
					ps.println("\f"); lc=2; page++;
					printHdr(ps,page,hdr);
				}
				else ps.println();
			}
		}

		// The last line carries the closing form feed; with no lines, a form feed alone ends the
		// page.
		if (list.size()>0) ps.println(Pad+list.getS(list.size()-1)+'\f');
		else ps.println("\f");

		return page+1;
	}

	/**
	 * With no log row selected, the button keeps its current state.
	 */
	void rrTest()
	{
		int row=_tLog.getSelectedRow();
		if (row<0) return;

		AnnLogFile.R r=ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().r();
		ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().get(row);

		_rr.setEnabled(r.isExp());
	}

	/**
	 * Prints nothing when the log is empty. Each record becomes one line: records passing isExp
	 * add induced, RR and PP, the others get blanks, and each line ends with the status.
	 */
	int print2nd(PrintStream ps,int page,String hdr)
	{
		if (_t3nr<1) return page;

		AnnLogFile.R r=ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().r();
		StrList list=new StrList();
		String fmt1  ="";
		String fmt2  =fmt1+"";
		String fmt3a ="";
		String fmt3b ="";
		String dash=S.strSet('-',80);

		for(int i=0;i<_t3nr;i++)
		{
			ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().get(i);

			String buf=Format.sprintf(fmt1,new Parameters().add(Off.toStrRel(r._off/2)).add(r._label).add(r._desc).add(r._comment));
			if (r.isExp()) buf+=Format.sprintf(fmt3a,new Parameters().add(r.induced()).add(r._rr).add(r._pp));
			else           buf+=Format.sprintf(fmt3b,new Parameters().add("").add("").add(""));

			list.add(buf+" "+r.status());
		}

		// Each pass prints one page: header, telemetry line, column titles and dashes, then
		// records until lc reaches PageMax or the list ends. Each page ends with a form feed, and
		// the page number returned follows the last page used.
		for(int i=0,lc=6;i<list.size();i++,lc=6)
		{
			// lc starts at 6 for the lines above the records, plus 1 on page 1 for the release
			// line.
			if (page==1) ++lc; // compensate for releases line
			printHdr(ps,page++,hdr);

			ps.println(Pad+Format.sprintf("Telem loss (ms): %s  Telem found (ms): %s\n",
				new Parameters().add(Ann.t._set.fieldValue("SaveOff")).add(Ann.t._set.fieldValue("SaveOff"))));

			ps.println(Pad+Format.sprintf(fmt2,
				new Parameters().add("Time").add("Label").add("Desc").add("Comment").add("").add("RR").add("PP").add("Mode")));

			ps.println(Pad+Format.sprintf(fmt2,
				new Parameters().add(dash   ).add(dash   ).add(dash  ).add(dash    ).add(dash   ).add(dash ).add(dash ).add(dash  )));

			while(i<list.size())
			{
				ps.print(Pad+list.getS(i));
				// On break, i points at the last printed record, and the outer loop's i++ moves on
				// to the next one.
				if (++lc>=PageMax || i==list.size()-1)
				{
					ps.println("\f");
					break;
				}
				else ps.println();
				i++;
			}
		}

		return page;
	}

	/**
	 * Modal editor for the RR, PP and spontaneous values of one log record.
	 */
	static class RRf extends MDialog
	{
		JTextField _rrF,_ppF;
		JCheckBox  _spF;

		int _row;

		RRf(int row)
		{
			AnnLogFile.R r=ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().r();
			// Loads the row into the shared buffer so the fields start from the stored values;
			// spontaneous is ticked when _induced is 0.
			ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().get(row);

			defaultPanel("");

			_row=row;
			_rrF=_res.findTextControl("annrr.rr");
			_ppF=_res.findTextControl("annrr.pp");
			_spF=_res.findCheckBoxControl("annrr.spont");

			_rrF.setText(S.ltoa(r._rr));
			_ppF.setText(S.ltoa(r._pp));
			_spF.setSelected(r._induced==0);

			setModal(true);
			setVisible(true);
		}

		static void run()
		{
			// Uses the open dialog's log table, and does nothing when no row is selected.
			int row=t._tLog.getSelectedRow();
			if (row<0) return;

			new RRf(row);
		}

		/**
		 * Fills the shared buffer from the fields, with _induced 0 when spontaneous is ticked and
		 * 1 otherwise, and writes it to the edited row with put.
		 */
		public void save()
		{
			AnnLogFile.R r=ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().r();

			r._rr=S.atoi(_rrF.getText());
			r._pp=S.atoi(_ppF.getText());
			r._induced=_spF.isSelected() ? 0:1;

			ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().put(_row, r);
		}
	}

}
