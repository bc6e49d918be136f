/*
 * Renders list and combo-box cells as DefaultListCellRenderer does, but hands the superclass the
 * text from getValueLabel instead of the value. A null value becomes an empty string first, so
 * getValueLabel never receives null.
 */
package com.prinodex.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A DefaultListCellRenderer whose shown text a subclass chooses by overriding getValueLabel.
 */
public class ExtensibleDefaultListCellRenderer<T> extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	/**
	 * The text shown for one value; by default its toString.
	 */
	protected String getValueLabel(T value) {
		return String.valueOf(value);
	}

	/**
	 * The cast to T is unchecked, so a value of another type fails only where an override's typed
	 * parameter is used.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// A combo box asks for its empty selection with a null value.
		Object shown = value == null ? "" : getValueLabel((T) value);
		return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
	}
}
