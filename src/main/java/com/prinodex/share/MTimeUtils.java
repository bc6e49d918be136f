/*
 * Converts between offsets and time texts. off2str renders an offset in one of the format codes,
 * str2off reads any such text back through Fields, and valid checks typed times with the same
 * parse. The clock settings are static and shared: init0 takes them from the default locale when
 * the class loads, and initFromControlPanel overrides them. They affect only the day forms and the
 * reading of am and pm. _offRel is the base that Off.toStrRel adds.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times of day and durations as text, the time counterpart of MDate. "sb" is the stored form
 * (as the patient key holds times, "HH:mm:ss.SSS"), "loc" the form the user sees and types,
 * which follows the control panel: 12 or 24 hour clock, the am/pm texts and the time separator.
 * <p>
 * Format codes (the time types of Doc, whose type number MText.type() gives):
 * <pre>
 *  5  hh             6  hh:mm          7  hh:mm:ss       8  hh:mm:ss.t     9  hh:mm:ss.mmm
 * 14..17  the forms of 6..9 as a time of day in the user's form, followed by "-d", the day
 *         (1 = the first day), e.g. "22:01-1", "01:05:09-2" or "10:01:00.0PM-1"
 * </pre>
 * Forms 5..9 keep ':' and a 24 hour count that is not wrapped into days ("28:33:02.125"); they
 * serve durations and the stored times. Other codes, such as 10 (the type of a time field, and
 * the recorder card's start time as the patient file stores it), give form 9.
 */
public class MTimeUtils {

    static final int FmtH = 5, FmtHM = 6, FmtHMS = 7, FmtHMST = 8, FmtStore = 9;
    /**
     * FmtDay is added to a code of 6..9 to get its day form, so FmtDaySecs is 7 + 8 = 15, which is
     * hh:mm:ss with a day.
     */
    static final int FmtDay = 8, FmtDaySecs = FmtHMS + FmtDay;

    /** Milliseconds of a distance of n samples at 180 per second, n = 0..255. */
    public static final int[] DecRate = new int[256];

    /** Time of day of recording offset 0, added by Off.toStrRel. */
    static int _offRel;

    private static boolean _is24 = true;
    private static String _am = "AM", _pm = "PM";
    private static char _sep = ':';

    static {
	// Each entry is i*1000/180 rounded half up: entry 1 is (1000 + 90) / 180 = 6 ms, and entry 9
	// is 50 ms.
	for (int i = 0; i < DecRate.length; i++) {
	    DecRate[i] = (i * 1000 + Off.Rate / 2) / Off.Rate;
	}
	init0();
    }

    /**
     * Takes the clock from the default locale's short time format until the control panel's
     * settings come (initFromControlPanel).
     */
    private static void init0() {
	// Example: the pattern "h:mm a" contains an 'a', so it gives a 12 hour clock. The separator is
	// ':', the character before the first 'm'. Without a non-letter there, _sep stays as it was.
	DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
	if (df instanceof SimpleDateFormat) {
	    String pattern = ((SimpleDateFormat) df).toPattern();
	    _is24 = pattern.indexOf('a') < 0;
	    int pos = pattern.indexOf('m');
	    if (pos > 0 && !Character.isLetter(pattern.charAt(pos - 1))) {
		_sep = pattern.charAt(pos - 1);
	    }
	}
	String[] ampm = DateFormatSymbols.getInstance().getAmPmStrings();
	_am = ampm[0];
	_pm = ampm[1];
    }

    /**
     * Sets the clock from the control panel: am and pm texts (blank keeps the current ones), the
     * time separator and whether the clock has 24 hours.
     */
    public static void initFromControlPanel(String am, String pm, char sep, boolean is24) {
	if (!S.isBlank(am)) {
	    _am = am.trim();
	}
	if (!S.isBlank(pm)) {
	    _pm = pm.trim();
	}
	// A separator of 0 keeps the current one, while is24 is always taken.
	if (sep != 0) {
	    _sep = sep;
	}
	_is24 = is24;
    }

    public static boolean is24() {
	return _is24;
    }

    /** Sets the time of day of recording offset 0 (the patient's begin). */
    public static void setOffRel(int off) {
	_offRel = off;
    }

