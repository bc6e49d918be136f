package com.prinodex.ui;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.text.MaskFormatter;

public class TimeCellEditor extends DefaultCellEditor {
	private static JFormattedTextField field;
	private DateFormat timeFormat;
	private Object value;
	
	public TimeCellEditor(DateFormat fmt) {
		// The field is assigned inside the super call, the only way to get a handle on it before
		// the body runs.
		super(field = new JFormattedTextField(createMaskFormatter(fmt)));
		timeFormat = fmt;
		
		// Without the focus listener it's always necessary to press ENTER
		// to commit the change.  This is fine if the cell is made to look
		// like a text field but if not we get very unintuitive behavior.
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
				stopCellEditing();
			}
		});
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// cache the object value so we don't have to transform back and forth
		this.value = value;
		return super
				.getTableCellEditorComponent(table, value instanceof Date
						? timeFormat.format((Date) value) : value, isSelected, row,
						column);
	}
	
	@Override
	public Object getCellEditorValue() {
		Object o = super.getCellEditorValue();
		// A null editor value falls back to the value cached when editing started.
		if (null == o) return value;
		Date d;
		try {
			d = timeFormat.parse((String) o);
		} catch (ParseException e) {
			// if the editor value is bogus use the previous value
			return value;
		}
		// The parsed millis are returned as a java.sql.Time.
		return new Time(d.getTime());
	}
	
	private static MaskFormatter createMaskFormatter(DateFormat format) {
		try {
			// 11:59 pm makes every digit position show up. For example, "11:59 PM" becomes the
			// mask "##:## UM", where U uppercases the a/p typed.
			String example = format.format(new Date("1/1/1970 11:59 pm"));
			String mask = example.replaceAll("[0-9]", "#");
			mask = mask.replaceAll("[AP]", "U");
		
			MaskFormatter fmt = new MaskFormatter(mask);
			fmt.setValidCharacters("0123456789apAP");
			return fmt;
		} catch (ParseException e) {
			throw new RuntimeException("Internal error", e);
		}
	}
	
	private static TypedMaskFormatter createTypedMaskFormatter(DateFormat format) {
		try {
			String example = format.format(new Date("1/1/1970 11:59 pm"));
			String mask = example.replaceAll("[0-9]", "#");
			mask = mask.replaceAll("[APM]", "U");
		
			TypedMaskFormatter fmt = new TypedMaskFormatter(mask, format);
			fmt.setValidCharacters("0123456789apm");
			return fmt;
		} catch (ParseException e) {
			throw new RuntimeException("Internal error", e);
		}
	}
}
