/*
 * Lists the beat morphologies, each tying a template morph code to a beat label code and a display
 * colour. The colours are shared mutable state: setColor overwrites them from a patient's colour
 * section, and setBW makes color() answer black without losing them.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.awt.Color;

/**
 * Beat morphology. enumValue is the morph code that template records hold (TemplFile _morph) and
 * the template number a beat gets when it is relabelled to this morph (records 0..8 of the
 * template file are the fixed morphs); label is the beat label code such a beat gets. The text
 * comes from symbol "Morph.&lt;name&gt;" (e.g. "&amp;P", its '&amp;' marking the mnemonic); the
 * colour from field &lt;colorField&gt; of the patient's "h.Color" section.
 */
public enum Morph {
	Norm(0, 40, "Normal", new Color(0, 255, 0)),
	Vent(1, 17, "Vent", new Color(255, 0, 0)),
	Svent(2, 9, "Svent", new Color(0, 255, 255)),
	Paced(3, 64, "Paced", new Color(255, 128, 0)),
	Aberrant(4, 11, "Aberrant", new Color(0, 160, 255)),
	Artifact(5, 41, "Artifact", new Color(128, 128, 128)),
	Twave(6, 40, "Twave", new Color(160, 160, 0)),
	Unknown(7, 58, "Unknown", new Color(255, 255, 255));

	/**
	 * Checked on every color() call, so setBW(false) brings the stored colours back.
	 */
	private static boolean _isBW;

	private final short _enumValue;
	private final short _label;
	private final String _colorField;
	/**
	 * Not final: setColor replaces it for the whole program, because each constant exists only
	 * once.
	 */
	private Color _color;

	Morph(int enumValue, int label, String colorField, Color color) {
		_enumValue = (short) enumValue;
		_label = (short) label;
		_colorField = colorField;
		_color = color;
	}

	public static Morph[] m() {
		// values() returns a new array on each call, so callers may change it freely.
		return values();
	}

	/** Black and white display: every morph is drawn black. */
	public static void setBW(boolean isBW) {
		_isBW = isBW;
	}

	/** Takes the colours that the section sets; the others stay. */
	public static void setColor(Sect sect) {
		if (sect == null)
			return;
		for (Morph m : values()) {
			// A null answer leaves that morph's colour unchanged.
			Color c = sect.color(m._colorField, Sect.EFieldReturnBehavior.Null);
			if (c != null)
				m._color = c;
		}
	}

	public short enumValue() {
		return _enumValue;
	}

	public short label() {
		return _label;
	}

	public Color color() {
		return _isBW ? Color.black : _color;
	}

	/** The text without its mnemonic mark. */
	public String text() {
		return Sect.f2And(Symbol.ensureSymbol("Morph." + name()).getText());
	}
}
