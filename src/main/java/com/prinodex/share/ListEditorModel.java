/*
 * A list model of strings that adds nothing to DefaultListModel.
 */
package com.prinodex.share;

import javax.swing.DefaultListModel;

/**
 * The rows of a ListEditor.
 */
public class ListEditorModel extends DefaultListModel<String> {
	private static final long serialVersionUID = 1L;
}
