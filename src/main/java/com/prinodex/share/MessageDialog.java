/*
 * Builds a modal dialog owned by S.getTopFrame(). The message sits in contentPanel and OK in
 * buttonPanel, and updateLayout sizes and centres the dialog once both panels are in place. A
 * subclass that adds components calls updateLayout again so that pack covers them.
 */
package com.prinodex.share;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Modal dialog showing a message above a row of buttons; the OK button closes it. Subclasses add
 * to contentPanel (BorderLayout, the message in the centre) and buttonPanel, then call
 * updateLayout.
 */
public class MessageDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	protected final JPanel contentPanel = new JPanel(new BorderLayout());
	protected final JPanel buttonPanel = new JPanel();
	protected final JButton okButton = new JButton("OK");

	public MessageDialog(String title, String message) {
		super(S.getTopFrame(), title, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The text area is read-only, transparent and uses the button font, so it looks like a
		// label while still showing each '\n' as a new line. A null message shows as empty.
		JTextArea text = new JTextArea(message == null ? "" : message);
		text.setEditable(false);
		text.setOpaque(false);
		text.setFont(okButton.getFont());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPanel.add(text, BorderLayout.CENTER);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPanel.add(okButton);
		// As the default button, OK is pressed by Enter.
		getRootPane().setDefaultButton(okButton);
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// This is called from the constructor, so an override in a subclass runs before that
		// subclass's own fields are set.
		updateLayout();
	}

	/**
	 * Sizes the dialog to its content and centres it over its owner.
	 */
	protected void updateLayout() {
		pack();
		setLocationRelativeTo(getOwner());
	}
}
