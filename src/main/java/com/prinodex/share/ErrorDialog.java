/*
 * Shows a Swing error or fatal dialog for a message and an optional throwable, and can offer a
 * button that writes a debug bundle of runtime files, optionally with the current patient's file.
 * The static entry points move onto the event dispatch thread, build the dialog, set the fatal
 * flag and show it. The fatal flag is shared state: setFatal retitles the dialog and relabels the
 * OK button, and onClose, reached from the window events and from dispose, ends the process with
 * status 1 when the flag is set. createDebugBundle can also be called on its own.
 */
package com.prinodex.share;

import com.prinodex.cli.RuntimeFilesManager;
import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.share.symbol.Symbol;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Dialog for reporting Exceptions.
 */
public class ErrorDialog extends MessageDialog  {
	static NMLogger logger = NMLogger.getLogger(ErrorDialog.class);
	/**
	 * Used to get stack trace to user
	 */
	private final Throwable locator;
	boolean fatal=false;
	private boolean showBundleButton=true;
	
	/**
	 * Display information about an error
	 */
	public static void showDialog(final JFrame topFrame, final String message) {
		// No throwable is passed, so the dialog gets a synthetic stack trace and no bundle button.
		runOnUIThread(new Runnable() {
			public void run() {
				new ErrorDialog(message, null, null, false).setVisible(true);
			}
		});
	}
	/**
	 * Runs the task at once when already on the event dispatch thread, otherwise queues it, so the
	 * dialogs are only built and shown on that thread.
	 */
	private static void runOnUIThread(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}
	/**
	 * Display information about an error
	 */
	public static void showDialog(final JFrame topFrame, final String message, final Throwable e) {
	    runOnUIThread(new Runnable() {
            
            @Override
            public void run() {
                ErrorDialog ed=new ErrorDialog(message, e, null, false);
                ed.setFatal(false);
                ed.setVisible(true);
            }
        });
	}
	
	/**
	 * Report a fatal error to the end user.  When the user acknowledges the error,
	 * it will cause the application to terminate.
	 */
	public static void fatalDialog(final JFrame topFrame,final String message, final Throwable e) {
	    runOnUIThread(new Runnable() {
            
            @Override
            public void run() {
                ErrorDialog ed = new ErrorDialog(message, e, null, true);
                ed.setFatal(true);
                ed.setVisible(true);
                
            }
        });
	}
	/**
	 * Report a fatal error to the end user.  When the user acknowledges the error,
	 * it will cause the application to terminate.
	 */
	public static void fatalDialog(final JFrame topFrame, final String message) {
	    runOnUIThread(new Runnable() {
            
            @Override
            public void run() {
                ErrorDialog ed=new ErrorDialog(message, null, null, false);
                ed.setFatal(true);
                ed.setVisible(true);
            }
        });
	}
	
