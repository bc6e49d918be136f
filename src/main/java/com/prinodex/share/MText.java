/*
 * A text field whose content lives in a Doc. setDoc swaps the document and carries the text over.
 * The static _selectAll flag is read at each focus gain, so it applies to every field at once.
 */
package com.prinodex.share;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * Text field whose document (a Doc) restricts what can be typed. With _selectAll set, the whole
 * text is selected whenever the field gains focus.
 */
public class MText extends JTextField {
	private static final long serialVersionUID = 1L;

	public static boolean _selectAll = false;

	/**
	 * @param text the initial text
	 * @param type the Doc type descriptor (see Doc.Type)
	 */
	public MText(String text, String type) {
		// No column count is passed, so the field keeps JTextField's default of 0 columns.
		init(text, new Doc(type));
	}

	/**
	 * A field for any text.
	 * @param columns the width in columns, or 0 to size the field to the text
	 */
	public MText(String text, int columns) {
		super(columns);
		init(text, new Doc(""));
	}

	private void init(String text, Doc doc) {
		setDoc(doc);
		setText(text);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (_selectAll)
					selectAll();
			}
		});
	}

	public Doc doc() {
		return (Doc) getDocument();
	}

	/** The type number of the document (see Doc.Type). */
	public int type() {
		return doc().type();
	}

	/** Replaces the document, keeping the current text where the new one accepts it. */
	public void setDoc(Doc doc) {
		// The text is read before setDocument, because the field then shows the new document's own
		// content. The text is then set again through the new Doc.
		String text = getText();
		doc.setParent(this);
		setDocument(doc);
		setText(text);
	}
}
