package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Handle dates starting with ISO format YYYY-MM-DD
 * "Loc[ale]" format DD-MMM-YYYY or possibly user configurable.
 * NOTE: DDD-YYYY dates are not supported
 */
public class MDate {

    public static final char SepIso = '-';
    public static final String SepIsoStr = String.valueOf(SepIso);
    public static final String LocIso = "yyyy-MM-dd";
    public static final String LocDMY = "dd-MMM-yyyy";
    public static final String[] LangMMM;
    public static final SimpleDateFormat SDFiso = new SimpleDateFormat(LocIso);
    public static final int Len = LocIso.length();
    public static final int CountTok = 3;  // must = # of tokens we expect day, mon, year
    /**
     * Index 0 is January. February allows 29 here; valid() rejects the 29th separately when
     * isLeapYear is false.
     */
    public static final int[] MM =
	    {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};// "feb" = max days possible ( forced to 28,29)
    public static final int YYlo = 1850, YYhi = 2100;// range check yyyy
    /**
     * All state below is static and shared by every caller. init0, initFromControlPanel, setDMY
     * and initSetIso each rewrite the pattern and slot tables, and ymxPos must follow so _sepStr,
     * _sep2, _sb and _ymxPos stay in step.
     */
    private static boolean _isIso = false, _isDMY = false;
    private static String _errMsg = null, _loc = LocIso;
    private static StringBuffer _sb = new StringBuffer(_loc);
    private static char _sep = SepIso, _mdySep;
    private static String _sepStr = SepIsoStr, _sep2 = SepIsoStr + SepIsoStr, _mdyCtrl;
					  // _sep repeated twice
    private static int[] _ymx = {0, 1, 2};// yyyy slot position
    /**
     * Start offsets in _loc of year, month and day; for "yyyy-MM-dd" these are 0, 5 and 8.
     */
    private static int[] _ymxPos = {0, Len - 5, Len - 2};// yyyy index of _loc date

    static {
	// LangMMM falls back to DT.Month when no localized month list exists. init0 runs last so the
	// pattern comes from the default locale at class load.
	StrList mmm = Symbol.Months_Month.getTextList();
	LangMMM = (mmm == null) ? DT.Month : mmm.toArrayS();
	init0();
    }

    /**
     * @return the error message of the last valid() call, or null if there was none.
     */
    public static String errMsg() {
	return _errMsg;
    }

    public static String locale() {
	return _loc;
    }

    public static char sep() {
	return _sep;
    }

    public static boolean isIso() {
	return _isIso;
    }

    public static boolean isDMY() {
	return _isDMY;
    }

    /**
     *  Return ISO date corresponding to the current system time.
     */
    public static String iso() {
	return iso(System.currentTimeMillis());
    }

    /**
     * @param c calendar.
     *
     * @return The string representing the calendar date in iso format.
     */
    public static String iso(Calendar c) {
	return iso(c.getTime());
    }

    /**
     * @param t system time.
     *
     * @return The string representing the date in iso format.
     */
    public static String iso(long t) {
	return iso(new Date(t));
    }

    /**
     * @param date
     *
     * @return The string representing the date in iso format.
     */
    public static String iso(Date date) {
	return SDFiso.format(date);
    }

    /**
     * Init the date pattern and separator from the default locale's short date format.
     */
    private static void init0() {
	// Month 10 is November, so the sample date is 1999-11-22 and each field has its own digit to
	// search for.
	Calendar cal = new GregorianCalendar(1999, 10, 22, 0, 0, 0);
	String buf = DateFormat.getDateInstance(DateFormat.SHORT).format(
		cal.getTime());
	StringBuffer sb = new StringBuffer();

	// use position of known quantities of the sample date 1999-11-22
	_ymx[0] = buf.indexOf('9') / 3;// yyyy:
	_ymx[1] = buf.indexOf('1') / 3;// the sample month is "11"
	_ymx[2] = buf.indexOf('2') / 3;// the sample day is "22"
	_sep = buf.charAt(2);
	// Builds the pattern in slot order; a slot no field claims adds nothing. The year is always
	// written as yyyy even when the short format shows two digits, so the example above gives
	// "MM/dd/yyyy".
	for (int i = 0; i < 3; i++) {
	    for (int j = 0; j < 3; j++) {
		if (_ymx[j] != i) {// find corresponding index (y, MMM, ddd)
		    continue;
		}
		switch (j) {
		    case 0:
			    sb.append("yyyy");
			    break;
		    case 1:
			    sb.append("MM");
			    break;
		    case 2:
			    sb.append("dd");
			    break;
		    default:
		}
		if (i < 2) {
		    sb.append(_sep);
		}
		break;
	    }
	}
	_loc = sb.toString();
	ymxPos();// position of month, day, year
    }

