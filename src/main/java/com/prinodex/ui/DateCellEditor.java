/*
 * Edits Date cells of a JTable through one reused formatted text field using the MDate date
 * format, with a JCalendar popup for picking a day. getTableCellEditorComponent loads the cell's
 * date into that field and getCellEditorValue reads it back. Editing ends when the field loses
 * focus with no popup open, when a day is picked in the calendar, or when the table calls
 * stopCellEditing, which first commits typed text.
 */
package com.prinodex.ui;

import com.prinodex.share.MDate;
import com.prinodex.share.NMLogger;
import com.toedter.calendar.JCalendar;
import com.toedter.calendar.JDayChooser;

import java.awt.Component;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableCellEditor;

public class DateCellEditor extends AbstractCellEditor implements TableCellEditor {
	private static NMLogger logger = NMLogger.getLogger(DateCellEditor.class);
	
	
	private LocalEditor chooser = new LocalEditor();

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		chooser.setDate((Date)value);
		chooser.setVisible(true);
		return chooser;
	}

	public Object getCellEditorValue() {
		return chooser.getDate();
	}

	@Override
	public boolean stopCellEditing() {
		try {
			// A ParseException keeps the field's last committed value, so unparseable text is
			// dropped and the earlier date is returned.
			chooser.commitEdit();
		} catch (ParseException e) {
		}
		return super.stopCellEditing();
	}

	class LocalEditor extends JFormattedTextField implements PropertyChangeListener, AncestorListener {
		JCalendar cal = new JCalendar();
		/**
		 * Non-null only while the calendar popup is showing; unpop resets it.
		 */
		private Popup popup;
		
		
		public LocalEditor() {
			super(MDate.getDateFormat());
			addAncestorListener(this);
			
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2)
						popup();
				}
			});
			addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					// While the calendar is open, losing focus to it does not end the edit.
					if ((popup == null))
						DateCellEditor.this.stopCellEditing();
				}
			});
		}

		public void setDate(Date date) {
			setValue(date);
		}

		public Date getDate() {
			return (Date) getValue();
		}
		
		private void unpop() {
			if (popup != null) {
				setValue(cal.getDate());
				popup.hide();
				popup = null;
			}
		}

		private void popup() {
			try {
				JDayChooser dayChooser = cal.getDayChooser();
				// Detaching before loading the current value stops repeated popups from
				// registering this listener twice, and any events fired by that load reach no
				// listener here.
				cal.removePropertyChangeListener(this);
				dayChooser.removePropertyChangeListener(this);
				cal.setDate((Date) getValue());
				cal.addPropertyChangeListener(this);
				dayChooser.addPropertyChangeListener(this);
				// Throws IllegalComponentStateException when the field is not showing; the
				// calendar opens at the field's top-left corner.
				Point p = getLocationOnScreen();
				popup = PopupFactory.getSharedInstance().getPopup(this, cal, p.x, p.y);
				popup.show();
			} catch (IllegalComponentStateException e) {
				logger.error("This should be impossible, but wasn't on 2012-07-11", e);
				e.printStackTrace();
			}
		}
		
		public void propertyChange(PropertyChangeEvent evt) {
			String name = evt.getPropertyName();

			System.out.println("Changed property " + name);
			// Only a picked day ends the edit: the date is copied in, the popup closed and the
			// table told editing stopped.
			if ("day".equals(name)) {
				setValue(cal.getDate());
				unpop();
				fireEditingStopped();
			}
		}

		public void ancestorAdded(AncestorEvent event) {
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		public void ancestorRemoved(AncestorEvent event) {
			// Closes the popup when the field leaves the hierarchy, copying the calendar's date
			// into the field first.
			unpop();
		}
	}
}
