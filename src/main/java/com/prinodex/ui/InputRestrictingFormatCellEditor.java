package com.prinodex.ui;

import java.awt.Component;
import java.text.Format;
import java.text.ParseException;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A cell editor that is prevented from entering invalid values.
 * 
 * Uses a swing formatted text field and takes advantage of the
 * bindings that Java creates between the JFormattedTextField
 * and its formats.
 */
public class InputRestrictingFormatCellEditor extends AbstractCellEditor implements
		TableCellEditor {

	class FormatAdapter extends JFormattedTextField.AbstractFormatter {

		@Override
		public Object stringToValue(String text) throws ParseException {
			return format.parseObject(text);
		}

		@Override
		public String valueToString(Object value) throws ParseException {
			// A null value shows as an empty field.
			if (null == value)
				return "";
			return format.format(value);
		}

		@Override
		protected DocumentFilter getDocumentFilter() {
			return filter;
		}

	}

	private Format format;
	private JFormattedTextField field;
	private LocalDocumentFilter filter;

	public InputRestrictingFormatCellEditor(Format fmt) {
		format = fmt;
		filter = new LocalDocumentFilter();
		field = new JFormattedTextField(new FormatAdapter());
	}

	@Override
	public Object getCellEditorValue() {
		try {
			// Text that fails to parse is rethrown unchecked rather than returned.
			return format.parseObject(field.getText());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// The value must be one the format accepts. The text is set directly, without going
		// through the formatter.
		field.setText(format.format(value));
		return field;
	}

	class TextFormatter extends JFormattedTextField.AbstractFormatter {

		@Override
		public Object stringToValue(String text) throws ParseException {
			return null;
		}

		@Override
		public String valueToString(Object value) throws ParseException {
			return null;
		}
	}

	/**
	 * An edit is applied only if the whole text it would produce still parses. If not,
	 * BadLocationException is thrown and the document is left unchanged.
	 */
	class LocalDocumentFilter extends DocumentFilter {

		public void replace(FilterBypass fb, int offset, int length,
				String text, AttributeSet attrs) throws BadLocationException {

			String value = field.getText();
			// This is the text that will be there when we've made the
			// change.
			String prefix = value.substring(0, offset);
			// The candidate is built as the edit would leave it. For example, replacing the 2
			// chars at offset 3 of "12:30" with "45" gives "12:45".
			String suffix = value.substring(offset + length);
			String candidate = prefix + text + suffix;

			try {
				// The cast means replace accepts only text whose parse result is a Date.
				Date result = (Date) format.parseObject(candidate);
				super.replace(fb, offset, length, text, attrs);
			} catch (ParseException e) {
				throw new BadLocationException("Invalid format", offset);
			}
		}

		public void insertString(FilterBypass fb, int offset, String string,
				AttributeSet attr) throws BadLocationException {

			String value = field.getText();
			// This is the text that will be there when we've made the
			// change.
			String prefix = value.substring(0, offset);
			// Nothing is removed on insert, so the suffix starts right at the offset.
			String suffix = value.substring(offset);
			String candidate = prefix + string + suffix;

			try {
				format.parseObject(candidate);
				super.insertString(fb, offset, string, attr);
			} catch (ParseException e) {
				throw new BadLocationException("Invalid format", offset);
			}
		}

		public void remove(DocumentFilter.FilterBypass fb, int offset, int length)
				throws BadLocationException {
			String value = field.getText();
			// This is the text that will be there when we've made the
			// change.
			String prefix = value.substring(0, offset);
			String suffix = value.substring(offset + length);
			// A deletion must also leave parseable text. Emptying the cell is refused unless the
			// format parses "".
			String candidate = prefix + suffix;

			try {
				format.parseObject(candidate);
				super.remove(fb, offset, length);
			} catch (ParseException e) {
				throw new BadLocationException("Invalid format", offset);
			}
		}
	}

}