    /**
     * Init the date pattern from a field order (e.g. "mdy") and separator.
     * A null mdy reuses the previously given order and separator.
     */
    public static void initFromControlPanel(String mdy, char sep)
    {
	int[] ind = new int[3];
	StringBuffer sb = new StringBuffer();
	int i, j, k;
	// Choosing an order always leaves DMY mode.
	_isDMY = false;
	// A null mdy reuses the stored order, so a non-null call must have come first.
	if (mdy != null) {
	    _mdyCtrl = mdy.toLowerCase();// e.g. "mdy" or "dmy"
	    _mdySep = sep;
	    _sep = sep;
	} else {
	    _sep = _mdySep;
	}
	mdy = _mdyCtrl;

	// A letter absent from mdy gets index -1 and so takes the first slot.
	ind[0] = mdy.indexOf("y");
	ind[1] = mdy.indexOf("m");
	ind[2] = mdy.indexOf("d");

	// Picks the smallest remaining index each round. "dmy" gives ind {2,1,0}, so day, month and
	// year take slots 0, 1 and 2, _ymx becomes {2,1,0}, and with '/' the pattern is "dd/MM/yyyy".
	for (i = 0; i < 3; i++) {
	    for (j = 0, k = 0; k < 2; k++) {
		j = ind[j] < ind[k + 1] ? j : k + 1;// find minimum index
	    }
	    ind[j] = 99;// mark as used
	    _ymx[j] = i;

	    switch (j) {
		case 0:
			sb.append("yyyy");
			break;
		case 1:
			sb.append("MM");
			break;
		case 2:
			sb.append("dd");
			break;
		default://no default
	    }
	    if (i < 2) {
		sb.append(_sep);
	    }
	}

	// fall back to ISO if the order did not yield a full pattern
	if (sb.length() != 10) {
	    sb = new StringBuffer(LocIso);
	    _mdySep = SepIso;
	    _sep = SepIso;
	    _mdyCtrl = sb.toString().toLowerCase();
	    _ymx[0] = 0;
	    _ymx[1] = 1;
	    _ymx[2] = 2;
	}

	_loc = sb.toString();
	ymxPos();// position where year, month, day are
    }

    /**
     * @return format for the current date pattern
     */
    public static Format getDateFormat() {
	return new SimpleDateFormat(_loc);
    }

    public static void setDMY(boolean dmy) {
	_isDMY = dmy;
	// DMY always uses "dd-MMM-yyyy" with '-', putting year, month and day at offsets 7, 3 and 0.
	if (_isDMY) {
	    _sep = SepIso;
	    _loc = MDate.LocDMY; // "dd-MMM-yyyy"
	    _ymx = new int[]{2, 1, 0};// yyyy slot position
	    ymxPos();
	} else {
	    // Leaving DMY restores the control-panel order if one was ever given, else the locale
	    // order.
	    if (_mdyCtrl != null) {
		initFromControlPanel(null, '/');
	    } else {
		init0();// using locale
	    }
	}
    }

    /**
     * Switch to ISO yyyy-MM-dd date handling.
     */
    public static void initSetIso()
    {
	_isIso = true;
	_sep = SepIso;
	_loc = LocIso;
	_ymx = new int[]{0, 1, 2};// yyyy slot position
	ymxPos();
    }

    //Set _ymxPos appropriately
    private static void ymxPos() {
	// _sb becomes a fresh copy of the pattern that sb2loc overwrites in place; each field offset
	// is the first index of its letter.
	_sepStr = String.valueOf(_sep);// so it will cat
	_sep2 = _sepStr + _sepStr;
	_sb = new StringBuffer(_loc);
	_ymxPos[0] = _loc.indexOf('y');
	_ymxPos[1] = _loc.indexOf('M');
	_ymxPos[2] = _loc.indexOf('d');
    }

