/*
 * Renders a fixed multi-line header. The text is split once in the constructor into centred labels
 * stacked in a one-column grid, and each render only copies the table header's colours and font
 * onto them.
 */
package com.prinodex.share;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Table column header that shows its text on several centred lines, one per '\n'.
 */
public class MultilineHeaderRenderer extends JPanel implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	public MultilineHeaderRenderer(String text) {
		String[] lines = (text == null ? "" : text).split("\n");
		// There is one grid row per line; a null or empty text gives a single empty label.
		setLayout(new GridLayout(lines.length, 1));
		for (String line : lines) {
			add(new JLabel(line.trim(), SwingConstants.CENTER));
		}
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// The cell value is not used. Without a table or a header, the panel keeps its own colours
		// and fonts.
		JTableHeader header = table == null ? null : table.getTableHeader();
		if (header != null) {
			setBackground(header.getBackground());
			for (Component c : getComponents()) {
				c.setFont(header.getFont());
				c.setForeground(header.getForeground());
			}
		}
		return this;
	}
}
