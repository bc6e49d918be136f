/*
 * Holds the raw lines of one dialog description and answers Res's questions about them. lines
 * expands "#include" lines recursively through a UIDIncludeFiller and drops comments; getTitle
 * finds the Title line, and getFields parses each Field line into FieldInfo entries. A description
 * is made from a string array, from a class-path file read with UIFile, or from a FileSection
 * together with its filler. Nothing is cached, so both getters expand the includes again on every
 * call, and the name only labels warnings.
 */
package com.prinodex.share;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The text description of a dialog, which Res turns into controls.
 *
 * <pre>
 * Grammar, one entry per line. Blank lines and lines starting with ';' or '#' are comments,
 * except "#include".
 *   line    := "Title" "=" symbol          dialog title: the symbol's text (a leading '$' is allowed)
 *            | "#include" name             the lines of another description (another section of
 *                                          the same file)
 *            | "Field" "=" x y w h type [var [text [option]]]
 *   Tokens are separated by blanks or tabs; "..." quotes a token; "-" stands for an empty token.
 *   Units: a column is the width of 'M', a row the height of a label line; fractions allowed.
 *   x, y    := n          absolute position in the dialog (or tab page)
 *            | "+" n      x: n columns right of the previous field;
 *                         y: n rows below the previous field, "+0": on the previous field's row
 *            | "-" n      centred on the previous field, then moved by n ("--.2": 0.2 rows up)
 *   w, h    := n          size; 0 or empty: the control's natural size; single-line controls are
 *                         never made lower than their natural height
 *            | "e"        the dialog's width (height) less twice x (y): centred in the dialog
 *            | 99 or more (w only)  up to the right edge of the dialog, leaving the right margin
 *                         (the smallest x); the width "x" types get when option gives none
 *   type    := border     a separator across the top of a band (buttons go in the band)
 *            | button     push button; action command = the normalised name ("Ok" sends "ok",
 *                         "Can" "can"); the button named ok is the default button
 *            | check | radio    check box (stored 1/0); radio button (radios of one name form
 *                         a group, stored as the index of the selected one)
 *            | label      text; option left|center|right
 *            | text | pass | time   text field; password field; time field (Doc.Type[10])
 *            | texta | richtext     multi-line text; rich text editor
 *            | combo | combot | comboe   choice stored by index; by text; editable, by text
 *            | list | listv | scroll     list; list; empty scroll pane for the program to fill
 *            | spin | color | prog       number spinner; colour button (stored "r g b");
 *                         progress bar
 *            | newcombo | newlist | listeditor   NMComboBox, NMList, ListEditor on var
 *            | pad | rest                empty space; empty space up to the right edge
 *            | tabbed     starts a page (text = its title) of the tab pane var; the next fields
 *                         go on that page; a tabbed line with empty text ends the tab pane
 *            | "x" type   a label showing text, then the control on the same row ("+1 +0 w 1"),
 *                         named after the label's symbol (var "$"); w = option up to its first
 *                         ',', the rest being the control's option
 *            | ClassName  a com.prinodex.ui.NMField, given the symbol var and option "k=v,k=v"
 *   var     := name       found by the program with name lookups; names match ignoring case and
 *                         all but letters and digits. A name holding '/' or '.' is a Key field
 *                         ("sect/field", "sect.field", ".field" in the unnamed section) read and
 *                         written by keyRead/keyWrite.
 *            | "$"        the name is the text of this field, or if empty of the field before,
 *                         without its '$'; a symbol "p.field" names ".field"
 *   text    := "$" symbol the symbol's text and help; '&' marks the mnemonic
 *            | literal    shown as it is (initial value of text fields)
 *   option  := items of the list controls: "$" symbol (its text list) or "a|b|c";
 *              text fields: comma list of n (numeric), r[k] (at least k characters, default 1),
 *              t[k] (typing restricted as Doc.Type[k]; a date, t4, is shown in the current
 *              date format and stored as dd-MMM-yyyy); spin: min,max[,step]
 * </pre>
 */
public class UIDescription {
	static NMLogger logger = NMLogger.getLogger(UIDescription.class);

	/**
	 * Matched ignoring case at the start of a trimmed line, so "#INCLUDE other" also counts.
	 */
	static final String Include = "#include";
	/**
	 * key() lower-cases what it returns, so these constants must stay in lower case to match.
	 */
	static final String TitleKey = "title";
	static final String FieldKey = "field";
	/** Nesting limit for "#include", which also stops an include loop. */
	static final int MaxIncludeDepth = 10;

	/**
	 * The raw lines, with comments and includes still in them; nothing changes this list after
	 * construction.
	 */
	private final List<String> _lines;
	/**
	 * Null for descriptions built from a string array; then every "#include" is logged and
	 * skipped.
	 */
	private final UIDIncludeFiller _filler;
	/**
	 * Used only in warning messages: the section name, the resource path, or whatever setName
	 * gave.
	 */
	private String _name;

