/*
 * A mask formatter that shows and parses values through the given Format, showing null as empty
 * text and rejecting keystrokes the mask does not allow.
 */
package com.prinodex.ui;

import java.text.Format;
import java.text.ParseException;

import javax.swing.text.MaskFormatter;

public class TypedMaskFormatter extends MaskFormatter {
	private Format format;

	public TypedMaskFormatter(String mask, Format format) throws ParseException {
		super(mask);
		this.format = format;
		setAllowsInvalid(false);
	}

		@Override
		public String valueToString(Object value) throws ParseException {
			if(value == null) return "";
			return format.format(value);
		}
		@Override
		public Object stringToValue(String value) throws ParseException {
			// Parse failures surface as the ParseException from Format.parseObject.
			return format.parseObject(value);
		}

		public Format getTextFormat() {
			return format;
		}
}
