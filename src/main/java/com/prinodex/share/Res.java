/*
 * Turns a UIDescription's field list into Swing controls and places them at absolute positions
 * measured in label-font character cells. It also finds those controls by name and moves their
 * values to and from a Key. The constructor runs build, which creates each ResData through create
 * and files it under the top level or under the current tab page. layoutAndFocus then runs place,
 * whose two pass calls compute the bounds. The static _cw and _rh units set by setup are shared by
 * every instance. keyRead, keyWrite and valid all walk the same _data list in description order,
 * and lookups compare names after ResData.normalize, so the first field with a given normalized
 * name wins.
 */
package com.prinodex.share;

import com.prinodex.share.FieldInfo.FieldType;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.NMField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Builds the controls of a dialog from its UIDescription (the grammar is written there), lays
 * them out, finds them by name, and moves their values from and to a Key.
 */
public class Res implements ControlManager {
	/** Insets of dialogs and bars: none (the same as StringIcon.Inset0). */
	public static final Insets Inset0 = StringIcon.Inset0;
	/** Keeps the current value in combo(name, items, selected, required). */
	static final String KeepSelection = "\0";

	/** Pixels of one description column and row. */
	private static int _cw, _rh;

	static {
		// Runs once when the class loads, so _cw and _rh are nonzero before any pass; they keep
		// their values until setup is called again.
		setup();
	}

	/**
	 * May be null: center, layoutSize and setFocusComponent check for that, but the constructor's
	 * show path casts it to RootPaneContainer.
	 */
	private final Window _owner;
	/**
	 * Every field in description order, labels and tab panes included; finding, focus, key
	 * transfer and validation all walk this list, so its order decides which same-named field
	 * matches first.
	 */
	private final List<ResData> _data = new ArrayList<ResData>();
	/**
	 * Fields placed straight into the dialog's inner panel; a tab pane is listed here, but the
	 * fields of its pages are not.
	 */
	private final List<ResData> _top = new ArrayList<ResData>();
	/**
	 * The fields of each tab page, placed when pass reaches the tab pane that owns the page.
	 */
	private final Map<JPanel, List<ResData>> _pageFields = new HashMap<JPanel, List<ResData>>();
	/**
	 * One ButtonGroup per normalized radio name, so radio buttons that share a name exclude one
	 * another.
	 */
	private final Map<String, ButtonGroup> _groups = new HashMap<String, ButtonGroup>();
	/**
	 * The panel last laid out; layoutSize measures it, so center and winW give only the insets
	 * before layoutAndFocus has run.
	 */
	private JPanel _panel;
	/** Right margin of the container being placed. */
	private int _margin;
	/** Widths from this many columns up reach the right edge of the dialog. */
	static final int WideCols = 99;

	/**
	 * Measures the description units in the current label font; call again after the look and
	 * feel fonts change.
	 */
	public static void setup() {
		// A column is the width of "M" in the label font and a row is its height; Math.max keeps a
		// zero measurement from collapsing every position to 0.
		Dimension d = new JLabel("M").getPreferredSize();
		_cw = Math.max(1, d.width);
		_rh = Math.max(1, d.height);
	}

	public Res(Window owner, UIDescription uid) {
		this(owner, uid, false);
	}

	/**
	 * Creates the controls of the description for the window. If the window listens for actions
	 * (focus), it is told of the actions of buttons, check boxes, radio buttons, combo boxes and
	 * spinners (the focus changes of text fields).
	 * @param show lay the dialog out in the window's content pane and show it at once
	 */
	public Res(Window owner, UIDescription uid, boolean show) {
		if (uid == null)
			throw new ResourceMissingException("dialog description");
		_owner = owner;
		build(uid);
		String title = uid.getTitle();
		if (title != null) {
			// A title without "$" is looked up as a symbol name as well, so "Edit" and "$Edit"
			// give the same text; f2And then takes the mnemonic marker out.
			title = Sect.f2And(text(title.startsWith("$") ? title : "$" + title));
			if (owner instanceof Dialog)
				((Dialog) owner).setTitle(title);
			else if (owner instanceof Frame)
				((Frame) owner).setTitle(title);
		}
		// A button named "ok" becomes the root pane's default button, so Enter fires it.
		JButton ok = getOKButton();
		if (ok != null && owner instanceof RootPaneContainer)
			((RootPaneContainer) owner).getRootPane().setDefaultButton(ok);
		if (show) {
			// The show path assumes the owner is a RootPaneContainer, and layout must come before
			// center, because center sizes the window from _panel.
			JPanel pane = new JPanel(new BorderLayout());
			layoutAndFocus(pane);
			((RootPaneContainer) owner).getContentPane().add(pane, BorderLayout.CENTER);
			// Sizing and centring come before setVisible, so the window first appears at its final
			// size and place.
			center();
			owner.setVisible(true);
		}
	}

	// ----------------------------------------------------------------------------------------
	// building

