/*
 * Tests that check the table cell editors and the split pane persistence, plus a manual demo. The
 * two editor tests each build a JTable in memory, open an editor on one cell, feed it text that
 * cannot be parsed, and check that the shown text or the stored value is unchanged. The split pane
 * test shows a real frame. It gets its starting divider location from UIPersister and a fixed
 * cookie string, drags the divider with posted mouse events, then resizes the frame. After each
 * step it calls settle so the event queue is drained before asserting.
 */
package com.prinodex.ui;

import com.prinodex.share.ConstantCookie;
import com.prinodex.share.IntegerFormat;
import com.prinodex.util.gui.GUIAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import junit.framework.Assert;

import org.junit.Test;

public class NMTableTest {

	@Test
	public void testAssumptions() throws ParseException {
		// HH:mm must round-trip 24-hour values. Parsing yields a time on 1 Jan 1970 in local time,
		// which matches Date.parse.
		Format fmt = new SimpleDateFormat("HH:mm");
		// The two times are twelve hours apart. A 12-hour "hh" pattern would print 16:23 as 04:23,
		// so the second pair of asserts would fail.
		Date morning = new Date(Date.parse("1/1/1970 04:23"));
		Date evening = new Date(Date.parse("1/1/1970 16:23"));
		
		Assert.assertEquals("04:23", fmt.format(morning));
		Assert.assertEquals("16:23", fmt.format(evening));
		
		// Date equality compares exact milliseconds. It holds only because both the parser and
		// Date.parse use the default time zone on the same 1970 date.
		Assert.assertEquals(morning, fmt.parseObject("04:23"));
		Assert.assertEquals(evening, fmt.parseObject("16:23"));
	}
	
	@Test
	public void testInputRestrictingEditorRefusesUnparseableTyping() throws ParseException {
		Format fmt = new SimpleDateFormat("HH:mm");
		InputRestrictingFormatCellEditor editor = new InputRestrictingFormatCellEditor(fmt);
		// The test relies on this editor handing back a JFormattedTextField. The starting value is
		// the Date that "12:30" parses to.
		JFormattedTextField field = (JFormattedTextField) editor.getTableCellEditorComponent(
				new JTable(), fmt.parseObject("12:30"), true, 0, 0);
		// Typing "x" in front would leave "x12:30", which the format cannot parse.
		field.setCaretPosition(0);
		field.replaceSelection("x");
		// The text is never changed, so the typed character was refused as it was typed, not
		// accepted and then reverted.
		Assert.assertEquals("12:30", field.getText());
	}

	@Test
	public void testUnparseableEditKeepsCellValue() {
		JTable table = new JTable(new DefaultTableModel(new Object[][] { { 5 } }, new Object[] { "n" }));
		// The editor is set on the only column, so editCellAt below opens this editor and not the
		// table's default one.
		table.getColumnModel().getColumn(0).setCellEditor(new ValidatingFormatCellEditor(IntegerFormat.instance));
		table.editCellAt(0, 0);
		((JTextComponent) table.getEditorComponent()).setText("abc");
		// Leaving the cell stops the edit, as the editor's focus listener does.
		table.getCellEditor().stopCellEditing();
		// The Integer 5 from the model survives because the "abc" text is not written back.
		Assert.assertEquals(5, table.getValueAt(0, 0));
	}

	@Test
	public void testDraggedDividerStaysOnResize() throws Exception {
		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JPanel(), new JPanel());
		final JFrame frame = new JFrame();
		// The persister is attached before the frame is shown, so the stored location 150 applies
		// at the first layout.
		UIPersister.persist(split, new ConstantCookie("location:150;"));
		frame.add(split);
		frame.setSize(600, 300);
		frame.setVisible(true);
		try {
			settle();
			Assert.assertEquals(150, split.getDividerLocation());
			// The user drags the divider 100 pixels to the right.
			Component divider = ((BasicSplitPaneUI) split.getUI()).getDivider();
			EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			long now = System.currentTimeMillis();
			// The press is at x=2 and the drag ends at x=102 on the divider. That 100 pixel move
			// takes the location from 150 to 250.
			queue.postEvent(new MouseEvent(divider, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK, 2, 10, 1, false, MouseEvent.BUTTON1));
			queue.postEvent(new MouseEvent(divider, MouseEvent.MOUSE_DRAGGED, now + 1, MouseEvent.BUTTON1_DOWN_MASK, 102, 10, 0, false, 0));
			queue.postEvent(new MouseEvent(divider, MouseEvent.MOUSE_RELEASED, now + 2, 0, 102, 10, 1, false, MouseEvent.BUTTON1));
			settle();
			Assert.assertEquals(250, split.getDividerLocation());
			frame.setSize(700, 300);
			settle();
			// Checking the width first shows the resize really happened, so the next assert tests
			// a changed layout.
			Assert.assertEquals(700, frame.getWidth());
			Assert.assertEquals(250, split.getDividerLocation());
		} finally {
			frame.dispose();
		}
	}

	private static void settle() throws Exception {
		// The pause lets the window appear and the posted events arrive. The empty invokeAndWait
		// then blocks until everything queued before it has run.
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * This is a manual demo, not a test. It opens a dialog with a two-row TestBean table.
	 */
	public static void main(String[] args) {
		final JDialog dialog = new JDialog();
		
		JButton close = new JButton(new GUIAction("Close") { 
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		
		JPanel panel = new JPanel(new BorderLayout());
		NMTable<TestBean> table = new NMTable(TestBean.class, "TestBean.");
		table.add(new TestBean("bean1", 1));
		table.add(new TestBean("bean2", 2));
		
		panel.add(close, BorderLayout.SOUTH);
		panel.add(table, BorderLayout.CENTER);
		
		dialog.getContentPane().add(panel);
		dialog.pack();
		dialog.setVisible(true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		// ENTER anywhere in the dialog activates Close, which disposes it.
		dialog.getRootPane().setDefaultButton(close);
	}
	
}
