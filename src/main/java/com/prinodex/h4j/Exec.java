/*
 * Runs an external program or a Java jar on a worker thread while the main frame shows the message
 * as its title and is iconified. The constructor starts the thread and polls every 100 ms until
 * run sets _done, so jexec and exec return only after the run ends. It then restores the frame,
 * reports an _err of -100 through S.errLast, and refocuses the component on the event thread.
 */
package com.prinodex.h4j;

import com.prinodex.share.NEMHolterFrame;
import com.prinodex.share.S;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.SwingUtilities;

class Exec extends Thread {
	/**
	 * Holds the most recently constructed instance.
	 */
	static Exec t;
	final String _msg, _exe, _args;
	final boolean _isJava;
	final int _mx;
	int _err;
	boolean _done;

	private Exec(final Component c, final String msg, final String exe, 
			final String args, final int mx) {
		NEMHolterFrame frameInstance = NEMHolterFrame.instance();
		// Saved so the original title can be restored after the run.
		final String tmp = frameInstance.getTitle();
		t = this;
		_msg = msg;
		_exe = exe;
		_args = args;
		_mx = mx;
		// A non-negative mx selects the jar path; exec passes -1 and jexec passes 0.
		_isJava = mx > -1;
		frameInstance.setTitle(msg);
		frameInstance.setState(Frame.ICONIFIED);
		start();
		int i = 0;
		while (!_done)  {
			S.sleep(100);
			i++;
		}
		frameInstance.setState(Frame.NORMAL);
		frameInstance.setTitle(tmp);
		if (_err == -100)
			S.err(S.errLast());
		if (c != null)
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					c.requestFocus();
				}
			});
	}
	
	static void jexec(final Component c, final String msg, final String jar, 
			final String args) {
		new Exec(c, msg, jar, args, 0);
	}

	static void exec(final Component c, final String msg, final String exe, 
			final String args) {
		new Exec(c, msg, exe, args, -1);
	}
	
	@Override
	public void run() {
		if (_isJava)  {
			// An _mx below 1, such as jexec's 0, uses the S.jexec overload without it; a value of
			// 1 or more is passed on.
			if (_mx < 1)
				_err = S.jexec(_exe, true, _args);
			else
				_err = S.jexec(_exe, true, _args, _mx);
		} else 
			_err = S.exec(_exe, true, _args);
			
		_done = true;
	}
}
