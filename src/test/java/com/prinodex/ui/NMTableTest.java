package com.prinodex.ui;

import com.prinodex.util.gui.GUIAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import junit.framework.Assert;

import org.junit.Test;

public class NMTableTest {

	@Test
	public void testAssumptions() throws ParseException {
		// HH:mm must round-trip 24-hour values. Parsing yields a time on 1 Jan 1970 in local time,
		// which matches Date.parse.
		Format fmt = new SimpleDateFormat("HH:mm");
		Date morning = new Date(Date.parse("1/1/1970 04:23"));
		Date evening = new Date(Date.parse("1/1/1970 16:23"));
		
		Assert.assertEquals("04:23", fmt.format(morning));
		Assert.assertEquals("16:23", fmt.format(evening));
		
		Assert.assertEquals(morning, fmt.parseObject("04:23"));
		Assert.assertEquals(evening, fmt.parseObject("16:23"));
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