	public UIDescription(String[] lines) {
		// The private constructor copies the Arrays.asList view, so later changes to the array do
		// not show.
		this(Arrays.asList(lines), null);
	}

	/**
	 * Reads a description file from the class path: the lines before its first section header,
	 * or its first section if it has none.
	 */
	public UIDescription(String resource) {
		UIFile file = new UIFile(resource);
		UIDescription d = file.getUIDescription(null);
		// When the part before the first section gives nothing, the first value of file.uids is
		// used.
		if (d == null && file.count() > 0)
			d = file.uids.values().iterator().next();
		if (d == null)
			throw new ResourceMissingException(resource);
		// Takes the lines and filler of the description found, so its includes resolve the same
		// way; the name becomes the resource path.
		_lines = d._lines;
		_filler = d._filler;
		_name = resource;
	}

	public UIDescription(FileSection section, UIDIncludeFiller filler) {
		this(section.getLines(), filler);
		_name = section.getSectionName();
	}

	private UIDescription(List<String> lines, UIDIncludeFiller filler) {
		_lines = new ArrayList<String>(lines);
		_filler = filler;
	}

	public void setName(String name) {
		_name = name;
	}

	/**
	 * A message label "msg" above a band with OK ("ok") and Cancel ("can") buttons.
	 */
	public static UIDescription standardOKCancel() {
		// The label sits at column 2, row 1. The border "0 +1 e 2.2" starts one row lower and
		// spans the dialog width. Ok is placed at x 11.75 and centred on the border, moved 0.2
		// rows up by "--.2". Cancel goes half a column to its right on the same row.
		return new UIDescription(new String[] {
			"Field = 2 1 40 1 Label msg -",
			"Field = 0 +1 e 2.2 Border - -",
			"Field = 11.75 --.2 10 1 Button Ok $Text.Ok",
			"Field = +.5 +0 10 1 Button Can $Text.Cancel",
		});
	}

	/**
	 * The lines with every "#include" replaced by the lines it names, and comments dropped.
	 */
	List<String> lines() {
		List<String> out = new ArrayList<String>();
		// Expansion starts at depth 0, so at most MaxIncludeDepth levels of nested includes are
		// expanded.
		expand(out, 0);
		return out;
	}

	private void expand(List<String> out, int depth) {
		for (String raw : _lines) {
			String line = raw.trim();
			if (line.regionMatches(true, 0, Include, 0, Include.length())) {
				// The include name is the rest of the line, trimmed: "#include common" names
				// "common".
				String name = line.substring(Include.length()).trim();
				UIDescription inc = _filler == null ? null : _filler.getInclude(name);
				// A missing include, or one past the depth limit, is logged and skipped rather
				// than treated as fatal. A description that includes itself is therefore expanded
				// ten levels deep before the warning stops it.
				if (inc == null || depth >= MaxIncludeDepth)
					logger.warning("Description " + _name + ": cannot include " + name);
				else
					inc.expand(out, depth + 1);
			} else if (line.length() > 0 && line.charAt(0) != ';' && line.charAt(0) != '#') {
				// Blank lines and any other line starting with '#' or ';' are dropped; the lines
				// kept are trimmed.
				out.add(line);
			}
		}
	}

	/**
	 * @return the key of a "key = value" line, in lower case, or null
	 */
	static String key(String line) {
		// Only the first '=' splits the line, so "Field = a=b" has the key "field"; a line with no
		// '=' gives null.
		int pos = line.indexOf('=');
		return pos < 0 ? null : line.substring(0, pos).trim().toLowerCase(Locale.US);
	}

	static String value(String line) {
		// With no '=', indexOf gives -1 and the whole line is returned; callers use this only
		// after key() has found an '='.
		return line.substring(line.indexOf('=') + 1).trim();
	}

	/**
	 * @return the symbol named by the Title line, or null if there is none
	 */
	String getTitle() {
		// The first Title line wins, and its value is returned as written, including any leading
		// '$'.
		for (String line : lines()) {
			if (TitleKey.equals(key(line)))
				return value(line);
		}
		return null;
	}

	/**
	 * The fields of the Field lines, in order ("x" types give two).
	 */
	List<FieldInfo> getFields() {
		List<FieldInfo> fields = new ArrayList<FieldInfo>();
		for (String line : lines()) {
			String key = key(line);
			// FieldInfo.parseTo may add two entries for an "x" type. Any other key except title,
			// including a line with no '=', is logged and skipped.
			if (FieldKey.equals(key))
				FieldInfo.parseTo(value(line), fields);
			else if (!TitleKey.equals(key))
				logger.warning("Description " + _name + ": line ignored: " + line);
		}
		// Callers get a read-only view of a new list, built again on every call.
		return Collections.unmodifiableList(fields);
	}
}
