/*
 * Installs a key selection manager that grows a prefix across keystrokes and returns the index of
 * the first matching item, or -1 when none matches. The prefix and the time of the last key are
 * per combo, while _ignoreCase, being static, applies to every JComboTA at once.
 */
package com.prinodex.share;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box with type-ahead: keys typed in quick succession are collected into a prefix, and the
 * first item starting with it is selected.
 */
public class JComboTA extends JComboBox {
	private static final long serialVersionUID = 1L;

	/** Whether the prefix is matched ignoring case. */
	public static boolean _ignoreCase = true;
	/** Keys further apart than this (ms) start a new prefix. */
	static final long TypeAheadDelay = 1000;

	private final StringBuilder _prefix = new StringBuilder();
	private long _lastKey;

	public JComboTA() {
		setKeySelectionManager(new KeySelectionManager() {
			public int selectionForKey(char key, ComboBoxModel model) {
				long now = System.currentTimeMillis();
				// E.g. 'a' then 'b' within one second search for "ab"; after a longer pause, 'b'
				// alone.
				if (now - _lastKey > TypeAheadDelay)
					_prefix.setLength(0);
				_lastKey = now;
				_prefix.append(key);
				String p = _ignoreCase ? _prefix.toString().toLowerCase() : _prefix.toString();
				for (int i = 0; i < model.getSize(); i++) {
					Object o = model.getElementAt(i);
					// Items compare by toString; a null item counts as the empty string, which no
					// prefix matches since the prefix always holds at least one key.
					String s = o == null ? "" : o.toString();
					if (_ignoreCase)
						s = s.toLowerCase();
					if (s.startsWith(p))
						return i;
				}
				return -1;
			}
		});
	}
}
