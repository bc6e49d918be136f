/*
 * Filters insertions into a text field's document. The constructor parses the descriptor into a
 * kind letter, optional bounds and a time template. insertString asks accept whether the resulting
 * text may stand, and valid checks the finished value. Dates go to MDate for both typing and
 * checking, and times with am/pm text go to MTimeUtils for checking. rm and insert bypass all
 * filtering, for callers that rewrite the text themselves.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Document of an MText that restricts what may be typed, by a type descriptor:
 * <ul>
 * <li>"" any text;</li>
 * <li>"n" digits only;</li>
 * <li>"i" or "i,lo,hi" an integer (within lo..hi); "f" or "f,lo,hi" a decimal number;</li>
 * <li>"d" a date in the current locale format (typing is handled by MDate.insert);</li>
 * <li>a time template such as "00:00:00.0a-1": digits, separators, 'a' where the am/pm text of a
 * 12 hour clock may stand, and after '-' the day of the recording.</li>
 * </ul>
 * The descriptors in use are listed in Type; a field's type number (type()) is its index there,
 * and the time types are the format codes of MTimeUtils. Text inserted in one piece of more than
 * one character (set by the program or pasted) is taken as it is for dates and times.
 */
public class Doc extends PlainDocument {
	private static final long serialVersionUID = 1L;

	/**
	 * The standard field types, by type number (the time types are the format codes of
	 * MTimeUtils): 0 text, 1 digits, 2 integer, 3 decimal, 4 date; 5 to 9 durations hh, hh:mm,
	 * hh:mm:ss, hh:mm:ss.t, hh:mm:ss.mmm; 10 to 13 clock times hh:mm:ss, hh:mm, hh:mm:ss.t,
	 * hh:mm:ss.mmm; 14 to 17 times of day of the recording with the day: hh:mm-d, hh:mm:ss-d,
	 * hh:mm:ss.t-d, hh:mm:ss.mmm-d.
	 */
	public static final String[] Type = {
		"", "n", "i", "f", "d",
		"00", "00:00", "00:00:00", "00:00:00.0", "00:00:00.000",
		"00:00:00a", "00:00a", "00:00:00.0a", "00:00:00.000a",
		"00:00a-1", "00:00:00a-1", "00:00:00.0a-1", "00:00:00.000a-1",
	};

	private final String _desc;
	private final int _type;
	private final char _kind;
	/**
	 * The defaults leave numbers unbounded; only a three-part descriptor such as "i,0,59" narrows
	 * them.
	 */
	private long _lo = Long.MIN_VALUE, _hi = Long.MAX_VALUE;
	/**
	 * Set only for time kinds; initTime may widen it by one leading digit.
	 */
	private String _template;
	private JTextComponent _parent;

	public Doc(String type) {
		_desc = type == null ? "" : type;
		int t = -1;
		// Takes the first exact match, so "i,0,59" gets type -1 even though its kind is 'i'.
		for (int i = 0; i < Type.length && t < 0; i++) {
			if (Type[i].equals(_desc))
				t = i;
		}
		_type = t;
		if (_desc.length() == 0)
			_kind = 's';
		else if (Character.isDigit(_desc.charAt(0))) {
			_kind = 't';
			_template = _desc;
		} else {
			_kind = _desc.charAt(0);
			String[] p = _desc.split(",");
			if (p.length == 3) {
				// Bounds are rounded outward to whole numbers; for example, "f,0.5,9.2" gives 0
				// and 10.
				_lo = (long) Math.floor(S.atod(p[1]));
				_hi = (long) Math.ceil(S.atod(p[2]));
			}
		}
	}

	/**
	 * @return the type number (index in Type), or -1 for a descriptor not listed there
	 */
	public int type() {
		return _type;
	}

	/** The text component this document belongs to. */
	public JTextComponent parent() {
		return _parent;
	}

	void setParent(JTextComponent parent) {
		_parent = parent;
	}

	/** Removes text without any check. */
	public void rm(int off, int len) throws BadLocationException {
		super.remove(off, len);
	}

