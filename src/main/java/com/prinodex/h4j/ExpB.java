/*
 * Toolbar paired with the ExpP pane, which registers itself through setPane so Insert clicks reach
 * its insert method. The constructor adds the common Br controls, then a Print or Insert button
 * depending on the root's current command.
 */
package com.prinodex.h4j;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JSeparator;

public class ExpB extends Br {
	public static final String ExpPrintStr = "Bar.Exp.Print";
	private JButton _insert, _print;
	private ExpP _pane;
	
	void setPane(Object o) {
		_pane = (ExpP)o;
	}
	public ExpB(Mdi parent) {
		super(parent);
		newBorder();
		addHrStBoth();
		addBorder();
		addOxi();
		ECmd cmd = ApplicationView.getRoot().cmd();
		ECmd[] print = {ECmd.CmdEcg, ECmd.CmdPage, ECmd.CmdBin, ECmd.CmdSig};
		// CmdEcg, CmdBin and CmdSig get Print. CmdPage gets Insert instead, and only when options
		// are not basic and the current patient is neither admin nor locked.
		if (ApplicationView.getRoot().inInt(cmd, print) > -1) {
			add(new JSeparator());
			if (cmd != ECmd.CmdPage)
				add(_print = Bar.button(ExpPrintStr));
			if (cmd == ECmd.CmdPage && !Opt.optInstance.isBasic() && 
					!ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked())
				add(_insert = Bar.button("Bar.Exp.Insert"));
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// Bar.event handles shared toolbar events first; only sources it leaves unhandled reach
		// this bar's own buttons.
		if (Bar.event(e))
			return;
		if (src == _secs) {
			setSecs();
		} else if (src == _insert) {
			_pane.insert();
		} else if (src == _print) {
			ApplicationView.getRoot().printReview();
		}
	}
}