	private void build(UIDescription uid) {
		// prev is the last non-tab field, used both for "$" names with empty text and to attach a
		// label to the control after it; tabs is the tab pane still open, and page is the page
		// that receives fields.
		ResData prev = null, tabs = null;
		JPanel page = null;
		for (FieldInfo f : uid.getFields()) {
			String name = f.getVar();
			// The name "$" takes the field's own text as the name, or the previous field's text
			// when its own is empty; for example, text "$p.width" gives the name ".width".
			if ("$".equals(name)) {
				String t = f.getTxt();
				if (t.length() == 0 && prev != null)
					t = prev._info.getTxt();
				name = t.startsWith("$") ? t.substring(1) : t;
				if (name.startsWith("p.")) // "p.field": field of the unnamed section
					name = name.substring(1);
			}
			if (f.getType() == FieldType.tabbed) {
				// A tabbed entry with empty text closes the pane, so the fields after it go to the
				// top level again.
				if (f.getTxt().length() == 0) { // end of the tab pane
					tabs = null;
					page = null;
					continue;
				}
				page = new JPanel(null);
				_pageFields.put(page, new ArrayList<ResData>());
				// Consecutive tabbed entries with the same normalized name add pages to one pane;
				// a different name starts a new pane, which is added with page null and so always
				// sits at the top level.
				if (tabs == null || !tabs._norm.equals(ResData.normalize(name))) {
					tabs = new ResData(f, name);
					tabs._comp = tabs._outer = new JTabbedPane();
					tabs._pages = new ArrayList<JPanel>();
					add(tabs, null);
				}
				tabs._pages.add(page);
				((JTabbedPane) tabs._comp).addTab(Sect.f2And(text(f.getTxt())), page);
				// Resetting prev keeps a label before the tab entry from becoming the label of the
				// first control on the page.
				prev = null;
				continue;
			}
			ResData d = new ResData(f, name);
			create(d);
			// A label only becomes prev; the next non-label control takes it as its label and
			// copies its tooltip if it has none. Of two labels in a row, only the second is used.
			if (d._comp instanceof JLabel)
				prev = d;
			else {
				if (prev != null && prev._comp instanceof JLabel) {
					d._label = (JLabel) prev._comp;
					d._label.setLabelFor(d._comp);
					if (d._comp.getToolTipText() == null)
						d._comp.setToolTipText(d._label.getToolTipText());
				}
				prev = d;
			}
			add(d, page);
		}
	}

	private void add(ResData d, JPanel page) {
		_data.add(d);
		if (page == null)
			_top.add(d);
		else
			_pageFields.get(page).add(d);
	}

	/** Text of a description text: a symbol's text for "$name", else the text itself. */
	private static String text(String t) {
		// Null and empty texts both give "", so the callers never get null.
		if (t == null || t.length() == 0)
			return "";
		return t.startsWith("$") ? Symbol.ensureSymbol(t.substring(1)).getText() : t;
	}

	private static String help(String t) {
		// Only "$" texts have help; plain text gives null, and then no tooltip is set.
		return t != null && t.startsWith("$") ? Symbol.ensureSymbol(t.substring(1)).getHelpText() : null;
	}

	/** Items of a list control: "$symbol" (its text list) or "a|b|c"; each item may be "$symbol". */
	private static List<String> items(String option) {
		List<String> out = new ArrayList<String>();
		// A blank option gives an empty list, so the control starts with no items.
		if (S.isBlank(option))
			return out;
		List<String> raw;
		if (option.startsWith("$")) {
			StrList l = Symbol.ensureSymbol(option.substring(1)).getTextList();
			// A symbol without a text list gives no items rather than failing.
			raw = l == null ? new ArrayList<String>() : l;
		} else {
			raw = new ArrayList<String>();
			// split drops trailing empty strings, so "a|b|" gives two items, while "a||b" keeps an
			// empty middle item.
			for (String s : option.split("\\|"))
				raw.add(s);
		}
		for (String s : raw) {
			s = s.trim();
			// Each item is trimmed, then resolved through text when it starts with "$"; " $Yes
			// |No" gives the Yes symbol's text and "No".
			out.add(s.startsWith("$") ? text(s) : s);
		}
		return out;
	}

