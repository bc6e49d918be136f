/*
 * Edits a list of lines held in _rows through a one-column JTable whose model wraps that list,
 * plus one extra row for adding. The constructor builds the layout, installs the model and shows
 * the dialog. save commits a pending cell edit and publishes the non-blank, trimmed lines in the
 * static _new.
 */
package com.prinodex.h4j;

import com.prinodex.share.MDialog;
import com.prinodex.share.S;
import com.prinodex.share.StrList;
import com.prinodex.share.UIDescription;

import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Modal dialog editing a list of lines in a one-column table. The last row is always empty:
 * typing into it adds a line; a line cleared of text is dropped. After OK (MDialog.saved()), the
 * edited lines are in _new.
 */
public class TableEdit extends MDialog {
	private static final long serialVersionUID = 1L;

	/** The lines as edited, set when the dialog is saved. */
	public static StrList _new;

	private final StrList _rows;
	private final JTable _table;

	/**
	 * @param title dialog title
	 * @param column column heading
	 * @param rows the lines to edit (not changed)
	 * @param w width of the table, in description columns
	 * @param h height of the table, in description rows
	 * @param help tool tip of the table
	 */
	public TableEdit(String title, String column, List<String> rows, int w, int h, String help) {
		// A null list starts the table with only the empty adding row.
		_rows = rows == null ? new StrList() : new StrList(rows);
		final String heading = column;
		// Ok sits 18.5 columns left of the table width, leaving room for the two 10-column buttons
		// and the half-column gap between them.
		String[] dlg = {
			"Field = 2 1 " + w + " " + h + " Scroll table -",
			E.DlgBorder,
			"Field = " + (w - 18.5) + " --.2 10 1 Button Ok $Text.Ok",
			"Field = +.5 +0 10 1 Button Can $Text.Cancel",
		};
		defaultPanel(new UIDescription(dlg));
		setTitle(title);
		_table = new JTable(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			public int getRowCount() {
				return _rows.size() + 1;
			}

			public int getColumnCount() {
				return 1;
			}

			@Override
			public String getColumnName(int col) {
				return heading;
			}

			public Object getValueAt(int row, int col) {
				return row < _rows.size() ? _rows.get(row) : "";
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				return true;
			}

			@Override
			public void setValueAt(Object value, int row, int col) {
				String s = value == null ? "" : value.toString();
				// Clearing a line keeps it in _rows as an empty entry until save drops it, so row
				// indexes stay stable while editing. Blank text typed into the adding row adds
				// nothing.
				if (row < _rows.size())
					_rows.set(row, s);
				else if (!S.isBlank(s))
					_rows.add(s);
				// The whole table is refreshed because an add changes the row count and moves the
				// empty row down.
				fireTableDataChanged();
			}
		});
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.getTableHeader().setReorderingAllowed(false);
		_table.setToolTipText(help);
		_res.scroll("table", true).setViewportView(_table);
		setVisible(true);
	}

	@Override
	public void save() {
		// Text still in an open cell editor has not reached setValueAt yet. Stopping the edit
		// writes it into _rows before they are read.
		if (_table.isEditing())
			_table.getCellEditor().stopCellEditing();
		StrList result = new StrList();
		for (String s : _rows) {
			if (!S.isBlank(s))
				result.add(s.trim());
		}
		// Static, so the caller reads it after the dialog returns; each save replaces it.
		_new = result;
	}
}
