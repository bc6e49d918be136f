/*
 * Builds the controls of a toolbar panel through static factory methods and wires each one to the
 * panel held in _panel0, which is cast to ActionListener and receives their action events. Two
 * weak references hold the target panels. Labels, separators and the labels of spins, text fields
 * and combos are added to _panel, while listeners and Ctrl accelerators point at _panel0. set,
 * set0 or addRel must run before any factory, since panel() and panel0() dereference those
 * references. Mnemonics come from Sect._and after the text is parsed. Every Combo is kept in
 * _combos so popup() and Combo.paint can check for open popups.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.h4j.analysis.PageBar;
import com.prinodex.share.BarButton;
import com.prinodex.share.Doc;
import com.prinodex.share.JSpin;
import com.prinodex.share.MText;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;
import com.prinodex.share.StringIcon;
import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.WeakActionListenerProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;

public class Bar {
    /**
     * _button is never added anywhere; Combo.init copies its font and preferred height so that
     * combos line up with the bar buttons.
     */
    private static JButton _button = new JButton("M");
    private static boolean _1000;
    /**
     * Holds the mnemonic char found by the last label() call, or 0; Combo.init reads it right
     * after calling label() for label2.
     */
    private static char _and;
    /**
     * _panel receives added labels and separators, and _panel0 is the panel used as
     * ActionListener; being weak references, they do not keep a closed panel reachable.
     */
    private static WeakReference<JPanel> _panel;
    private static WeakReference<JPanel> _panel0;
    private static Rel _rel;
    /**
     * Index into Doc.Type: 17 when Time1000 is on, else 16, matching the longer template chosen in
     * time().
     */
    private static int _timeFmt;
    private static List<JComboBox> _combos = new ArrayList<>();
    /**
     * Background of a non-editable JTextField, captured once so that spin fields reuse the
     * read-only look.
     */
    private static Color _readOnly;
    private static JLabel _labelText;

    static {_button.setMargin(StringIcon.Inset1);
            // A throwaway field, set non-editable only so the look-and-feel background for
            // read-only fields can be read from it.
            JTextField tf = new JTextField("1");
            tf.setEditable(false);
            tf.setMargin(StringIcon.Inset0);
            tf.setFont(E.FontFixed);
            _readOnly = tf.getBackground();
            _1000 = HolterApplicationModel.model().ini().set().booleanValue("Time1000");
            _timeFmt = _1000 ? 17 : 16;
        }

    /**
     * Only _panel moves to frame; _panel0 stays on the earlier set0 panel, so later labels go to
     * frame while events still go to that panel.
     */
    public static void set(final JPanel frame) {_panel = new WeakReference<>(frame);}

    static void set0(final JPanel frame) {_panel = _panel0 = new WeakReference<>(frame);}

    /**
     * If the panel has been collected, a fresh detached JPanel is returned, so anything added to
     * it is simply not shown instead of failing.
     */
    static JPanel panel() {
        JPanel p = _panel.get();
        return p == null ? new JPanel() : p;
    }

    static JPanel panel0() {
        JPanel p = _panel0.get();
        return p == null ? new JPanel() : p;
    }

    public static Rel rel() { return _rel; }

    public static void separator() { separator(1); }

    static JCheckBox check(final String text) {return newCheckbox(text, true, false);}

    static int timeFmt() {return _timeFmt;}

    static void combosClear() {_combos.clear();}

    public static JLabel labelText() { return _labelText; }

    static MText text(final int width, final String help) {return text(width, help, help);}

    static MText text(final String width, final String help) {return text(width, help, help);}

    static MText text(final int width, final String label, final String help) {return text(width, label, help, true);}

    static MText text(final String width, final String label, final String help) {return text(width, label, help, true);}

    /*
     * Read-only
     */
    static MText readOnly(final int width, final String help) {return readOnly(width, help, help);}

    public static MText readOnly(final String width, final String help) {return readOnly(width, help, help);}

    static MText readOnly(final int width, final String label, final String help) {return text(width, label, help, false);}

    static MText readOnly(final String width, final String label, final String help) {return text(width, label, help, false);}

    /**
     * Создание панели-контейнера для панели с кнопками и меток.
     *
     * @param pane Панель с кнопками и метками
     * @return Панель-контейнер для панели выше
     */
    public static JPanel addRel(final JPanel pane) {
        JPanel Result = new JPanel(new BorderLayout());
        Result.add(pane, BorderLayout.NORTH);
        // The Rel area is added only when the options are not basic or the pane is a PageBar, and
        // the current patient is neither admin nor locked or the root command is CmdBin; otherwise
        // _rel keeps whatever value it had.
        if((!Opt.optInstance.isBasic() || pane instanceof PageBar) && (!ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked() || ApplicationView.getRoot().cmd() == ECmd.CmdBin)) {
            Result.add(_rel = new Rel(), BorderLayout.CENTER);
        }
        // From here on, pane is both the add target and the listener of every control created.
        set0(pane);
        return Result;
    }

    static void separator(final int cnt) {for(int ia = 0; ia < cnt; ia++) panel().add(new JSeparator());}


    static MText time(final boolean editable) {
        // The template only sizes the field: the Time1000 variant reserves room for three
        // fractional digits instead of one.
        String templ = _1000 ? "00:00:00.000-11" : "00:00:00.0-11";
        MText Result = new MText(templ, Doc.Type[_timeFmt]) {
            // The tooltip appears 4/5 of the component height above its top edge, e.g. at y = -16
            // for a height of 20; the same rule is used by every control here.
            @Override
            public Point getToolTipLocation(MouseEvent e) {//TODO вычислить высоту панели
                return new Point(e.getX(), -getSize().height * 4 / 5);
            }

            @Override
            public void setText(String s) {
                // Any text set from code is converted by MTimeUtils.dec2loc before it is
                // displayed.
                super.setText(MTimeUtils.dec2loc(s));
            }

            public Font getFont() {return E.FontTime;}

            @Override
            public Insets getMargin() {return StringIcon.Inset0;}
        };
        Result.setToolTipText(Symbol.Bar_Time.getHelpText());
        // Editable time fields send their action events to panel0; read-only ones get no listener.
        if(editable) Result.addActionListener((ActionListener) panel0());
        else {
            // The background is read before setEditable(false) and then put back, so the read-only
            // field keeps the editable color and not a look-and-feel read-only shade.
            final Color c = Result.getBackground();
            Result.setEditable(false);
            Result.setBackground(c);
        }
        Dimension d = Result.getPreferredSize();
        // Five extra pixels on top of the width computed from the template.
        d.width += 5;
        Result.setPreferredSize(d);
        return Result;
    }

    public static JLabel label(final String text) {
        JLabel Result = new JLabel(S.ifAnd(text));
        // The mnemonic is the one Sect holds after S.ifAnd(text); 0 means none, and that 0 is also
        // stored in _and so Combo.init skips its accelerator.
        final char and = Sect._andFound ? Sect._and : (char) 0;
        _and = and;
        if(and != 0) if(!Opt.optInstance.isNoAccel()) Result.setDisplayedMnemonic(and);
        return _labelText = Result;
    }

    public static JButton button(final String text) {
        ISymbol s = Symbol.ensureSymbol(text);
        // text is resolved to a Symbol for the button, while the raw text becomes its action
        // command and help key in common.
        JButton Result = new BarButton(s);
        common(Result, text, (ActionListener) panel0());
        return Result;
    }

    public static JRadioButton radio(final String text) {
        JRadioButton Result = new JRadioButton(S.ifAnd(text)) {
            char _mnemonic = 0;

            @Override
            public void setMnemonic(final int mnemonic) {
                // Each new mnemonic registers a Ctrl+key accelerator on panel0; setting the same
                // value again registers nothing.
                if(!Opt.optInstance.isNoAccel() && _mnemonic != mnemonic) setAccel(this, _mnemonic = (char) mnemonic, panel0());
            }

            protected void paintComponent(final Graphics g) {
                super.paintComponent(g);
                if(_mnemonic != 0 && isEnabled()) {
                    String txt = getText();
                    FontMetrics fm = g.getFontMetrics();
                    // The underline goes under the first occurrence of the mnemonic in the
                    // upper-cased text, or under the first char when it is absent (indexOf gives
                    // -1, clamped to 0); x skips the width of "XX " before the text.
                    int index = Math.max(0, txt.toUpperCase().indexOf(_mnemonic)), x = fm.stringWidth("XX ");
                    int urX = x + fm.stringWidth(txt.substring(0, index));
                    // Puts the one-pixel line just below the text: with a height of 20 and a font
                    // height of 14, (20 + 14 + 1) / 2 - 2 = 15.
                    int urY = (getSize().height + fm.getHeight() + 1) / 2 - 2;
                    int urWidth = fm.charWidth(txt.charAt(index));
                    g.fillRect(urX, urY, urWidth, 1);
                }
            }
            @Override
            public Point getToolTipLocation(MouseEvent e) {return new Point(e.getX(), -getSize().height * 4 / 5);} //TODO вычислить высоту панели
        };
        Result.setFocusPainted(false);
        // Sect._and here is the value left by S.ifAnd(text) above; setMnemonic then records it and
        // registers the accelerator.
        if(Sect._andFound) Result.setMnemonic(Sect._and);
        Result.setMargin(StringIcon.Inset1);
        common(Result, text, (ActionListener) panel0());
        return Result;
    }

    public static JCheckBox newCheckbox(final String text0, final boolean ifand, final boolean onOff) {
        // With ifand false the text is kept as given, and Sect.f2And is run on it below to fill
        // Sect._and instead.
        final String text = ifand ? S.ifAnd(text0) : text0;
        JCheckBox Result = new JCheckBox(text, onOff) {
            char _mnemonic = 0;

            @Override
            public void setMnemonic(final int mnemonic) {
                if(!Opt.optInstance.isNoAccel() && _mnemonic != mnemonic) setAccel(this, _mnemonic = (char) mnemonic, panel0());
            }

            protected void paintComponent(final Graphics g) {
                super.paintComponent(g);
                if(_mnemonic != 0 && isEnabled()) {
                    String txt = getText();
                    FontMetrics fm = g.getFontMetrics();
                    int index = Math.max(0, txt.toUpperCase().indexOf(_mnemonic)), x = fm.stringWidth("XX ");
                    int urX = x + fm.stringWidth(txt.substring(0, index));
                    int urY = (getSize().height + fm.getHeight() + 1) / 2 - 2;
                    int urWidth = fm.charWidth(txt.charAt(index));
                    g.fillRect(urX, urY, urWidth, 1);
                }
            }
            @Override
            public Point getToolTipLocation(MouseEvent e) {return new Point(e.getX(), -getSize().height * 4 / 5);} //TODO вычислить высоту панели
        };
        if(!ifand) Sect.f2And(text);
        Result.setFocusPainted(false);
        if(Sect._andFound) Result.setMnemonic(Sect._and);
        Result.setMargin(StringIcon.Inset1);
        // The unparsed text0 becomes the action command and help key, so handlers see the exact
        // string the caller passed.
        common(Result, text0, (ActionListener) panel0());
        return Result;
    }

    static void setAccel(final JComponent c, final char and, final JPanel panel) {setAccel(c, and, panel, false);}

    /**
     * Registers Ctrl+and, fired on key release while the window has focus, with panel as listener;
     * override registers it even when Opt disables accelerators. Such a keystroke action carries a
     * null action command, which event() treats as an accelerator press.
     */
    static void setAccel(final JComponent c, final char and, final JPanel panel, final boolean override) {
        if(and != 0 && (!Opt.optInstance.isNoAccel() || override)) {
            if(c instanceof AbstractButton) {
                AbstractButton b = (AbstractButton) c;
                b.registerKeyboardAction((ActionListener) panel, KeyStroke.getKeyStroke(and, ActionEvent.CTRL_MASK, true), JComponent.WHEN_IN_FOCUSED_WINDOW);
            } else if(c instanceof JComboBox) {
                JComboBox b = (JComboBox) c;
                b.registerKeyboardAction((ActionListener) panel, KeyStroke.getKeyStroke(and, ActionEvent.CTRL_MASK, true), JComponent.WHEN_IN_FOCUSED_WINDOW);
            } else if(c instanceof JCheckBox) {
                JCheckBox b = (JCheckBox) c;
                b.registerKeyboardAction((ActionListener) panel, KeyStroke.getKeyStroke(and, ActionEvent.CTRL_MASK, true), JComponent.WHEN_IN_FOCUSED_WINDOW);
            }
        }
    }

    /**
     * Returns true when the event has been handled here and the caller should stop. A null event
     * counts as handled. An event with a null command, from anything other than a spin, a button
     * other than a checkbox, or a timer, is taken as an accelerator press, and a combo opens its popup.
     */
    public static boolean event(final ActionEvent e) {if(e == null) return true;
        Object src = e.getSource();
        // E.g. Ctrl+key on a checkbox arrives with a null command, so the box is clicked here,
        // which fires a second event that does carry its command; on a combo the popup opens
        // instead.
        if(e.getActionCommand() == null && !(src instanceof JSpin) && (!(src instanceof AbstractButton) || src instanceof JCheckBox) && !(src instanceof Timer)) {
            if(src instanceof JCheckBox) ((JCheckBox) src).doClick();
            else if(src instanceof JComboBox) ((JComboBox) src).showPopup();
            return true;
        } else {
            // A radio accelerator reaches this branch because radios are buttons other than
            // checkboxes; the radio is selected before the caller goes on to handle the event.
            if(src instanceof JRadioButton) ((JRadioButton) src).setSelected(true);
            return false;
        }
    }

    /**
     * Each control gets text as its action command and help tooltip, does not take focus on mouse
     * click, and reports to l through a WeakActionListenerProxy wrapping it.
     */
    static void common(final JComponent c, final String text, final ActionListener l) {
        c.setToolTipText(S.help(text));
        c.setRequestFocusEnabled(false);
        ActionListener listener = new WeakActionListenerProxy(l);
        if(c instanceof AbstractButton) {
            AbstractButton j = (AbstractButton) c;
            j.setActionCommand(text);
            if(listener != null) j.addActionListener(listener);
        } else if(c instanceof JCheckBox) {
            JCheckBox j = (JCheckBox) c;
            j.setActionCommand(text);
            if(listener != null) j.addActionListener(listener);
        } else if(c instanceof JComboBox) {
            JComboBox j = (JComboBox) c;
            j.setActionCommand(text);
            if(listener != null) j.addActionListener(listener);
        }
    }

    static JSpin spin(final int min, final int max, final int incr, final String help) {return spin(min, max, incr, help, help);}

    static JSpin spin(final Integer[] argv, final String help) {return spin(argv, help, help);}

    static JSpin spin(final Integer[] argv, final String label, final String help) {
        JSpin Result = new JSpin(argv);
        // The last element of argv is used as the widest value when sizing the field.
        return spinCommon(Result, argv[argv.length - 1], label, help);
    }

    static JSpin spin(final int min, final int max, final int incr, final String label, final String help) {
        // The spin starts at min and spans min to max.
        JSpin Result = new JSpin(min, min, max, 1L);
        return spinCommon(Result, max, label, help);
    }

    static JSpin spinCommon(final JSpin Result, final int max, final String label, final String help) {
        Dimension d = Result.getPreferredSize();
        // Width covers the digits of max plus 2.5 more, e.g. for max 250, which has three digits,
        // the call is S.labelWidth(5.5).
        d.width = S.labelWidth(S.numDigits(max) + 2.5);
        Result.setPreferredSize(d);
        Result.tf.setBackground(_readOnly);
        if(help != null) Result.tf.setToolTipText(S.help(help));
        // A label is added to panel() right away, ahead of the spin itself, and also serves as the
        // spin's action command.
        if(label != null) {panel().add(label(label));Result.setActionCommand(label);}
        Result.addActionListener((ActionListener) panel0());
        return Result;
    }

    static MText text(final int width, final String label, final String help, final boolean editable) {
        MText Result = new MText("M", Math.abs(width)) {
            @Override
            public Point getToolTipLocation(MouseEvent e) {
                //TODO вычислить высоту панели
                return new Point(e.getX(), -getSize().height * 4 / 5);
            }
        };
        // Отрицательная ширина означает крупный шрифт
        if(width < 0) {
            Result.setFont(E.FontBig);
        }
        // The preferred size of the field built from "M" is scaled by abs(width), e.g. width 8 or
        // -8 gives eight times that width.
        Dimension d = Result.getPreferredSize();
        d.width *= width >= 0 ? width : -width;
        Result.setPreferredSize(d);
        return text1(Result, label, help, editable);
    }

    static MText text(final String width, final String label, final String help, final boolean editable) {
        // Префикс 'B' в шаблоне ширины означает крупный шрифт
        boolean big = width != null && width.charAt(0) == 'B';
        if(big) {
            String s = width.substring(1);
            MText Result = new MText(s, 0) {
                @Override
                public Point getToolTipLocation(MouseEvent e) {
                    return new Point(e.getX(), -getSize().height * 4 / 5);
                }
            };
            Result.setFont(E.FontBig);
            // Pinning the preferred size now keeps the template's width after text1 clears the
            // text.
            Result.setPreferredSize(Result.getPreferredSize());
            return text1(Result, label, help, editable);
        } else {
            MText Result = new MText(width, 0) {
                @Override
                public Point getToolTipLocation(MouseEvent e) {
                    return new Point(e.getX(), -getSize().height * 4 / 5);
                }
            };
            Result.setPreferredSize(Result.getPreferredSize());
            return text1(Result, label, help, editable);
        }
    }

    static MText text1(final MText Result, final String label, final String help, final boolean editable) {
        Result.setEditable(editable);
        // The text is cleared only after the size has been fixed from the template, so the field
        // does not shrink.
        Result.setText("");
        Result.setMargin(StringIcon.Inset0);
        if(label != null) panel().add(label(label));
        if(help != null) Result.setToolTipText(S.help(help));
        return Result;
    }

    public static Combo newCombo(final String label, final String label2, final int index) {
        Symbol ensureSymbol = Symbol.ensureSymbol(label);
        StrList textList = ensureSymbol.getTextList();
        // The items come from the text list of the Symbol for label.
        return new Combo(label, textList.toArray(), label2, index);
    }

    public static Combo combo(final String label, final Object[] objects, final String label2, final int index) {
        return new Combo(label, objects, label2, index);
    }

    public static Combo combo(final String label, final Vector<String> objects, final String label2, final int index) {
        return new Combo(label, objects, label2, index);
    }

    static boolean popup() {boolean Result = false;
        // Only visible combos count; hidden ones stay in _combos until combosClear is called.
        for(int ia = 0; ia < _combos.size(); ia++) {JComboBox b = _combos.get(ia);
            if(b.isVisible() && b.isPopupVisible()) {Result = true;
                break;
            }
        }
        return Result;
    }

    public static class Combo extends JComboBox {
        /**
         * Label built from label2; setEnabled enables and disables it together with the combo.
         */
        JLabel _label;

        Combo(final String label, final Vector<String> objects, final String label2, final int index) {
            super(objects);
            init(label, label2, index);
        }

        Combo(final String label, final Object[] objects, final String label2, final int index) {
            super(objects);
            init(label, label2, index);
        }

        @Override
        public void setEnabled(boolean b) {
            if(_label != null) _label.setEnabled(b);
            super.setEnabled(b);
        }

        void init(final String label, final String label2, final int index) {
            // Every Combo joins the static _combos list, which keeps growing until combosClear is
            // called.
            _combos.add(this);
            final int count = getItemCount();
            final ActionListener listen = new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {Tick.t.combo(Combo.this);}
            };
            // All items fit in the drop-down without scrolling.
            setMaximumRowCount(count);
            // An index outside 0..count-1 selects item 0, e.g. index 5 with three items, or -1.
            setSelectedIndex(index >= 0 && index < count ? index : 0);
            setEditable(false);
            setFont(label.toLowerCase().indexOf(".fixed") > -1 ? E.FontFixed : _button.getFont());
            common(this, label, (ActionListener) panel0());
            // If panel0 also implements ItemListener, it receives selection changes as well.
            if(panel0() instanceof ItemListener) addItemListener((ItemListener) panel0());
            Dimension d = getPreferredSize();
            d.height = _button.getPreferredSize().height;
            setPreferredSize(d);
            if(label2 != null) {
                panel().add(_label = Bar.label(label2));
                // _and was set by the label() call just above, so setLabelFor and the accelerator
                // use label2's mnemonic.
                if(_and != 0) {_label.setLabelFor(this);setAccel(this, _and, panel0());}
            }
            // Enter and Escape, on release anywhere in the focused window, call listen, which
            // hands this combo to Tick.t.combo just as a selection action does.
            registerKeyboardAction(listen, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), JComponent.WHEN_IN_FOCUSED_WINDOW);
            registerKeyboardAction(listen, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), JComponent.WHEN_IN_FOCUSED_WINDOW);
            addActionListener(listen);
        }

        public void paint(final Graphics g) {
            super.paint(g);
            // After painting with no popup open on any tracked combo, focus goes back to panel0;
            // while this combo's popup is open, Graph.setAuto(false) is called instead.
            if(!isPopupVisible()) {
                for(int ia = 0; ia < _combos.size(); ia++) {JComboBox box = _combos.get(ia);
                    if(box.isPopupVisible()) {
                        return;
                    }
                }
                panel0().requestFocus();
            } else {
                Graph.setAuto(false);
            }
        }

        @Override
        public Point getToolTipLocation(MouseEvent e) {
            return new Point(e.getX(), -getSize().height * 4 / 5);
        }

    }

    static void relNull() {
        // The dirty state is read before _rel is dropped; a reload of the root view skips
        // reprocessing.
        boolean wasDirty = Rel.isDirty() && !ApplicationView.getRoot().wasReload();
        _rel = null;
        // The flag is cleared first, and reprocessing of the current patient then runs only if the
        // ini enables autoReprocess.
        if(wasDirty) {Rel.clrDirty();ApplicationModelWithPatient model=HolterApplicationModel.model();
            if(model.ini().autoReprocess())
                Anal.reprocess(model.getCurrentPatient());
        }
    }
}
