/*
 * Reads window bounds from a section field in the constructor and writes the top frame's current
 * bounds back on save.
 */
package com.prinodex.share;

import java.awt.Rectangle;
import java.util.StringTokenizer;

import javax.swing.JFrame;

/**
 * Bounds of the main window, kept as "x y width height" in one field of a section (the ini's
 * Settings section). _faked tells that the field was missing, so the window needs a default size.
 */
@SuppressWarnings("serial")
public class Coord extends Rectangle {

	private final Sect _sect;
	private final String _fieldName;
	public boolean _faked;

	public Coord(Sect sect, String fieldName) {
		_sect = sect;
		_fieldName = fieldName;
		StringTokenizer st = sect.st(fieldName, Sect.EFieldReturnBehavior.Fake);
		_faked = Sect.faked();
		// Missing tokens leave zeros; for example, "10 20" yields bounds 10, 20, 0, 0.
		int[] v = new int[4];
		for (int i = 0; i < v.length && st.hasMoreTokens(); i++) {
			v[i] = S.atoi(st.nextToken());
		}
		setBounds(v[0], v[1], v[2], v[3]);
	}

	/**
	 * Takes the bounds of the top frame, when there is one, and writes them to the field and the
	 * field's file.
	 */
	public void save() {
		JFrame frame = S.getTopFrame();
		if (frame != null) {
			setBounds(frame.getBounds());
			_faked = false;
		}
		// A faked field with no frame to copy from is not written, so default bounds never reach
		// the file.
		if (!_faked) {
			_sect.setField(_fieldName, x + " " + y + " " + width + " " + height);
			_sect.key().write();
		}
	}
}
