/*
 * Modal dialog that shows a message and a cancel button while the given Runnable runs on its own
 * thread, named JView Processor. The thread is started from a task queued with
 * SwingUtilities.invokeLater, because the modal setVisible(true) at the end of the constructor
 * blocks until the dialog closes. Cancelling only sets a flag, read through shouldCancel or
 * wasCanceled, which the running task must poll itself; nothing here stops the thread or closes
 * the dialog.
 */
package com.prinodex.share;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DeprecatedCancelDialog extends JDialog implements ActionListener {

	/**
	 * This points at the most recently constructed dialog and is assigned during construction.
	 */
	public static DeprecatedCancelDialog CancelDialogInstance;
	private boolean _quit;
	private JLabel _msg;
	private JButton _can;
	private Thread _thread;

	public void setMessage(String buf) {
		_msg.setText(buf);
	}

	public boolean shouldCancel() {
		return _quit;
	}

	public JLabel getMessageLabel() {
		return _msg;
	}

	public JButton getCancelButton() {
		return _can;
	}

	public Thread getThread() {
		return _thread;
	}

	public DeprecatedCancelDialog(String msg, final Runnable run) {
		super(S.getTopFrame(), msg, true);
		UIDescription uid = UIDescription.standardOKCancel();

		JPanel pane = new JPanel(new BorderLayout());
		Res res = new Res(this, uid, false);
		CancelDialogInstance = this;
		_can = res.findButtonControl("can");
		_msg = res.findLabelControl("msg");

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		res.layoutAndFocus(pane);
		res.center();
		this.getContentPane().add(pane, BorderLayout.CENTER);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_thread = new Thread(run, "JView Processor");
				_thread.start();
			}
		});

		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		if (e == null)
			return;

		Object o = e.getSource();

		if (o == _can)
			handleCancel();
	}

	public void handleCancel() {
		_quit = true;
		_can.setBackground(Color.red);
		_can.setEnabled(false);
	}

	public boolean wasCanceled() {
		return _quit;
	}
}
