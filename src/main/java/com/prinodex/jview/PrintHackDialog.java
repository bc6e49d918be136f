/*
 * Hosts one component for printing. addPrintable must come before prepare, since pack sizes the
 * window to the content present at that moment.
 */
package com.prinodex.jview;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A window that holds a Swing component while it is printed into the PDF. An HTML text pane lays
 * out its views only inside a displayable window, so CmdHTMLFile adds its editor here, lets
 * prepare() pack the window and place it off the screen, shows it for the print and disposes of
 * it afterwards. The window is not modal, takes no focus and has no decorations.
 */
public class PrintHackDialog extends JDialog {

	public PrintHackDialog() {
		// There is no owner frame, and false makes the window non-modal, so showing it does not
		// block the caller.
		super((Frame) null, false);
		setUndecorated(true);
		setFocusableWindowState(false);
	}

	/**
	 * Adds the component to be printed.
	 */
	public void addPrintable(Component printable) {
		getContentPane().add(printable);
	}

	/**
	 * Lays out the window at the preferred size of its content, just above and left of the
	 * screen, so that showing it does not cover anything.
	 */
	public void prepare() {
		pack();
		// The offset is the window's own size plus 10 pixels, so even its right and bottom edges
		// stay above and left of the origin.
		setLocation(-getWidth() - 10, -getHeight() - 10);
	}
}