    /**
     * Return an ISO date corresponding to the given integers (month 1..12).
     * NOTE: Does not check validity of the date.
     */
    public static String iso(int yy, int mm, int dd) {
	// Two-digit years pivot at 80: 81..99 become 1981..1999 and 0..80 become 2000..2080.
	if (yy < 100) {
	    yy += ((yy > 80) ? 1900 : 2000);
	}
	// GregorianCalendar is lenient by default, so a day past the month's end rolls into the next
	// month.
	return iso(
		new GregorianCalendar(yy, S.range(0, 11, mm - 1), dd));
    }

    /**
     * Parse the MMM field of a date to its equivalent mm value.
     *
     * @param mon Month like jan, feb, etc.
     *
     * @return The integer month corresponding to the M[M]M abbreviation, jan-dec = 1-12, 0 if unknown
     */
    public static int mon2mm(String mon) {
	return mon2mm(mon, false);
    }

    /**
     * Like mon2mm(String), optionally matching the localized month names.
     */
    public static int mon2mm(String mon, boolean useForeignMMM) {
	// Returns 0 when no name matches; only the first twelve entries are compared, and a null mon
	// throws.
	int Result = 0;
	String months[] = useForeignMMM ? LangMMM : DT.Month;
	for (int i = 0; i < 12; i++) {
	    if (mon.equalsIgnoreCase(months[i])) {
		Result = i + 1;
		break;
	    }
	}
	return Result;
    }

    /**
     * Convert a date (stringbuffer) of the form dd-mon-yyyy to ISO format.
     */
    public static String sb2iso(String buf) {
	// Returns "" on failure. Only the token count is checked, so an unknown month name passes
	// through as month 0.
	int[] ymd = sb2ymd(buf);
	if (ymd[3] != 0) {
	    return "";
	}

	return iso(ymd[0], ymd[1], ymd[2]);
    }

    /**
     * @return StringBuffer format dd-MMM-yyyy for today's date.
     */
    public static String sb() {
	return sb(-1, -1, -1);
    }

    /**
     * @param yy String year
     * @param mm String month[1..12]
     * @param dd String day[1..31]
     *
     * @return StringBuffer format dd-MMM-yyyy.
     */
    public static String sb(String yy, String mm, String dd) {
	return sb(S.atoi(yy), S.atoi(mm) - 1, S.atoi(dd));
    }

    /**
     *
     * @param yy int year
     * @param mm int month value (0 based)
     * @param dd int day
     *
     * @return StringBuffer format dd-MMM-yyyy.
     */
    public static String sb(int yy, int mm, int dd) {
	// All three -1 selects today. mm here is 0-based; the String overload subtracts 1.
	if (yy == -1 && mm == -1 && dd == -1) {
	    Calendar now = Calendar.getInstance();
	    yy = now.get(Calendar.YEAR);
	    mm = now.get(Calendar.MONTH);
	    dd = now.get(Calendar.DAY_OF_MONTH);
	}
	if (yy < 100) {
	    yy += ((yy > 80) ? 1900 : 2000);
	}
	String Result = S.ltoa(S.range(1, 31, dd), 2, true) + "-"
		+ DT.Month[S.range(0, 11, mm)] + '-' + S.ltoa(yy);
	return Result;
    }

    /**
     * Convert a date (stringbuffer) of the form dd-mon-yyyy to an array containing the 3 int elements [yyyy, mm, dd]
     * where mon is in the range 1:12.
     * @return Result[4], ret[3] = -1 for failure, ret[3] = 0 for success
     */
    public static int[] sb2ymd(String buf) {
	StringTokenizer st = new StringTokenizer(buf, "-");
	boolean good = false;
	int yy = -1, mm = -1, dd = -1;
	String mon;
	int[] Result = new int[4];

	// Success needs only three '-'-separated tokens. An unknown month leaves mm 0; unreached
	// fields stay -1. A day token of 5 and year token of 07 give dd 5 and yyyy 2007.
	if (st.hasMoreElements()) {
	    dd = S.range(1, 31, S.atoi(st.nextToken()));
	    if (st.hasMoreElements()) {
		mon = st.nextToken();
		mm = mon2mm(mon);
		if (st.hasMoreElements()) {
		    yy = S.atoi(st.nextToken());
		    good = true;
		    if (yy < 100) {
			yy += ((yy > 80) ? 1900 : 2000);
		    }
		    yy = S.range(1850, 2100, yy);
		}

	    }

	}
	Result[0] = yy;
	Result[1] = mm;
	Result[2] = dd;
	Result[3] = good ? 0 : -1;
	return Result;
    }

