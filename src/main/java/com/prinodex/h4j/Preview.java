/*
 * Shows a preview of the patient data held by a ClericInfo in a layout section chosen by
 * R3.is360(). When the recorder number is all zeros the window is moved up and a
 * corrupted-first-block error is queued; otherwise test360 is queued. The "research" command lists
 * every non-blank field line of sect0.
 */
package com.prinodex.h4j;

import com.prinodex.share.MDialog;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import java.awt.Rectangle;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Preview extends MDialog {
final String Start = "start";
private ClericInfo cl;
static void run(ClericInfo cl) {
	// An empty flash gives only a warning, and the dialog is built only when the key check passes.
	if (cl.isFlashEmpty()) { S.warn(String.format(Symbol.Err_FlashNoData.getText(), cl.getFile())); return; }
	if (cl.isFlashKeyGood()) new Preview(cl);
	}
private Preview(ClericInfo cl) {
	this.cl = cl;
	Sect sect = cl.sectPat();
	Sect sectNew = cl.sectPatNew();
	defaultPanel("$app/patient.ini", "preview"+(R3.is360() ? "360" : "180"));
	String flds[] = PatientDialog.ResF;
	String recNo = sect.fieldValue("RecorderNo");
	JTextField name = _res.text(".PatientName", null, false);
	for (int ia = 0; ia < flds.length; ia++) {
		JTextField jt = _res.text("."+flds[ia], null, false);
		// Only fields with a matching control are filled.
		if (jt != null) jt.setText(sect.fieldValue(flds[ia], Sect.EFieldReturnBehavior.Fake));
		}
	_res.findTextControl(".DateRecorded").setText(cl.date2loc());
	// A name from the new section, when present, overrides the name field.
	if (sectNew != null && name != null)
		name.setText(Patient.patName(sectNew));
	
	// Move the window up before reporting a corrupted first block
	if (recNo.equals("000000")) { // Corrupt
		java.awt.Rectangle rect = getBounds();
		// The shift is clamped at 0 so the window never goes above the top of the screen.
		rect.y = Math.max(0, rect.y-S.hl(8));
		setBounds(rect);
		// Both branches queue their check with invokeLater and pass any exception text to S.ok.
		SwingUtilities.invokeLater(new Runnable() { public void run() { 
			try { S.err("$Err.Flash.Corrupted.FirstBlock"); }
			catch(Exception e) { S.ok(e.toString()); }
			} });
		}
	else
		SwingUtilities.invokeLater(new Runnable() { public void run() { 
			try { cl.test360(); }
			catch(Exception e) { S.ok(e.toString()); }}
			} );
	setVisible(true);
	}

@Override
public boolean action1(String cmd) {
	if (cmd.equals("research")) {
		StringBuffer sb = new StringBuffer();
		Sect sect = cl.sect0();
		// Non-blank field lines are joined, one per line.
		for (int ia = 0; ia < sect.length(); ia++) 
			if (!S.isBlank(sect.findFieldLine(ia)))
				sb.append(sect.findFieldLine(ia)+"\n");
		S.ok(sb.toString());
		}
	return true;
	}

}