    /** The current time of day in the stored form. */
    public static String sb() {
	return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /** The current time of day as hh:mm:ss, to print beside MDate.iso(). */
    public static String iso() {
	return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * A stored time in format fmt. A blank time gives "" or, with seps, the separator twice.
     */
    public static String sb2loc(String buf, int fmt, boolean seps) {
	if (S.isBlank(buf)) {
	    return seps ? "" + _sep + _sep : "";
	}
	// The text passes through an offset at Off.Rate, so it is rounded to 1/180 s: "00:00:00.001"
	// becomes offset 0 and comes back as "00:00:00.000".
	return off2str(str2off(buf, Off.Rate), Off.Rate, fmt);
    }

    /** Puts the locale's decimal point in place of the '.' of a formatted time. */
    public static String dec2loc(String buf) {
	return S.dbl2loc(buf);
    }

    /**
     * An offset of rate units per second in format fmt. Milliseconds and tenths are rounded, whole
     * seconds and minutes cut off.
     */
    public static String off2str(long off, int rate, int fmt) {
	// Codes 14..17 are the day forms, and only they use the user's clock and separator. Any other
	// code outside 5..9 falls back to the stored form.
	boolean day = fmt >= FmtHM + FmtDay && fmt <= FmtStore + FmtDay;
	boolean loc = day;
	int kind = day ? fmt - FmtDay : fmt;
	if (kind < FmtH || kind > FmtStore) {
	    kind = FmtStore;
	}
	StringBuilder sb = new StringBuilder();
	// A negative duration gets a leading '-' and is formatted by its size. A day form keeps the
	// sign inside the floor divisions instead, so offset -180 at rate 180 gives "23:59:59-0".
	if (off < 0 && !loc) {
	    sb.append('-');
	    off = -off;
	}
	int perSec = kind == FmtStore ? 1000 : kind == FmtHMST ? 10 : 1;
	// Rounds half up to the shown unit by computing (2*off*perSec + rate) / (2*rate); with perSec
	// 1 it cuts down instead. Example at rate 180: offset 659070 (3661.5 s) in the stored form
	// gives units 3661500, so secs is 3661, frac is 500, and the text is "01:01:01.500".
	long units = perSec == 1 ? Math.floorDiv(off, rate)
		: Math.floorDiv(2 * off * perSec + rate, 2L * rate);
	long secs = Math.floorDiv(units, perSec);
	long frac = Math.floorMod(units, perSec);
	long dayNo = 0;
	if (loc) {
	    dayNo = Math.floorDiv(secs, 86400);
	    secs = Math.floorMod(secs, 86400);
	}
	long hh = secs / 3600;
	String half = "";
	// On a 12 hour clock, hours 0..11 take the am text and 12..23 the pm text, and hour 0 shows as
	// 12. So 22:01 in form 14 becomes "10:01PM-1".
	if (loc && !_is24) {
	    half = hh < 12 ? _am : _pm;
	    hh %= 12;
	    if (hh == 0) {
		hh = 12;
	    }
	}
	char sep = loc ? _sep : ':';
	sb.append(S.ltoa(hh, 2, true));
	if (kind >= FmtHM) {
	    sb.append(sep).append(S.ltoa(secs / 60 % 60, 2, true));
	}
	if (kind >= FmtHMS) {
	    sb.append(sep).append(S.ltoa(secs % 60, 2, true));
	}
	if (kind == FmtHMST) {
	    sb.append('.').append(frac);
	} else if (kind == FmtStore) {
	    sb.append('.').append(S.ltoa(frac, 3, true));
	}
	sb.append(half);
	if (day) {
	    sb.append('-').append(dayNo + 1);
	}
	return sb.toString();
    }

    /**
     * Reads any form of off2str (in either clock, with any separators and decimal point) to an
     * offset of rate units per second; a time with a day counts from midnight of day 1. Blank
     * gives 0.
     */
    static long str2off(String buf, int rate) {
	Fields f = new Fields(buf);
	// Example: "22:01-1" gives 79260000 ms, which at rate 180 is offset 14266800; day 2 would add
	// 86400000 ms. Adding 500 before the floor division rounds half up.
	long ms = ((f._hh * 60 + f._mm) * 60 + f._ss) * 1000 + f._ms + (f._day - 1) * 86400000L;
	long off = Math.floorDiv(ms * rate + 500, 1000);
	return f._neg ? -off : off;
    }

    /**
     * Checks a time as the user typed it: complete, hours 0-23 (1-12 with am or pm), minutes and
     * seconds 0-59, day 1-15. An optional time may be blank.
     *
     * @param showMsg if true the error message is shown
     */
    public static boolean valid(String buf, boolean optional, boolean showMsg) {
	String errMsg = null;
	// An optional blank time skips all checks. A required blank one has no digit groups, so it is
	// reported as incomplete.
	if (!(optional && S.isBlank(buf))) {
	    Fields f = new Fields(buf);
	    if (f._cnt < 2) {
		errMsg = Symbol.Err_Time_Incomplete.getText();
	    } else if (f._half ? f._hh12 < 1 || f._hh12 > 12 : f._hh > 23) {
		errMsg = Symbol.Err_Time_HHrange.getText() + (f._half ? "1-12): " + f._hh12 : "0-23): " + f._hh);
	    } else if (f._mm > 59) {
		errMsg = Symbol.Err_Time_MMrange.getText() + f._mm;
	    } else if (f._ss > 59) {
		errMsg = Symbol.Err_Time_SSrange.getText() + f._ss;
	    } else if (f._day < 1 || f._day > 15) {
		errMsg = Symbol.Err_Time_DDrange.getText() + f._day;
	    }
	}
	if (errMsg != null && showMsg) {
	    S.err(errMsg);
	}
	return errMsg == null;
    }

    /** The parts of a time text. */
    private static final class Fields {
	/**
	 * _half is set when the text contains the am or pm text. _hh12 keeps the hour as typed, and
	 * _hh holds it on a 24 hour clock.
	 */
	boolean _neg, _half;
	long _hh, _hh12, _mm, _ss, _ms, _day = 1;
	int _cnt;

	Fields(String buf) {
	    if (buf == null) {
		return;
	    }
	    buf = buf.trim();
	    // The leading minus is removed before the day is looked for, so "-01:00" is a negative
	    // duration and not a day.
	    if (buf.startsWith("-")) {
		_neg = true;
		buf = buf.substring(1);
	    }
	    // The last '-' starts the day: "01:05:09-2" gives day 2 and leaves "01:05:09" for the
	    // time. Without a dash, _day stays 1.
	    int dash = buf.lastIndexOf('-');
	    if (dash > -1) {
		_day = S.atoi(buf.substring(dash + 1).trim());
		buf = buf.substring(0, dash);
	    }
	    String upper = buf.toUpperCase();
	    boolean pm = upper.contains(_pm.toUpperCase());
	    _half = pm || upper.contains(_am.toUpperCase());
	    long[] val = new long[4];
	    int[] len = new int[4];
	    // Any non-digit after a run of digits ends that group, so ':', '.', a locale separator or
	    // the am/pm letters all split fields. Digits after the fourth group are ignored.
	    for (int i = 0; i < buf.length(); i++) {
		char c = buf.charAt(i);
		if (c >= '0' && c <= '9') {
		    if (_cnt < val.length) {
			val[_cnt] = val[_cnt] * 10 + (c - '0');
			len[_cnt]++;
		    }
		} else if (_cnt < val.length && len[_cnt] > 0) {
		    _cnt++;
		}
	    }
	    if (_cnt < val.length && len[_cnt] > 0) {
		_cnt++;
	    }
	    _hh = _hh12 = val[0];
	    _mm = val[1];
	    _ss = val[2];
	    // the fraction of a second, to milliseconds
	    _ms = val[3];
	    // Scales the fraction to milliseconds by its digit count: "5" gives 500, "12" gives 120
	    // and "1234" gives 123.
	    for (int i = len[3]; i < 3; i++) {
		_ms *= 10;
	    }
	    for (int i = len[3]; i > 3; i--) {
		_ms /= 10;
	    }
	    if (_half) {
		// 12 AM gives 0, 12 PM gives 12 and 1 PM gives 13.
		_hh = _hh12 % 12 + (pm ? 12 : 0);
	    }
	}
    }
}