    /**
     * Convert a date of the form dd-mon-yyyy to the current locale format.
     *
     * @param slashes return the separator twice for a blank date if true, else an empty string
     */
    public static String sb2loc(String buf, boolean slashes) {

	// A blank date becomes "" or the separator twice, e.g. "//".
	if (S.isBlank(buf) || buf.equals("--")) {
	    return slashes ? _sep2 : "";
	}

	int[] ymd = sb2ymd(buf);
	String Result;
	if (isDMY()) {
	    Result = S.ltoa(ymd[2], 2, true) + '-' + LangMMM[ymd[1] - 1] + '-'
		    + ymd[0];
	} else {
	    // Fields are written into the shared pattern copy at their offsets. sb2ymd clamps the year
	    // to 1850..2100, so it fills exactly four characters; the month written is 1-based.
	    _sb.replace(_ymxPos[0], _ymxPos[0] + 4, String.valueOf(ymd[0]));
	    _sb.replace(_ymxPos[1], _ymxPos[1] + 2,
		    S.ltoa(ymd[1], 2, true));
	    _sb.replace(_ymxPos[2], _ymxPos[2] + 2,
		    S.ltoa(ymd[2], 2, true));
	    Result = _sb.toString();
	}
	return Result;
    }

    /**
     * Convert a date in the current locale format to format dd-mon-yyyy.
     *
     * @param slashes if true return "--" for a blank date, else empty string
     */
    public static String loc2sb(String buf, boolean slashes) {
	if (isBlank(buf)) {
	    return slashes ? "--" : "";
	}
	// loc2ymd returns a 0-based month, which indexes DT.Month directly.
	int[] ymd = loc2ymd(buf);
	String Result = S.ltoa(ymd[2], 2, true) + '-'
		+ DT.Month[ymd[1]] + '-' + ymd[0];
	return Result;
    }

    /**
     * Parse the buffer to extract numeric Year, Month (0 based), Day according to the current locale format.
     * @return ret[3] = -1 for failure, ret[3] = 0 for success
     */
    public static int[] loc2ymd(String buf) {
	StringTokenizer st = new StringTokenizer(buf, _sepStr);
	int[] val = new int[3];
	// The failure result {0,0,0,-1} is returned whenever the token count is not three.
	int[] Result = new int[]{0, 0, 0, -1};

	if (st.countTokens() != CountTok) {
	    return Result;
	}

	for (int i = 0; i < CountTok; i++) {
	    // In DMY mode the middle token is a month name, matched against the localized names.
	    if (i == 1 && isDMY()) {
		val[i] = mon2mm(st.nextToken(), true);
	    } else
	    {
		val[i] = S.atoi(st.nextToken());
	    }
	}

	// Tokens are read in slot order and mapped back through _ymx. With _ymx {2,0,1}, "11/22/1999"
	// gives val {11,22,1999} and the result {1999, 10, 22, 0}.
	for (int i = 0; i < 3; i++) {
	    Result[i] = val[_ymx[i]];// y, m, d indices
	}

	// Unlike sb2ymd, no two-digit pivot happens here; the year is only clamped to YYlo..YYhi.
	Result[0] =
		S.range(YYlo, YYhi, Result[0]);
	Result[1] = S.range(0, 11, Result[1] - 1);
	Result[2] = S.range(1, 31, Result[2]);
	Result[3] = 0;
	return Result;
    }

    /**
     * @param Date in _loc format string ( use conditional if isDMY ).
     *
     * @return Calendar.
     */
    public static Calendar loc2cal(String buf) {
	int[] ymd = loc2ymd(buf);

	Calendar Result = new GregorianCalendar(ymd[0], ymd[1], ymd[2]);
	return Result;
    }