	/** Inserts text without any check. */
	public void insert(int off, String text, AttributeSet attrs) throws BadLocationException {
		super.insertString(off, text, attrs);
	}

	/**
	 * Sets up a time field for durations of 100 hours and more (one more hour digit) or back to
	 * the standard template.
	 */
	public void initTime(boolean hours100) {
		if (_kind != 't')
			return;
		// For example, "00:00" becomes "000:00", which allows three hour digits; _desc stays as it
		// is for the digit count in valid.
		_template = hours100 ? "0" + _desc : _desc;
	}

	@Override
	public void insertString(int off, String text, AttributeSet attrs) throws BadLocationException {
		if (text == null || text.length() == 0)
			return;
		if (_kind == 'd') {
			// Dates skip accept entirely, and MDate.insert receives this document and does all
			// date typing.
			MDate.insert(this, off, text, attrs);
			return;
		}
		String cur = getText(0, getLength());
		// The check runs on the whole text as it would read after the insertion, not on the
		// inserted piece alone.
		String next = cur.substring(0, off) + text + cur.substring(off);
		if (accept(text, next))
			super.insertString(off, text, attrs);
	}

	private boolean accept(String text, String next) {
		switch (_kind) {
		case 'n':
			return next.matches("\\d*");
		case 'i':
			// A minus sign is allowed only when the lower bound is negative; with no bounds given,
			// _lo is Long.MIN_VALUE, so it is allowed.
			return next.matches(_lo < 0 ? "-?\\d*" : "\\d*") && inRange(next);
		case 'f':
			// Either a dot or a comma is accepted as the decimal separator.
			return next.matches(_lo < 0 ? "-?\\d*[.,]?\\d*" : "\\d*[.,]?\\d*") && inRange(next);
		case 't':
			// one typed character: a digit, a separator, or part of the am/pm text
			if (text.length() > 1)
				return true;
			char c = text.charAt(0);
			boolean ok = Character.isDigit(c) || ":.-/ ".indexOf(c) > -1
					|| (_template.indexOf('a') > -1 && Character.isLetter(c));
			// room for a two-digit day and the am/pm text
			return ok && next.length() <= _template.length() + 3;
		default:
			return true;
		}
	}

	private boolean inRange(String s) {
		if (s.length() == 0 || s.equals("-"))
			return true;
		double v = S.atod(s.replace(',', '.'));
		// The lower bound is relaxed to 0 while typing, so with range 10..59 a first digit 1 or 5
		// can still be entered; inRangeStrict checks the real bound later.
		return v <= _hi && v >= Math.min(_lo, 0);
	}

	/**
	 * Checks the whole text once entry is done; an empty text passes. Dates and clock times are
	 * checked by MDate and MTimeUtils, durations for completeness, numbers for their range.
	 * @param showMsg show the message of a failure
	 */
	boolean valid(String text, boolean showMsg) {
		if (text == null || text.trim().length() == 0)
			return true;
		text = text.trim();
		if (_kind == 'd')
			return MDate.valid(text, true, showMsg);
		if (_kind == 't' && _desc.indexOf('a') > -1)
			return MTimeUtils.valid(text, true, showMsg);
		String msg = null;
		// Durations count digits only: "01:2" has three digits against four in "00:00", so it is
		// incomplete.
		if (_kind == 't' && digits(text) < digits(_desc))
			msg = Symbol.Err_Time_Incomplete.getText();
		else if ((_kind == 'i' || _kind == 'f') && !inRangeStrict(text))
			msg = Symbol.Err_Text_Numeric.getText() + text;
		if (msg != null && showMsg)
			S.err(msg);
		return msg == null;
	}

	private static int digits(String s) {
		int n = 0;
		for (char c : s.toCharArray())
			if (Character.isDigit(c))
				n++;
		return n;
	}

	private boolean inRangeStrict(String s) {
		// At least one digit must end the text, so "-" or "5." fails here even though typing
		// allowed them.
		if (!s.matches("-?\\d*[.,]?\\d+"))
			return false;
		double v = S.atod(s.replace(',', '.'));
		return v >= _lo && v <= _hi;
	}
}