	private void create(final ResData d) {
		FieldInfo f = d._info;
		String txt = f.getTxt();
		String opt = f.getOption();
		String shown = Sect.f2And(text(txt));
		// f2And leaves the mnemonic in Sect._andFound and Sect._and, so they are read at once,
		// before any other f2And call can replace them.
		char and = Sect._andFound ? Sect._and : 0;
		JComponent c;
		switch (f.getType()) {
		case border: {
			JPanel band = new JPanel(new BorderLayout());
			band.setOpaque(false);
			band.add(new JSeparator(), BorderLayout.NORTH);
			c = band;
			break;
		}
		case button: {
			JButton b = new JButton(shown);
			if (and != 0)
				b.setMnemonic(and);
			// The action command is the normalized name, which is how the owner's actionPerformed
			// tells which control fired.
			b.setActionCommand(d._norm);
			c = b;
			break;
		}
		case check: {
			JCheckBox b = new JCheckBox(shown);
			if (and != 0)
				b.setMnemonic(and);
			b.setActionCommand(d._norm);
			c = b;
			break;
		}
		case radio: {
			JRadioButton b = new JRadioButton(shown);
			if (and != 0)
				b.setMnemonic(and);
			b.setActionCommand(d._norm);
			ButtonGroup g = _groups.get(d._norm);
			if (g == null)
				_groups.put(d._norm, g = new ButtonGroup());
			g.add(b);
			// _group marks the field as a radio of a group; set only applies a value through the
			// first radio of the name.
			d._group = g;
			c = b;
			break;
		}
		case color: {
			// The chosen colour is held only as the button's background, which set and get read
			// and write as "r g b".
			final JButton b = new JButton(" ");
			b.setActionCommand(d._norm);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Color col = JColorChooser.showDialog(_owner, Symbol.Title_ColorChooser.getText(), b.getBackground());
					// Cancelling the chooser returns null, and the colour stays as it was.
					if (col != null)
						b.setBackground(col);
				}
			});
			c = b;
			break;
		}
		case label: {
			JLabel l = new JLabel(shown);
			if (and != 0)
				l.setDisplayedMnemonic(and);
			// Only "right" and "center" change the alignment, in any letter case; other options
			// keep the label's default.
			if ("right".equalsIgnoreCase(opt))
				l.setHorizontalAlignment(SwingConstants.RIGHT);
			else if ("center".equalsIgnoreCase(opt))
				l.setHorizontalAlignment(SwingConstants.CENTER);
			c = l;
			break;
		}
		case text:
		case time:
		case pass: {
			// Time fields start with Doc.Type[10] and the others with no type; a "tN" option
			// overrides either.
			String type = f.getType() == FieldType.time ? Doc.Type[10] : "";
			// Comma-separated options: "n" for numeric, "r" or "rN" for a minimum length (plain
			// "r" means 1), and "tN" for the Doc type index; for example "r3,n" gives _minLen 3
			// and _numeric true.
			for (String o : opt.split(",")) {
				o = o.trim();
				if (o.equals("n"))
					d._numeric = true;
				else if (o.startsWith("r"))
					d._minLen = o.length() > 1 ? S.atoi(o.substring(1)) : 1;
				else if (o.startsWith("t") && o.length() > 1)
					type = Doc.Type[S.atoi(o.substring(1))];
			}
			if (f.getType() == FieldType.pass) {
				c = new JPasswordField(text(txt));
			} else {
				c = new MText(text(txt), type);
			}
			break;
		}
		case texta: {
			JTextArea a = new JTextArea(text(txt));
			a.setLineWrap(true);
			a.setWrapStyleWord(true);
			c = a;
			// _outer is what gets placed in the container and _comp is the control itself; for
			// scrolled controls they differ.
			d._outer = new JScrollPane(a);
			break;
		}
		case richtext: {
			HolterRichTextEditControl r = new HolterRichTextEditControl();
			c = r;
			d._outer = new JScrollPane(r);
			break;
		}
		case combo:
		case combot:
		case comboe: {
			JComboTA b = new JComboTA();
			b.setModel(new DefaultComboBoxModel(new Vector<Object>(items(opt))));
			// All three combo kinds share one model of items(opt); only comboe is editable, which
			// decides how set and get treat its value.
			b.setEditable(f.getType() == FieldType.comboe);
			b.setActionCommand(d._norm);
			c = b;
			break;
		}
		case newcombo: {
			// NMComboBox and NMList receive the name as written, not the normalized one.
			NMComboBox b = new NMComboBox(d._name, items(opt).toArray());
			b.setActionCommand(d._norm);
			c = b;
			break;
		}
		case newlist: {
			NMList l = new NMList(d._name);
			if (!S.isBlank(opt))
				l.setupOptions(items(opt).toArray(new String[0]));
			c = l;
			break;
		}
		case listeditor: {
			ListEditor l = new ListEditor();
			l.setVariable(d._name);
			if (txt.startsWith("$"))
				l.setTitle(Symbol.ensureSymbol(txt.substring(1)));
			c = l;
			break;
		}
		case list:
		case listv: {
			JList l = new JList(new Vector<Object>(items(opt)));
			c = l;
			d._outer = new JScrollPane(l);
			break;
		}
		case scroll:
			c = new JScrollPane();
			break;
		case spin: {
			String[] p = opt.split(",");
			// The option is "min,max[,step]"; with fewer than two parts the range is 0 to 100.
			// "5,20,0" gives min 5, max 20 and step 1, because the step is at least 1, and the
			// spinner starts at min.
			int min = p.length > 1 ? S.atoi(p[0]) : 0, max = p.length > 1 ? S.atoi(p[1]) : 100;
			long step = p.length > 2 ? Math.max(1, S.atoi(p[2])) : 1;
			JSpin s = new JSpin(min, min, max, step);
			s.setActionCommand(d._norm);
			c = s;
			break;
		}
		case prog:
			c = new JProgressBar();
			break;
		case BY_CLASS:
			// BY_CLASS builds an instance of the description's own field class through nmField.
			c = nmField(d);
			break;
		// pad, rest and any other type become a transparent empty panel that only takes up room.
		default: // pad, rest
			JPanel p = new JPanel();
			p.setOpaque(false);
			c = p;
			break;
		}
		d._comp = c;
		if (d._outer == null)
			d._outer = c;
		String h = help(txt);
		// Panels never get the help text as a tooltip.
		if (h != null && !(c instanceof JPanel))
			c.setToolTipText(h);
		// The owner gets events only if it implements the listener interface; that is checked once
		// per control here, so listeners are not added later.
		if (_owner instanceof ActionListener) {
			ActionListener l = (ActionListener) _owner;
			if (c instanceof AbstractButton)
				((AbstractButton) c).addActionListener(l);
			else if (c instanceof JComboBox)
				((JComboBox) c).addActionListener(l);
			else if (c instanceof JSpin)
				((JSpin) c).addActionListener(l);
		}
		if (_owner instanceof FocusListener && c instanceof JTextComponent)
			c.addFocusListener((FocusListener) _owner);
	}

	private JComponent nmField(ResData d) {
		Map<String, String> options = new HashMap<String, String>();
		// Options are "key=value" pairs; entries without '=' or starting with it are left out, so
		// "max=10, unit = cm" gives max→10 and unit→cm.
		for (String o : d._info.getOption().split(",")) {
			int eq = o.indexOf('=');
			if (eq > 0)
				options.put(o.substring(0, eq).trim(), o.substring(eq + 1).trim());
		}
		try {
			// The field class needs a public constructor taking (Symbol, Map); any failure is
			// rethrown as a RuntimeException naming the class and the field.
			return d._info.getFieldClass().getConstructor(Symbol.class, Map.class)
					.newInstance(Symbol.ensureSymbol(d._name), options);
		} catch (Exception e) {
			throw new RuntimeException("Cannot create field " + d._info.getFieldClass().getName() + " " + d._name, e);
		}
	}

	// ----------------------------------------------------------------------------------------
	// layout

	/**
	 * Puts the controls in the panel (in a panel of their own, at the centre) at the places the
	 * description gives, and sets the control that gets the focus. May be called again after
	 * places change.
	 */
	public void layoutAndFocus(JPanel panel) {
		// Clearing the panel first lets the method run again without adding the inner panel twice.
		panel.removeAll();
		JPanel inner = new JPanel(null);
		Dimension d = place(inner, _top);
		// The inner panel has no layout manager, so its preferred size must be set by hand for the
		// window size in layoutSize to be right.
		inner.setPreferredSize(d);
		if (panel.getLayout() instanceof BorderLayout)
			panel.add(inner, BorderLayout.CENTER);
		else
			panel.add(inner);
		_panel = panel;
		setFocusComponent(panel);
		panel.revalidate();
	}

	/**
	 * Places the fields in the container, twice: the second pass knows the container size that
	 * "e" sizes need.
	 * @return the size of the container
	 */
	private Dimension place(JPanel container, List<ResData> fields) {
		container.removeAll();
		// The first pass has no container size, so "e" and wide sizes fall back to preferred
		// sizes; it returns the size and sets _margin. The second pass stretches those fields to
		// that size and returns it unchanged, so the container does not grow.
		Dimension size = pass(fields, null);
		size = pass(fields, size);
		for (ResData d : fields)
			container.add(d._outer);
		for (ResData d : fields) {
			Rectangle r = d._bounds;
			if (d._info.getType() == FieldType.border)
				d._outer.setBounds(r.x, r.y, r.width, d._outer.getPreferredSize().height);
			else
				d._outer.setBounds(r);
		}
		return size;
	}

	private Dimension pass(List<ResData> fields, Dimension size) {
		// prev starts at 0,0 with no size, so relative positions of the first field count from the
		// container's corner.
		Rectangle prev = new Rectangle();
		int right = 0, bottom = 0, margin = Integer.MAX_VALUE;
		for (ResData d : fields) {
			FieldInfo f = d._info;
			// Pages are placed first so that the tab pane's preferred size includes them; each
			// place call overwrites _margin, so it is saved and restored for this container's
			// second pass.
			if (d._pages != null) { // a tab pane: its pages first
				int m = _margin;
				for (JPanel page : d._pages)
					page.setPreferredSize(place(page, _pageFields.get(page)));
				_margin = m;
			}
			Dimension pref = d._outer.getPreferredSize();
			Rectangle r = d._bounds;
			// x and width come before y, because centring uses the field's own width and height.
			r.x = pos(f.getX(), prev.x, prev.width, _cw, true);
			// rest always gets the wide width, so it reaches the right edge.
			String w = f.getType() == FieldType.rest ? String.valueOf(WideCols) : f.getXw();
			r.width = len(w, r.x, size == null ? 0 : size.width, pref.width, _cw);
			r.height = len(f.getYw(), 0, 0, pref.height, _rh);
			// Single-line controls and tab panes are never made shorter than their preferred
			// height, whatever rows the description gives.
			if (singleLine(f.getType()) || d._pages != null)
				r.height = Math.max(r.height, pref.height);
			if (d._pages != null || wide(w))
				r.width = Math.max(r.width, pref.width);
			r.y = pos(f.getY(), prev.y, prev.height, _rh, false);
			// "-n" centres the field on the previous one and then moves it n units; with prev.y
			// 40, prev height 30 and height 20, "-0" gives y 45.
			if (f.getY().startsWith("-")) // centred: on the real height
				r.y = prev.y + (prev.height - r.height) / 2 + (int) Math.round(S.atod(f.getY().substring(1)) * _rh);
			if (f.getX().startsWith("-"))
				r.x = prev.x + (prev.width - r.width) / 2 + (int) Math.round(S.atod(f.getX().substring(1)) * _cw);
			// An "e" height mirrors the top gap at the bottom: container height 300 and y 20 give
			// height 260.
			if ("e".equalsIgnoreCase(f.getYw()) && size != null)
				r.height = Math.max(0, size.height - 2 * r.y);
			right = Math.max(right, r.x + r.width);
			bottom = Math.max(bottom, r.y + r.height);
			// The margin is the smallest nonzero x and is reused as the right margin; with a
			// leftmost x of 12 and a right edge of 400 the size is 412 wide and bottom plus half a
			// row high.
			if (r.x > 0)
				margin = Math.min(margin, r.x);
			prev = r;
		}
		if (size != null)
			return size;
		// With every field at x 0, the margin is one column.
		if (margin == Integer.MAX_VALUE)
			margin = _cw;
		_margin = margin;
		return new Dimension(right + margin, bottom + _rh / 2);
	}

	private static boolean singleLine(FieldType t) {
		switch (t) {
		case button: case check: case radio: case color: case label: case text: case time: case pass:
		case combo: case combot: case comboe: case newcombo: case spin: case prog: case BY_CLASS:
			return true;
		default:
			return false;
		}
	}

	/**
	 * @param horizontal x ("+n": n after the end of the previous field) or y ("+0": the previous
	 *        field's row, "+n": n below it)
	 */
	private static int pos(String s, int prevPos, int prevLen, int unit, boolean horizontal) {
		// A blank position repeats the previous field's position, so the field is stacked on it.
		if (S.isBlank(s))
			return prevPos;
		if (s.startsWith("+")) {
			double n = S.atod(s.substring(1));
			// Vertically "+0" means the same row; horizontally it means just after the previous
			// field. With prev x 10, width 50 and _cw 8, "+1" gives 68.
			if (!horizontal && n == 0)
				return prevPos;
			return prevPos + prevLen + (int) Math.round(n * unit);
		}
		if (s.startsWith("-")) // centred, done by the caller
			return prevPos;
		// A plain number is absolute in units: "3.5" with _cw 8 gives 28.
		return (int) Math.round(S.atod(s) * unit);
	}

	/** A width of 99 columns or more: up to the right edge (the default width of "x" types). */
	private static boolean wide(String s) {
		// Blank and "e" are never wide, so they are not stretched to the right edge.
		return !S.isBlank(s) && !"e".equalsIgnoreCase(s) && S.atod(s) >= WideCols;
	}

	private int len(String s, int pos, int total, int pref, int unit) {
		// "e" leaves the same gap on both sides: total 400 at pos 20 gives 360.
		if ("e".equalsIgnoreCase(s))
			return Math.max(0, total - 2 * pos);
		if (wide(s))
			return total == 0 ? pref : Math.max(0, total - pos - _margin);
		double n = S.isBlank(s) ? 0 : S.atod(s);
		// Blank, zero or negative sizes give the preferred size.
		return n <= 0 ? pref : (int) Math.round(n * unit);
	}

	/**
	 * Gives the focus, when the window opens, to the first enabled control that takes input.
	 */
	public void setFocusComponent(JPanel panel) {
		JComponent first = null;
		// The first matching field in description order wins, whether it is top-level or on a tab
		// page.
		for (ResData d : _data) {
			JComponent c = d._comp;
			if (c instanceof NMField)
				c = (JComponent) ((NMField) c).getFocusableComponent();
			if (c instanceof JLabel || c instanceof JScrollPane || c instanceof JSeparator
					|| c instanceof JProgressBar || c instanceof JTabbedPane || d._info.getType() == FieldType.pad
					|| d._info.getType() == FieldType.rest || d._info.getType() == FieldType.border)
				continue;
			if (c.isVisible() && c.isEnabled() && c.isFocusable()) {
				// Read-only text components are passed over even when focusable.
				if (c instanceof JTextComponent && !((JTextComponent) c).isEditable())
					continue;
				first = c;
				break;
			}
		}
		if (first == null)
			return;
		final JComponent focus = first;
		Window w = _owner != null ? _owner : SwingUtilities.getWindowAncestor(panel);
		if (w == null)
			return;
		// A window already showing gets the focus now; otherwise the request waits for
		// windowOpened, and the listener removes itself so it runs only once.
		if (w.isShowing()) {
			focus.requestFocusInWindow();
			return;
		}
		w.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				e.getWindow().removeWindowListener(this);
				focus.requestFocusInWindow();
			}
		});
	}

	/**
	 * Sizes the window to the laid-out panel (it need not be in the window yet) and centres it
	 * over its owner.
	 */
	public void center() {
		if (_owner == null)
			return;
		if (!_owner.isDisplayable()) // as pack(): the insets are known once it is displayable
			_owner.addNotify();
		// setSize with the panel's size plus the window insets, which addNotify made known.
		_owner.setSize(layoutSize());
		// Centred over the window's owner; with no owner, Window centres it on the screen.
		_owner.setLocationRelativeTo(_owner.getOwner());
	}

	private Dimension layoutSize() {
		Dimension d = _panel == null ? new Dimension() : _panel.getPreferredSize();
		// Without an owner there are no insets, so the size is the panel's size alone.
		Insets i = _owner == null ? Inset0 : _owner.getInsets();
		return new Dimension(d.width + i.left + i.right, d.height + i.top + i.bottom);
	}

	/** Width of the window laid out, in pixels. */
	public int winW() {
		return layoutSize().width;
	}

	/** Height of the window laid out, in pixels. */
	public int winH() {
		return layoutSize().height;
	}

	// ----------------------------------------------------------------------------------------
	// finding controls

	/**
	 * The first field of the name whose control is of the class (null: any class).
	 */
	private ResData find(String name, Class<?> type, boolean required) {
		// A null name is searched as "", normalized like any other name.
		String norm = ResData.normalize(name == null ? "" : name);
		for (ResData d : _data) {
			// When a label and a control share a name, the type decides which one matches; with a
			// null type the first one in the description wins.
			if (d._norm.equals(norm) && (type == null || type.isInstance(d._comp)))
				return d;
		}
		// With required set, a missing control is an exception naming the type and the name;
		// otherwise the caller gets null.
		if (required)
			throw new IllegalArgumentException("Dialog has no " + (type == null ? "control" : type.getSimpleName())
					+ " named \"" + name + "\"");
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T> T comp(String name, Class<T> type, boolean required) {
		ResData d = find(name, type, required);
		// The unchecked cast holds because find already checked isInstance against the same class.
		return d == null ? null : (T) d._comp;
	}

	public Iterator<JComponent> iterator() {
		return ResData.comps(_data).iterator();
	}

	public JComponent o(int i) {
		// Indexes follow description order, labels and tab panes included; an index out of range
		// gives null.
		return i >= 0 && i < _data.size() ? _data.get(i)._comp : null;
	}

	public JComponent o(String name, boolean throwNot) {
		return comp(name, JComponent.class, throwNot);
	}

	/**
	 * The field of the name, the control rather than its label when both have it.
	 */
	public ResData getO(String name, boolean required) {
		String norm = ResData.normalize(name == null ? "" : name);
		for (ResData d : _data) {
			// A non-label field of the name is preferred; if only a label has it, find returns
			// that label.
			if (d._norm.equals(norm) && !(d._comp instanceof JLabel))
				return d;
		}
		return find(name, null, required);
	}

	public ResData[] getResDataList() {
		// The array is new, so changing it leaves _data as it is, but the ResData elements are
		// shared.
		return _data.toArray(new ResData[_data.size()]);
	}

	public JComponent findControl(String name, FieldType ft, boolean required) {
		String norm = ResData.normalize(name == null ? "" : name);
		for (ResData d : _data) {
			// This matches the described FieldType, not the control class; a null ft matches any
			// type.
			if (d._norm.equals(norm) && (ft == null || d._info.getType() == ft))
				return d._comp;
		}
		if (required)
			throw new IllegalArgumentException("Dialog has no " + ft + " named \"" + name + "\"");
		return null;
	}

	public List<JComponent> findControls(FieldType ft) {
		List<JComponent> out = new ArrayList<JComponent>();
		for (ResData d : _data) {
			if (d._info.getType() == ft)
				out.add(d._comp);
		}
		return out;
	}

	public JButton getOKButton() {
		return findButtonControl("ok", false);
	}

	public JButton getCancelButton() {
		return findButtonControl("can", false);
	}

	public JButton findButtonControl(String name, boolean throwNot) {
		return comp(name, JButton.class, throwNot);
	}

	public JButton findButtonControl(String name) {
		return findButtonControl(name, true);
	}

	/**
	 * Finds a button and, if text is given, gives it that text ('&' marks the mnemonic).
	 */
	public JButton button(String name, String text, boolean required) {
		JButton b = findButtonControl(name, required);
		if (b != null && text != null) {
			// New text changes the mnemonic only when the text has a marker; otherwise the old
			// mnemonic is kept.
			b.setText(Sect.f2And(text));
			if (Sect._andFound)
				b.setMnemonic(Sect._and);
		}
		return b;
	}

	public JCheckBox findCheckBoxControl(String name) {
		return findCheckBoxControl(name, true);
	}

	public JCheckBox findCheckBoxControl(String name, boolean required) {
		return comp(name, JCheckBox.class, required);
	}

	public JScrollPane findScrollPaneControl(String name) {
		return scroll(name, true);
	}

	public JScrollPane scroll(String name, boolean required) {
		return comp(name, JScrollPane.class, required);
	}

	public JComboBox findComboBoxControl(String name) {
		return findComboBoxControl(name, true);
	}

	public JComboBox findComboBoxControl(String name, boolean required) {
		return comp(name, JComboBox.class, required);
	}

	/**
	 * Finds a combo box; if items are given (an array or a collection) they replace its items.
	 * Then the item equal to selected is selected (for an editable combo: shown); selected "\0"
	 * keeps the value the combo had, null leaves the selection as the new items have it.
	 */
	public JComboBox combo(String name, Object items, String selected, boolean required) {
		JComboBox c = findComboBoxControl(name, required);
		if (c == null)
			return null;
		// The current value is read before fill replaces the model, which would lose it; an
		// editable combo gives its editor's text.
		Object keep = c.isEditable() ? c.getEditor().getItem() : c.getSelectedItem();
		if (items instanceof Object[])
			fill(c, (Object[]) items);
		else if (items instanceof Collection)
			fill(c, ((Collection<?>) items).toArray());
		if (KeepSelection.equals(selected)) {
			// With KeepSelection and a null old value, the new model's own selection is left as it
			// is.
			if (keep != null)
				c.setSelectedItem(keep);
		} else if (selected != null) {
			// For a non-editable combo, JComboBox leaves the selection unchanged when the value is
			// not among the items.
			c.setSelectedItem(selected);
		}
		return c;
	}

	/**
	 * Finds a combo box; if items are given they replace its items; selects the item of index
	 * selected if there is one.
	 */
	public JComboBox combo(String name, Object[] items, int selected, boolean required) {
		JComboBox c = findComboBoxControl(name, required);
		if (c != null)
			combo(c, items, selected);
		return c;
	}

	/**
	 * Replaces the items of the combo (if items is not null) and selects the item of index
	 * selected if there is one.
	 */
	public static void combo(JComboBox c, Object[] items, int selected) {
		if (items != null)
			fill(c, items);
		// An index out of range leaves the selection as it is.
		if (selected >= 0 && selected < c.getItemCount())
			c.setSelectedIndex(selected);
	}

	private static void fill(JComboBox c, Object[] items) {
		// A new DefaultComboBoxModel selects its first item when it has any.
		c.setModel(new DefaultComboBoxModel(items));
	}

	public JLabel findLabelControl(String name) {
		return comp(name, JLabel.class, true);
	}

	/**
	 * Finds a label; if jc is given, the label is made its label (mnemonic, accessibility).
	 */
	public JLabel label(String name, JComponent jc, boolean required) {
		JLabel l = comp(name, JLabel.class, required);
		if (l != null && jc != null)
			l.setLabelFor(jc);
		return l;
	}

	/**
	 * The label of the control of the name: the label standing just before it in the description
	 * (as an "x" type makes), else a label of the same name.
	 */
	public JLabel labelO(String name, boolean required) {
		ResData d = getO(name, false);
		// _label is the label that stood just before the control in the description, attached in
		// build.
		if (d != null && d._label != null)
			return d._label;
		return comp(name, JLabel.class, required);
	}

	public JLabel labelO(String name) {
		return labelO(name, true);
	}

	/**
	 * Finds a text field; if valStr is given it becomes the text.
	 */
	public JTextField text(String name, String valStr, boolean required) {
		JTextField t = comp(name, JTextField.class, required);
		if (t != null && valStr != null)
			t.setText(valStr);
		return t;
	}

	public JTextField findTextControl(String name) {
		return text(name, null, true);
	}

	public JTextArea findTextAreaControl(String name) {
		return comp(name, JTextArea.class, true);
	}

	/**
	 * Finds a list; if lines are given they become its items; selects the line of index selected
	 * if there is one.
	 */
	public JList listV(String name, List<String> lines, int selected, boolean required) {
		// Items are replaced through list with no value to select; the index is then selected and
		// scrolled into view.
		JList l = list(name, lines == null ? null : lines.toArray(), null, required);
		if (l != null && selected >= 0 && selected < l.getModel().getSize()) {
			l.setSelectedIndex(selected);
			l.ensureIndexIsVisible(selected);
		}
		return l;
	}

	public JList listV(String name, Vector<String> lines, String selected, boolean required) {
		return list(name, lines == null ? null : lines.toArray(), selected, required);
	}

	public JList listV(String name, List<?> lines, String selected, boolean required) {
		return list(name, lines == null ? null : lines.toArray(), selected, required);
	}

	/**
	 * Finds a list; if objects are given they become its items; selects the item equal to
	 * selected if there is one.
	 */
	public JList list(String name, Object[] objects, String selected, boolean required) {
		JList l = comp(name, JList.class, required);
		if (l == null)
			return null;
		if (objects != null)
			l.setListData(objects);
		if (selected != null)
			l.setSelectedValue(selected, true);
		return l;
	}

	public JProgressBar prog(String name) {
		return comp(name, JProgressBar.class, true);
	}

	public NMList newlist(String name, boolean required) {
		return comp(name, NMList.class, required);
	}

	/**
	 * Finds a radio button (the first of its group); selected true selects it.
	 */
	public JRadioButton radio(String name, boolean selected, boolean required) {
		// Returns the first radio of the name in description order.
		JRadioButton r = comp(name, JRadioButton.class, required);
		if (r != null && selected)
			r.setSelected(true);
		return r;
	}

	public JRadioButton radio(String name) {
		return radio(name, false, true);
	}

	/**
	 * Selects the radio button of index inGroup (0 the first) of the group of the name.
	 */
	public void groupSet(String name, int inGroup) {
		List<JRadioButton> group = group(ResData.normalize(name));
		// Indexes count the radio buttons of the name in description order; an index out of range
		// changes nothing.
		if (inGroup >= 0 && inGroup < group.size())
			group.get(inGroup).setSelected(true);
	}

	private List<JRadioButton> group(String norm) {
		List<JRadioButton> out = new ArrayList<JRadioButton>();
		for (ResData d : _data) {
			// The group is rebuilt each time by scanning _data, not read from the ButtonGroup.
			if (d._norm.equals(norm) && d._comp instanceof JRadioButton)
				out.add((JRadioButton) d._comp);
		}
		return out;
	}

	// ----------------------------------------------------------------------------------------
	// values

	/**
	 * Sets the controls named after Key fields to the values of those fields, and lets the data
	 * controls read themselves. A missing section leaves a control as it is; skipped fields are
	 * left out.
	 */
	public void keyRead(Key key) {
		for (ResData d : _data) {
			if (d.isSkip())
				continue;
			JComponent c = d._comp;
			// Data controls read the key themselves, whether or not isKeyField would hold for
			// them.
			if (c instanceof NMDataControl) {
				((NMDataControl) c).readFrom(key);
				continue;
			}
			if (!d.isKeyField())
				continue;
			String v = key.f(d._name, d.keyDelim());
			// Null means the key has no value for this field, and the control keeps its current
			// value.
			if (v == null)
				continue;
			set(d, v);
		}
	}

	private void set(ResData d, String v) {
		JComponent c = d._comp;
		switch (d._info.getType()) {
		case check:
			((JCheckBox) c).setSelected(S.atob(v));
			break;
		case radio:
			// Only the first radio of the group applies the stored index, so the group is set
			// once, not once per button.
			if (d._group != null && group(d._norm).get(0) == c)
				groupSet(d._name, S.atoi(v));
			break;
		case combo: {
			JComboBox b = (JComboBox) c;
			int i = S.atoi(v);
			// combo stores an index; a blank value or an index out of range leaves the selection
			// as it is.
			if (!S.isBlank(v) && i >= 0 && i < b.getItemCount())
				b.setSelectedIndex(i);
			break;
		}
		case combot:
		case comboe: {
			JComboBox b = (JComboBox) c;
			// combot and comboe store item text, matched without regard to case; with no match, an
			// editable combo shows the text and a non-editable one keeps its selection.
			for (int i = 0; i < b.getItemCount(); i++) {
				if (String.valueOf(b.getItemAt(i)).equalsIgnoreCase(v)) {
					b.setSelectedIndex(i);
					return;
				}
			}
			if (b.isEditable())
				b.setSelectedItem(v);
			break;
		}
		case spin:
			((JSpin) c).setVal(S.atoi(v));
			break;
		case color: {
			// Accepts "r g b" or "r,g,b"; missing parts stay 0 and each part is clamped to 0–255,
			// so "300, 12" gives 255, 12, 0.
			StringTokenizer st = new StringTokenizer(v, " ,");
			int[] rgb = new int[3];
			for (int i = 0; i < 3 && st.hasMoreTokens(); i++)
				rgb[i] = Math.max(0, Math.min(255, S.atoi(st.nextToken())));
			c.setBackground(new Color(rgb[0], rgb[1], rgb[2]));
			break;
		}
		case texta:
		case text:
		case time:
		case pass:
			// a date field shows the stored dd-MMM-yyyy date in the current date format
			((JTextComponent) c).setText(isDate(c) ? MDate.sb2loc(v, false) : v);
			break;
		default:
			break;
		}
	}

	/** A text field typed as a date (option t4, Doc.Type[4]). */
	private static boolean isDate(JComponent c) {
		return c instanceof MText && ((MText) c).type() == 4;
	}

	/**
	 * The value of a control as written to its Key field, or null for controls without one.
	 */
	private String get(ResData d) {
		JComponent c = d._comp;
		switch (d._info.getType()) {
		case check:
			// A check box is stored as "1" or "0".
			return ((JCheckBox) c).isSelected() ? "1" : "0";
		case radio: {
			List<JRadioButton> g = group(d._norm);
			// Only the first radio of the group gives a value, so keyWrite writes the group once;
			// when none is selected the key field is left alone.
			if (g.get(0) != c)
				return null;
			for (int i = 0; i < g.size(); i++)
				if (g.get(i).isSelected())
					return String.valueOf(i);
			return null;
		}
		case combo:
			// The index of the selection, -1 when nothing is selected.
			return String.valueOf(((JComboBox) c).getSelectedIndex());
		case combot:
		case comboe: {
			JComboBox b = (JComboBox) c;
			Object o = b.isEditable() ? b.getEditor().getItem() : b.getSelectedItem();
			// An editable combo gives its editor's text, so typed text that was never confirmed is
			// written too.
			return o == null ? "" : o.toString().trim();
		}
		case spin:
			return String.valueOf(((JSpin) c).getIntVal());
		case color: {
			Color col = c.getBackground();
			// Written in the space-separated form that set reads back.
			return col.getRed() + " " + col.getGreen() + " " + col.getBlue();
		}
		case texta:
		case text:
		case time:
		case pass:
			if (isDate(c))
				return MDate.loc2sb(((JTextComponent) c).getText().trim(), false);
			return ((JTextComponent) c).getText().trim();
		default:
			return null;
		}
	}

	/**
	 * Writes the values of the controls named after Key fields to those fields, and lets the
	 * data controls save themselves. Skipped fields are left out.
	 */
	public void keyWrite(Key key) {
		for (ResData d : _data) {
			if (d.isSkip())
				continue;
			JComponent c = d._comp;
			if (c instanceof NMDataControl) {
				((NMDataControl) c).saveTo(key);
				continue;
			}
			if (!d.isKeyField())
				continue;
			String v = get(d);
			// Controls that give null, such as buttons and radios after the first, leave the key
			// field unchanged.
			if (v != null)
				key.rep(d._name, v, d.keyDelim());
		}
	}

	/**
	 * Checks the entries of the visible, enabled fields: required length and numbers of text
	 * fields, what the field's Doc type requires, and the NMField checks. At the first failure
	 * the message is shown, the field gets the focus, and false is returned.
	 */
	public boolean valid() {
		for (ResData d : _data) {
			JComponent c = d._comp;
			// isVisible tests only the control's own flag, not its ancestors', when deciding which
			// fields to skip.
			if (!c.isVisible() || !c.isEnabled())
				continue;
			String msg = null;
			if (c instanceof NMField) {
				NMField f = (NMField) c;
				if (!f.isFieldValid())
					msg = f.getValidationMessage();
				// The focus target becomes the NMField's inner component after its check, so a
				// failure focuses that component.
				c = (JComponent) f.getFocusableComponent();
			} else if (c instanceof JTextField) {
				String v = ((JTextField) c).getText().trim();
				if (v.length() < d._minLen)
					msg = Symbol.Err_Text_Required.getText() + d._minLen;
				else if (d._numeric && v.length() > 0 && !v.matches("[-+]?\\d*[.,]?\\d+"))
					msg = Symbol.Err_Text_Numeric.getText() + v;
				else if (c instanceof MText && !((MText) c).doc().valid(v, true)) {
					// A Doc type failure focuses the field and returns false at once; no message
					// is passed to S.err on this path.
					c.requestFocus();
					return false;
				}
			}
			if (msg != null) {
				// Checking stops at the first failure, so later fields are not checked.
				S.err(msg, c);
				return false;
			}
		}
		return true;
	}
}
