/*
 * Loads the current patient's annotation settings file, builds the selected parameter list, the
 * colored filter equations and an error list from a companion text file, and publishes itself in
 * the static t when the file is usable, clearing t otherwise. The constructor's order matters:
 * parameters are resolved only after AnnShr.init accepts the configured device, since initParm
 * reads AnnDev.t, and AnnMB is configured before the equations and the Find section are added. The
 * static cmd and cmdAnn route annotation menu commands, including running external tools.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.data.AnnDev;
import com.prinodex.share.IntList;
import com.prinodex.share.Key;
import com.prinodex.share.Off;
import com.prinodex.share.Parse;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

final class Ann extends Key {

	static final String Fname = "ann1.ini";
	static final String TableX = "ann1tb";
	static final String F_Value = "Value";
	static final String F_SaveOff = "SaveOff";
	static final String F_SaveOn = "SaveOn";
	static final String S_Parm = "Parameters";
	static final String S_Equ = "Equations";
	static final String S_Find = "Find";
	static final String S_Sel = "Parameters.select";
	/**
	 * Shared instance, replaced or cleared by each construction; data() and Equ.numChecked read
	 * it.
	 */
	static Ann t;
	final Sect _set;
	Equ[] _equ = new Equ[0];
	/**
	 * _errOff[i] holds the parsed offset of error row i, and _err[i] holds its three display
	 * cells.
	 */
	int[] _errOff = new int[0];
	Object[][] _err = new Object[0][0];
	static boolean data() { return Opt.optInstance.isAnno() && t != null; }
	static boolean isIni() { return S.fileExists(HolterApplicationModel.model().ini().currentPatientFilePath(Fname)); }
	String table(int ind) { return HolterApplicationModel.model().ini().currentPatientFilePath(TableX + ind + ".txt"); }

	Ann() {
		super(HolterApplicationModel.model().ini().currentPatientFilePath(Fname), Key.KST.KnoZip);
		if (!good()) {
			t = null;
			_set = null;
		} else {
			_set = getSection("Settings", Key.SST.AllowNullResult);
			Sect sectParm = getSection(S_Parm, Key.SST.AllowNullResult);
			String dev = _set == null ? null : _set.fieldValue("Device", Sect.EFieldReturnBehavior.Null);
			// A missing Settings or Parameters section, or a device that AnnShr rejects, leaves t
			// null and reports the file as flawed.
			if (_set == null || sectParm == null || !AnnShr.init(dev)) {
				t = null;
				S.err("Flawed ini file: " + fname());
			} else {
				t = this;
				initParm(true);
				initErr();
				AnnMB.set(AnnDev.t, AnnShr.t);
				initEqu();
				addSect(S_Find, (StrList)null);
			}
		}
	}

	private void initEqu() {
		Sect sect = getSection(S_Equ, Key.SST.AllowNullResult);
		List<Equ> eqs = new ArrayList<Equ>();
		if (sect == null)
			return;
		String[] list = sect.ff(F_Value, Sect.EFieldReturnBehavior.Fake).toArrayS();
		if (list.length == 0)
			return;
		int eqIndex=0;
		for (int i = 0; i < list.length; i++) {
			String buf = list[i];
			int	beg1 = buf.indexOf('(');
			int	end1 = buf.lastIndexOf(')');
			// A line qualifies only if it has an opening parenthesis and its last closing one is
			// at least two characters later, that is, the brackets are not empty; eqIndex counts
			// accepted lines only, so skipped lines leave no gaps.
			if (end1 > beg1+1)
				if (beg1 > -1)
					{eqs.add (new Equ(buf,eqIndex++));}
		}
		if (eqs.size() > 0) {
			_equ = eqs.toArray(new Equ[eqs.size()]);
		}
	}

	/**
	 * One equation line parsed: _if is the bracketed text, with the color name appended when one
	 * follows.
	 */
	static class Equ {
		final String _if;
		final short  _ind;
		final Color  _color;
		final boolean _checked;
		int _cnt;

		Equ(String buf, int ind) {
			int beg  = buf.indexOf('(');
			int end  = buf.lastIndexOf(')');
			Color color = null;
			String ifs = buf.substring(beg, end+1);
			_ind = (short)ind;
			// Any '1' from the closing bracket onward marks the equation checked; for example,
			// "(a>1) red,1" is checked.
			_checked = (buf.substring(end).indexOf('1') > -1);
			// A color is parsed only when at least three characters follow the bracket: for "(a>1)
			// red,1" (length 11, end 4), the tail " red,1" yields "red" and _if becomes "(a>1)
			// red"; a null color falls back to black.
			if (end < buf.length()-3) {
				Parse p = new Parse(buf.substring(end+1), ",");
				if (p.cnt() >= 1) {
					buf = p.get(0).trim().toLowerCase();
					color = S.toColor(buf);
					ifs = ifs + " " + buf;
				}
			}
			_color = (color == null) ? Color.black : color;
			_if = ifs;
		}

		static int numChecked () {
			Equ[] equs = t._equ;
			int Result = 0;
			for (int i=0 ; i < equs.length ; i++)
				if (equs[i]._checked) Result++;
			return Result;
		}
	}

	/**
	 * With add set, copies Parameters into Parameters.select and writes the file before reading it
	 * back, then maps each selected name case-insensitively to its index in the parameter list.
	 * Example: parameters A,B,C with selection C,A give AnnEcg._parmInd = 2,0.
	 */
	void initParm(boolean add) {
		Sect sectParm = getSection(S_Parm, Key.SST.AllowNullResult);
		IntList badSel = new IntList();
		IntList order  = new IntList();
		int i,j;
		String[]  parm;
		String[]  sel;
		if (add) {
			addSect (S_Sel, sectParm);
			write();
		}
		sel = getSection(S_Sel).ff(F_Value, Sect.EFieldReturnBehavior.Fake).toArrayS();
		AnnEcg._parm = parm = sectParm.ff(F_Value, Sect.EFieldReturnBehavior.Fake).toArrayS();
		AnnEcg._parmDesc = new String[parm.length];
		for (i=0; i < sel.length; i++) {
			for (j=0; j < parm.length; j++)
				if (parm[j].equalsIgnoreCase(sel[i])){
					order.add(new Integer(j));
					break;
				}
			if (j >= parm.length)
				badSel.add(new Integer(i));
		}
		// Selections that name no parameter are removed last index first, so the earlier indices
		// stay valid; the select section is then rewritten and saved.
		if (badSel.size() > 0) {
			StrList selList = getSection(S_Sel).ff(F_Value, Sect.EFieldReturnBehavior.Fake);
			StrList selRes = new StrList();
			for (i=badSel.size()-1; i > -1; i--)
				selList.remove(badSel.getInt(i));
			for (i=0; i < selList.size(); i++)
				selRes.add(F_Value + " = " + selList.getS(i));
			getSection(S_Sel).rep(selRes);
			write (true);
		}
		// Each parameter takes the Desc of the device ExByte section whose Var matches it, or its
		// own name when no section matches.
		for (i=0; i < parm.length; i++) {
			String arg = parm[i];
			for (j=0;j < AnnDev.t.getSectionCount(); j++)
				if (AnnDev.t.getSection(j).getName().equalsIgnoreCase("ExByte")) {
					if (AnnDev.t.getSection(j).fieldValue("Var").equalsIgnoreCase(arg)) {
						AnnEcg._parmDesc[i] = AnnDev.t.getSection(j).fieldValue("Desc");
						break;
					}
				}
			if (j >= AnnDev.t.getSectionCount())
				AnnEcg._parmDesc[i] = arg;
		}
		AnnEcg._parmInd = order.toArrayInt();
	}

	static void cmd(ECmd ind) {
		// Find is ignored unless the current root view is a page view; an unknown command is
		// fatal.
		if (ind == ECmd.CmdMedFind && ApplicationView.getRoot().cmd() != ECmd.CmdPage)
			return;
		switch (ind)
		{
		case CmdMedFind:
			AnnFind.run();
			break;
			
		case CmdMedDeviceLog:
			S.jexec("med", true, null, 512, "-pat", HolterApplicationModel.model().ini().curDir());
			break;
			
		case CmdMedAnnotation:
			cmdAnn();
			break;
			
		case CmdMedEditEx:
			AnnEdit.run();
			break;
			
		default:
			S.fatal("Unknown command: " + ind);
		}
	}

	static void cmdAnn() {
		Patient patient;
		// The current command is saved so that the same view is re-added after the patient's files
		// have been closed for the janno run and reopened.
		ECmd cmd = ApplicationView.getRoot().cmd();
		ApplicationView.getRoot().removeCurrentWindows();
		patient = ApplicationModelWithPatient.model().getCurrentPatient();
		patient.closeAll();
		S.jexec("janno",true,null,512);
		patient.openAll();
		ApplicationView.getRoot().add(cmd, false);
	}

	private void initErr() {
		int            i;
		Object[]       row;
		StringTokenizer st;
		String[]       rows  = S.file2array(HolterApplicationModel.model().ini().currentPatientFilePath("ann1err.txt"), true, true);

		if (rows == null) {
			_err = new Object[0][3];
			return;
		}
		// Each line must have exactly three comma-separated fields: an offset and two text cells.
		// The offset is halved before formatting, matching the /2 applied to these offsets in
		// AnnEcg. Malformed lines show "???" and keep offset 0, and a missing file gives an empty
		// table.
		_err = new Object[rows.length][3];
		_errOff = new int[rows.length];
		for (i = 0 ; i < rows.length ; i++) {
			row = _err[i];
			st  = new StringTokenizer(rows[i], ",");
			if (st.countTokens() == 3) {
				_errOff[i] = Off.str2off(st.nextToken());
				row[0] = Off.toStrRel(_errOff[i]/2);
				row[1] = st.nextToken();
				row[2] = st.nextToken();
			} else {
				row[2] = row[1] = row[0] = "???";
			}
		}
	}
}