    /**
     * @param Date in _loc format string  ( use conditional if isDMY ).
     *
     * @return Date.
     */
    public static Date loc2date(String buf) {
	return loc2cal(buf).getTime();
    }

    /**
     * @return getTime().getTime().
     */
    public static long loc2long(String buf) {
	return loc2cal(buf).getTime().getTime();
    }

    /*    Iso date is of form yyyy-mm-dd.
    *     Return ymds integer values as array
    */
    public static int[] iso2ymd(String buf) {
	StringTokenizer st = new StringTokenizer(buf, SepIsoStr);
	int[] Result = {0, 0, 0, -1};

	// Year, month, day order is fixed regardless of the current pattern; the month comes back
	// 0-based.
	if (st.countTokens() != CountTok) {
	    return Result;
	}

	for (int i = 0; i < CountTok; i++) {
	    Result[i] = S.atoi(st.nextToken());
	}

	Result[0] =
		S.range(YYlo, YYhi, Result[0]);
	Result[1] = S.range(0, 11, Result[1] - 1);
	Result[2] = S.range(1, 31, Result[2]);
	Result[3] = 0;
	return Result;
    }

    /**
     * Check locale (dd-mmm-yy, mm/dd/yy, yy-mm-dd) date entry for incomplete/blank fields.
     *
     * @return false if full date is entered; true if y,m,d fields blank or left unset.
     */
    public static boolean incomplete(String buf) {
	if (buf == null) {
	    return true;
	}
	// Fields still showing template letters mean unfinished input; uppercasing makes "yyyy" and
	// "YYYY" count alike.
	buf = buf.toUpperCase();
	boolean Result;
	if (isDMY()) {
	    // Month names contain letters, so DMY only looks for a 'D' in the day positions and
	    // "-YYYY" for the year; the template "dd-MMM-yyyy" matches both.
	    Result = (buf.indexOf('D') == 0) || (buf.indexOf('D') == 1) || (buf.indexOf("-YYYY") > -1);
	} else {
	    Result = (buf.indexOf('Y') > -1) || (buf.indexOf('M') > -1) || (buf.indexOf('D') > -1);
	}
	return Result;
    }

    /**
     * Return true if buf is incomplete or blank in locale format.
     *
     * @param buf	date
     *
     * @return
     */
    public static boolean isBlank(String buf) {
	// Null is caught by incomplete before length is read; two characters or fewer, such as "--",
	// count as blank.
	return incomplete(buf) || (buf.length() <= 2);
    }

