package com.prinodex.ui;

import com.prinodex.share.NMDataControl;
import com.prinodex.share.symbol.Symbol;

import java.awt.Component;
import java.util.Map;

import javax.swing.JPanel;

/**
 * An NMField associates an NMSymbol with a section of the UI.  If the Field
 * is of larger granularity than the symbol then some kind of Iterator
 * or random access ability should be provided.  In this way, the data that
 * the controller binds can be viewed through the field.
 */
public abstract class NMField extends JPanel implements NMDataControl {
	
	protected Symbol symbol;
	private Map<String, String> options;

	/**
	 * Construct the field object and store the option key/value pairs.
	 * @param s
	 * @param options
	 */
	public NMField(Symbol s, Map<String, String> options) {
		symbol = s;
		this.options = options;
		// The component name follows Symbol.toString().
		setName(s.toString());
	}

	/**
	 * Get the value of an option for this field.  If there's no value for that
	 * option name stored return the passed in default.
	 * 
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	protected String getOption(String name, String defaultValue) {
		// options must be non-null. A missing key and a key mapped to null both yield
		// defaultValue.
		String result = options.get(name);
		if (result == null) return defaultValue;
		return result;
	}

	/**
	 * By default a field is always valid and has an empty message. Subclasses override these.
	 */
	public boolean isFieldValid() {
		return true;
	}

	/**
	 * Focus goes to the panel itself unless a subclass returns an inner control.
	 */
	public Component getFocusableComponent() {
		return this;
	}

	public String getValidationMessage() {
		return "";
	}
	
}
