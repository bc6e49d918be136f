/*
 * Creates a main toolbar toggle button whose text is painted as an icon. It reads the shared
 * Sect._andFound and Sect._and, so it is right only when built straight after its text was scanned
 * and before anything else scans; the mnemonic is skipped when accelerators are turned off.
 */
package com.prinodex.h4j;

import com.prinodex.share.Sect;
import com.prinodex.share.StringIcon;

import javax.swing.JToggleButton;

/**
 * A toggle button of the main toolbar. Its label is a StringIcon in the toolbar font; the mnemonic
 * is the one S.ifAnd found in the text just before.
 */
public class MainWindowButton extends JToggleButton {
	private static final long serialVersionUID = 1L;

	public MainWindowButton(String text, String cmd, String help) {
		char and = Sect._andFound ? Sect._and : 0;
		setIcon(new StringIcon(text, and));
		if (and != 0 && !Opt.optInstance.isNoAccel())
			setMnemonic(and);
		setActionCommand(cmd);
		setToolTipText(help);
		setMargin(StringIcon.Inset1);
		setFocusPainted(false);
		setRequestFocusEnabled(false);
	}
}