    /**
     * Validate a date entered in the current locale format.
     * Set MDate._errMsg to error message.
     *
     * @param optional if true a blank or unfilled date is accepted
     * @param showMsg if true show the error message
     * @return boolean indicating whether or not the date was valid
     */
    public static boolean valid(String buf, boolean optional, boolean showMsg) {
	int[] ymd;
	// Cleared on every call so errMsg() reflects only this call.
	_errMsg = null;

	// An optional field may be short or still equal to the bare pattern text.
	if (optional && (buf.length() <= 2 || buf.equalsIgnoreCase(_loc))) {
	    //valid
	} else {
	    StringTokenizer st = new StringTokenizer(buf, _sepStr);
	    if (incomplete(buf) || (st.countTokens() != CountTok)) {
		_errMsg = Symbol.Err_Date_Incomplete.getText();
	    } else if (isDMY()) {
		ymd = new int[3];
		ymd[2] = S.atoi(st.nextToken());
		String mon = st.nextToken();
		ymd[1] = mon2mm(mon, true);// use foreign MMM
		ymd[0] = S.atoi(st.nextToken());

		// Checks run year, month, day, then leap day; the first failure sets the message.
		if (S.range(YYlo, YYhi, ymd[0]) != ymd[0]) {
		    _errMsg = Symbol.Err_Date_YYrange.getText() + ymd[0];
		} else if (S.range(1, 12, ymd[1]) != ymd[1]) {
		    _errMsg = Symbol.Err_Date_MMM.getText() + mon;
		} else if (ymd[2] < 1 || ymd[2] > MM[ymd[1] - 1]) {
		    _errMsg = Symbol.Err_Date_DDrange.getText() + MM[ymd[1] - 1]
			    + "): " + ymd[2];
		} else if (ymd[1] == 2 && !isLeapYear(ymd[0]) && ymd[2] > 28) {
		    _errMsg = Symbol.Err_Date_DDrange.getText() + "28):  29";
		}
	    } else {
		int[] val = new int[3];
		ymd = new int[3];
		// Here the month stays 1-based, one more than its MM index.
		for (int i = 0; i < CountTok; i++) {
		    val[i] = S.atoi(st.nextToken());
		}

		for (int i = 0; i < 3; i++) {
		    ymd[i] = val[_ymx[i]];// y, m, d indices
		}

		if (S.range(YYlo, YYhi, ymd[0]) != ymd[0]) {
		    _errMsg =
			    Symbol.Err_Date_YYrange.getText()
			    + ymd[0];
		} else if (S.range(1, 12, ymd[1]) != ymd[1]) {
		    _errMsg = Symbol.Err_Date_MMrange.getText() + ymd[1];
		} else if (ymd[2] < 1 || ymd[2] > MM[ymd[1] - 1]) {
		    _errMsg = Symbol.Err_Date_DDrange.getText() + MM[ymd[1] - 1]
			    + "): " + ymd[2];
		} else if (ymd[1] == 2 && !isLeapYear(ymd[0]) && ymd[2] > 28) {
		    _errMsg = Symbol.Err_Date_DDrange.getText() + "28):  29";
		}
	    }// not dmy

	}
	if (_errMsg != null && showMsg) {
	    S.err(_errMsg);
	}
	return (_errMsg == null);
    }

    /**
     * Insert a character into a date.
     */
    public static void insert(Doc doc, int off, String text, AttributeSet attrs)
	    throws BadLocationException {
	int curLen = doc.getLength();
	int strLen = text.length();
	int totLen = curLen + strLen;
	String curBuf = doc.getText(0, curLen);
	boolean good = true;

	// a pasted full date replaces the whole content
	if (strLen > 1) {
	    StringTokenizer st = new StringTokenizer(text, _sepStr);
	    if (st.countTokens() == CountTok) {
		doc.rm(0, curLen);
		doc.insert(0, text, attrs);
	    }
	    return;
	}

	// Outside DMY only digits may be typed; DMY needs letters for the month name.
	if (!isDMY()) {
	    for (int i = 0; (i < strLen) && good; i++) {
		good = Character.isDigit(text.charAt(i));
	    }
	}

	if (good) {
	    boolean moveCaret = false;
	    // overwrite mode once the date is full, skipping over separators
	    if (totLen > (isDMY() ? LocDMY.length() : Len)) {
		if (off < Len - 1 && curBuf.charAt(off) == _sep) {
		    off++;
		    moveCaret = true;
		}
		doc.rm(off, 1);
	    }
	    doc.insert(off, text, attrs);

	    curBuf = doc.getText(0, doc.getLength());

	    int posB = curBuf.indexOf(_sep);
	    int posL = curBuf.lastIndexOf(_sep);

	    if (isDMY()) {
		// Offsets 1 and 5 are the last day digit and last month letter of "dd-MMM-yyyy"; the caret
		// jumps past the following '-'.
		if (off == 1 || off == 5) {
		    doc.parent().setCaretPosition(off + 2);
		}
	    } else if (moveCaret && off + 1 < curBuf.length()) {
		doc.parent().setCaretPosition(off + 1);
	    } else if (off > 0 && off < posL) {
		// pos is the field being typed (0 first, 1 second); len is that field's last-character
		// offset, 3 for the year and 1 otherwise. In "MM/dd/yyyy", typing at 4 ends the day, 4 - 1
		// > 2, so the caret moves to 6.
		int pos = ((off < posB) ? 0 : 1);
		int len = (_ymx[0] == pos) ? 3 : 1;
		if ((pos == 0 && off == len)
			|| (pos == 1 && (off - len) > posB)) {
		    doc.parent().setCaretPosition(off + 2);
		}
	    }
	}
    }

    public static boolean isLeapYear(int year) {
	// Gregorian rule: 2000 is a leap year, 1900 is not.
	return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

}
