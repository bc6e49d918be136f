/*
 * Holds, for one field of a dialog built by Res, the parsed FieldInfo, the resolved name with its
 * normalised form, and the Swing objects made for it. getXy and setXy read and write the position
 * strings stored in the FieldInfo. The skip flag and the name's delimiter decide whether keyRead
 * and keyWrite handle the field, and comps extracts the controls of a list in the same order.
 */
package com.prinodex.share;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One field of a dialog built by Res: its description, its control and where it was put.
 */
public class ResData {
	/**
	 * The parsed description line; setXy writes into this object, so any other holder of the same
	 * FieldInfo sees the new position.
	 */
	final FieldInfo _info;
	/** The name the program finds the control by, as resolved from var. */
	final String _name;
	/** _name in lower case with all but letters and digits dropped. */
	final String _norm;
	/** The control the name lookups return. */
	JComponent _comp;
	/** What is put in the panel: _comp, or the scroll pane holding it. */
	JComponent _outer;
	/** The label standing for this control, if any. */
	JLabel _label;
	/** Pages of a tabbed field. */
	List<JPanel> _pages;
	/** Group of a radio button. */
	ButtonGroup _group;
	/** Text field checks, from the option. */
	boolean _numeric;
	/**
	 * Minimum number of characters the text field needs, from the option.
	 */
	int _minLen;
	/** Where the field went, in pixels of its container. */
	final Rectangle _bounds = new Rectangle();
	/**
	 * False by default, so every Key field is read and written until setSkip(true) is called.
	 */
	private boolean _skip;

	ResData(FieldInfo info, String name) {
		_info = info;
		// A null name becomes empty, so _norm and the Key-field checks never see null, and an
		// empty name is never a Key field.
		_name = name == null ? "" : name;
		_norm = normalize(_name);
	}

	/**
	 * Lower-cases with Locale.US so the result does not depend on the machine's locale, then keeps
	 * only letters and digits: "Ok_Button 2" gives "okbutton2". Name lookups compare these forms,
	 * so names that differ only in case or punctuation match.
	 */
	static String normalize(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (char c : name.toLowerCase(Locale.US).toCharArray()) {
			if (Character.isLetterOrDigit(c))
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Position and size as written in the description: "x,y,w,h".
	 */
	public String getXy() {
		// Returns the four parts as stored, so relative forms such as "+1" or "e" come back
		// unchanged.
		return _info.X + "," + _info.Y + "," + _info.Xw + "," + _info.Yw;
	}

	/**
	 * Changes position and size ("x,y,w,h"); takes effect at the next layoutAndFocus.
	 */
	public void setXy(String xy) {
		// split drops trailing empty strings, so "1,2,3," has three parts and is rejected. The
		// parts are trimmed but not checked, so any text is stored and is only interpreted at
		// layout.
		String[] p = xy.split(",");
		if (p.length != 4)
			throw new IllegalArgumentException("Position must be x,y,w,h: " + xy);
		_info.X = p[0].trim();
		_info.Y = p[1].trim();
		_info.Xw = p[2].trim();
		_info.Yw = p[3].trim();
	}

	/**
	 * A skipped field is left out of keyRead and keyWrite (the program handles its value).
	 */
	public void setSkip(boolean skip) {
		_skip = skip;
	}

	boolean isSkip() {
		return _skip;
	}

	/**
	 * Whether the name is that of a Key field, read and written by keyRead/keyWrite.
	 */
	boolean isKeyField() {
		// A '/' or '.' anywhere in the name makes it a Key field, as in "sect/field", "sect.field"
		// or ".field".
		return _name.indexOf('/') > -1 || _name.indexOf('.') > -1;
	}

	char keyDelim() {
		// When both occur, '/' is used: "a/b.c" splits at the '/'.
		return _name.indexOf('/') > -1 ? '/' : '.';
	}

	/**
	 * One entry per ResData, in list order; a field whose _comp is still null gives a null entry.
	 */
	static List<JComponent> comps(List<ResData> list) {
		List<JComponent> out = new ArrayList<JComponent>(list.size());
		for (ResData d : list)
			out.add(d._comp);
		return out;
	}
}
