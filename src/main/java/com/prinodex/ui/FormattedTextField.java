/*
 * Text field whose input is constrained by a mask pattern, optionally paired with a Format through
 * a typed mask formatter, or driven by a caller-supplied formatter; the static helpers build the
 * formatter before the superclass constructor runs.
 */
package com.prinodex.ui;

import java.text.Format;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.MaskFormatter;

public class FormattedTextField extends JFormattedTextField {
	public FormattedTextField(String mask) {
		super(createMask(mask));
	}
	
	public FormattedTextField(String mask, Format fmt) {
		super(createMask(mask, fmt));
	}
	
	public FormattedTextField(DefaultFormatter formatter) {
		super(formatter);
	}

	private static MaskFormatter createMask(String mask) {
		try {
			return new MaskFormatter(mask);
		} catch (ParseException e) {
			// A malformed mask surfaces as an unchecked exception at construction.
			throw new RuntimeException(e);
		}
	}

	private static MaskFormatter createMask(String mask, Format fmt) {
		try {
			return new TypedMaskFormatter(mask, fmt);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
}
