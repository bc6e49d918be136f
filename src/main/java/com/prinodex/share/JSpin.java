/*
 * A read-only text field shows the value, and two buttons step it. setVal clamps the value to min
 * and max; step moves it either by _step or to the neighbouring _argv entry. Only button steps
 * that change the value notify listeners, while setVal, setMin and setMax change it silently.
 */
package com.prinodex.share;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;

/**
 * A number with up and down buttons. It steps either from min to max by a fixed step or through
 * the values of _argv. Each change made with the buttons is sent to the action listeners.
 */
public class JSpin extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The values to step through, or null to step from min to max. */
	public Integer[] _argv;
	/** Shows the value; not editable. */
	public final JTextField tf = new JTextField();
	public final JButton upb = new JButton("+");
	public final JButton dnb = new JButton("-");

	private int _val, _min, _max;
	private final long _step;
	private String _cmd;
	private final EventListenerList _listeners = new EventListenerList();

	public JSpin(Integer[] argv) {
		// Min and max come from the first and last entries, so clamping assumes _argv is
		// ascending; the start value is the first entry.
		this(argv[0].intValue(), argv[0].intValue(), argv[argv.length - 1].intValue(), 1L);
		// Assigned after the delegated constructor, which has already shown argv[0].
		_argv = argv;
	}

	public JSpin(int min, int val, int max, long step) {
		super(new BorderLayout());
		_min = min;
		_max = max;
		_step = step;
		tf.setEditable(false);
		tf.setHorizontalAlignment(SwingConstants.RIGHT);
		JPanel buttons = new JPanel(new GridLayout(2, 1));
		Insets none = new Insets(0, 1, 0, 1);
		for (JButton b : new JButton[] { upb, dnb }) {
			b.setMargin(none);
			// The buttons take no focus, so clicking them leaves focus where it was.
			b.setFocusable(false);
			buttons.add(b);
		}
		upb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				step(1);
			}
		});
		dnb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				step(-1);
			}
		});
		add(tf, BorderLayout.CENTER);
		add(buttons, BorderLayout.EAST);
		setVal(val);
	}

	private void step(int dir) {
		int old = _val;
		if (_argv != null && _argv.length > 0) {
			int i = 0;
			while (i < _argv.length && _argv[i].intValue() != _val)
				i++;
			// E.g. with values 1, 5 and 10 and a current value of 7, up goes to 1 and down goes to
			// 10.
			if (i == _argv.length) // not one of the values: start from the nearest end
				i = dir > 0 ? -1 : _argv.length;
			// The index is clamped, so stepping up at the last value or down at the first stays
			// put and fires nothing.
			i = Math.max(0, Math.min(_argv.length - 1, i + dir));
			setVal(_argv[i].intValue());
		} else {
			// E.g. value 10, step 5 and max 12: up gives 15, clamped to 12.
			setVal((int) (_val + dir * _step));
		}
		// Compared with the value before the step, so a step that stays at a bound sends no event.
		if (_val != old)
			fire();
	}

	private void fire() {
		// The command set by setActionCommand, null if never set.
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, _cmd);
		for (ActionListener l : _listeners.getListeners(ActionListener.class))
			l.actionPerformed(e);
	}

	/** Sets the value, kept within min and max. */
	public void setVal(int val) {
		// If min exceeds max the result is always min; e.g. min 5, max 3 gives 5 for any val.
		_val = Math.max(_min, Math.min(_max, val));
		tf.setText(String.valueOf(_val));
	}

	public int getIntVal() {
		return _val;
	}

	public void setMin(int min) {
		_min = min;
		// Re-clamps the current value at once without notifying listeners.
		setVal(_val);
	}

	public void setMax(int max) {
		_max = max;
		setVal(_val);
	}

	public void setActionCommand(String cmd) {
		_cmd = cmd;
	}

	public void addActionListener(ActionListener l) {
		_listeners.add(ActionListener.class, l);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Disables the buttons too, because disabling the panel alone leaves its children enabled.
		super.setEnabled(enabled);
		upb.setEnabled(enabled);
		dnb.setEnabled(enabled);
	}
}