	/**
	 * Constructor for the error dialog
	 * @param message The main message
	 * @param locator Used to get the stack trace.
	 * @param moreInfo Not used.
	 * @param fatal True => exit after info is acknowledged.
	 */
	public ErrorDialog(String message, Throwable locator, String moreInfo, boolean fatal) {
		super("Error",message);

		// A fresh Throwable supplies the stack trace of this construction point; the bundle button
		// is hidden because no real exception was given.
		if (locator==null) {
			locator=new Throwable();
			showBundleButton=false;
		}
        JCheckBox chkCurrentPatient = new JCheckBox();
		chkCurrentPatient.setSelected(true);

		this.locator = locator;
		// Each click reads the checkbox to decide whether the patient file goes in the bundle. It
		// builds a bundle only if none exists yet, then disposes the dialog, which exits the
		// process when fatal.
		NMAction bundle = new NMAction(Symbol.Err_Bundle_Button) {
			File crashInfo=null;
			public void actionPerformed(ActionEvent e) {
                JToggleButton.ToggleButtonModel chk = (JToggleButton.ToggleButtonModel) chkCurrentPatient.getModel();
                boolean includePatient = chk.isSelected();
				if (crashInfo==null  || !crashInfo.exists()) {
					crashInfo=createDebugBundle(ErrorDialog.this, ErrorDialog.this.locator, includePatient);
					// We are done, the dialog isn't needed anymore
					dispose();
				}
			}
		};
		JButton btnBundle = new JButton(bundle);
		JPanel jpCheck = new JPanel();
		jpCheck.add(chkCurrentPatient);
		jpCheck.add(new JLabel(Symbol.Err_Bundle_IncludeCurrentPatient.getText()));
		// The bundle button and patient checkbox appear only for a real throwable while bundles
		// are not globally suppressed; OK is then hidden.
		if (showBundleButton && !isSuppressBundle()) {
			buttonPanel.add(btnBundle);
			buttonPanel.add(jpCheck);
			// don't show button that does the same thing
			okButton.setVisible(false);
		}
		
		setFatal(fatal);
		
		// Runs for every dialog, fatal or not: the message goes to stdout and the stack trace to
		// stderr.
		System.out.println("Fatal Exit:  "+message);
		locator.printStackTrace();
		
		// Both closing and closed events go to onClose, so a fatal dialog ends the process however
		// the window is dismissed.
		addWindowListener(new WindowAdapter() {
			
			public void windowClosing(WindowEvent e) {
				onClose();
			}

			@Override
			public void windowClosed(WindowEvent e) {
				onClose();
			}
			
		});
		pack();
	}
	/**
	 * Any failure to resolve the current patient is logged and turned into null, so
	 * createDebugBundle can fall back to a bundle without it.
	 */
	protected static File getCurrentPatFile() {
		try {
			File f = ApplicationModelWithPatient.model().getCurrentPatientEntry().getPatFile();
			return f; 
		} catch (Exception e) {
			logger .warning("Exception getting current patient for bundle", e);
			return null;
		} 
		
	}
	/**
	 * An explicit dispose also goes through onClose, so disposing a fatal dialog terminates the
	 * application.
	 */
	public void dispose() {
		super.dispose();
		onClose();
	}
	
	private void onClose() {
		if (fatal) {
			System.exit(1);
		}		
	}
	class CloseAction implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			onClose();
		}
		
	}
	/**
	 * Puts the full stack trace of the locator in a read-only text area below the message, using
	 * the dialog's background.
	 */
	static class MoreInfoDialog extends MessageDialog {
		MoreInfoDialog(String more,Throwable locator) {
			super("More Info", more);
            StringWriter s=new StringWriter();
            locator.printStackTrace(new PrintWriter(s));
            JTextArea stack=new JTextArea();
            stack.setEditable(false);
            stack.setText(s.toString());
            stack.setBackground(getBackground());
            contentPanel.add(stack,BorderLayout.SOUTH);
            updateLayout();
		}
		
	}

	public boolean isFatal() {
		return fatal;
	}

	/**
	 * The title and OK label follow the flag: "Fatal"/"Exit" when true, "Error"/"Continue" when
	 * false.
	 */
	public void setFatal(boolean fatal) {
		this.fatal = fatal;
		if (fatal) {
			setTitle("Fatal");
			okButton.setText("Exit");
		} else {
			setTitle("Error");
			okButton.setText("Continue");
		}
	}
	
	/**
	 * Captures runtime files from the working directory, adding the patient file only when asked
	 * and that file exists, and shows the result path. On any exception it warns, shows the stack
	 * trace of loc, and returns null.
	 */
	public static File createDebugBundle(Component parent, Throwable loc, boolean includePatient) {
	    RuntimeFilesManager rtfm = new RuntimeFilesManager(S.getWorkingDir());
	    File crashInfo;
	    try {
	        if (includePatient) {
	            File currentPat = getCurrentPatFile();
	            if (currentPat==null || !currentPat.exists()) {
	                crashInfo = rtfm.captureFiles();
	            } else {
	                crashInfo=rtfm.captureFiles(currentPat);
	            }
	        } else {
	            crashInfo = rtfm.captureFiles();
	        }
	        
	        JOptionPane.showMessageDialog(parent,
	                Symbol.Err_Bundle_Message.formatText("PATH", crashInfo.getAbsolutePath()));
	    } catch (Exception e1) {
	        logger.debug("Error creating bundle",e1);
	        S.warn(Symbol.Err_Bundle_Failed.getText());
	        new MoreInfoDialog(null, loc).setVisible(true);
	        return null;
	    }
	    return crashInfo;
    }
	public static boolean isSuppressBundle() {
		return suppressBundle;
	}

	public static void setSuppressBundle(boolean suppressBundle) {
		ErrorDialog.suppressBundle = suppressBundle;
	}
	/**
	 * One flag for all dialogs; when true, no new dialog offers the bundle button.
	 */
	private static boolean suppressBundle=false;

}
