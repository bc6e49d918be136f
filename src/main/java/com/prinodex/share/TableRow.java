/*
 * A JLabel list renderer that copies a table header's border, colours and font. Its static
 * setColumn helpers build a row-header JList from names or from row numbers and install it in the
 * scroll pane. Each list cell is as tall as a table row, so the headers line up with the rows.
 */
package com.prinodex.share;

import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;

/**
 * Draws the cells of a row-header list in the look of the table's column headers.
 */
public class TableRow extends JLabel implements ListCellRenderer {
	private static final long serialVersionUID = 1L;

	public TableRow(JTable table) {
		JTableHeader header = table.getTableHeader();
		setOpaque(true);
		// Uses the look and feel's header cell border, so the row header matches the column
		// headers.
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		setHorizontalAlignment(SwingConstants.CENTER);
		setForeground(header.getForeground());
		setBackground(header.getBackground());
		setFont(header.getFont());
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// The same label is reused for every cell and only its text changes, with null shown as
		// empty. Selection and focus are ignored, so selected rows look like the others.
		setText(value == null ? "" : value.toString());
		return this;
	}

	/**
	 * Puts a row header with the given names beside the table in the scroll pane, one name per
	 * table row, each as tall as a table row and the list as wide as the widest name.
	 * @return the renderer of the row header, e.g. to change its alignment
	 */
	public static TableRow setColumn(JTable table, JScrollPane scroll, String[] names) {
		JList list = new JList(names);
		TableRow tr = new TableRow(table);
		list.setCellRenderer(tr);
		// The cells stay aligned only while the table keeps this row height; a later change to the
		// table's row height is not followed.
		list.setFixedCellHeight(table.getRowHeight());
		FontMetrics fm = list.getFontMetrics(tr.getFont());
		// The width starts at two 'M' widths, the same padding that is added to each name, so the
		// widest name plus that padding sets the list width.
		int w = fm.stringWidth("MM");
		for (String s : names) {
			w = Math.max(w, fm.stringWidth(s == null ? "" : s) + fm.stringWidth("MM"));
		}
		list.setFixedCellWidth(w);
		list.setBackground(tr.getBackground());
		// Not focusable, so keyboard focus never lands on the row header.
		list.setFocusable(false);
		scroll.setRowHeaderView(list);
		return tr;
	}

	/**
	 * Row header numbering the rows 1 to count.
	 */
	public static TableRow setColumn(JTable table, JScrollPane scroll, int count) {
		// A negative count gives no rows; a count of 3 gives the names "1", "2" and "3".
		String[] names = new String[Math.max(0, count)];
		for (int i = 0; i < names.length; i++) {
			names[i] = String.valueOf(i + 1);
		}
		return setColumn(table, scroll, names);
	}
}
