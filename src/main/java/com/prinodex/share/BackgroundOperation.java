package com.prinodex.share;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A dialog shown while performBackgroundOperation runs on its own thread. Subclasses must set
 * result and create doneButton and cancelButton.
 */
public abstract class BackgroundOperation extends JDialog implements ActionListener {
	static final NMLogger logger = NMLogger.getLogger(BackgroundOperation.class);

	public enum Result {
		FAILED, CANCELED, COMPLETED
	}
	
	public enum FinishBehavior {
		CloseAutomatically, CloseUnlessError, StayOpen
		};

	/**
	 * Stays FAILED unless the subclass sets it; run returns whatever it holds when the dialog
	 * closes.
	 */
	protected Result result = Result.FAILED;
	/**
	 * Stays -1 until a subclass sets it.
	 */
	protected int exitValue = -1;

	protected String operation;
	protected String[] args = {};

	protected NMButton doneButton;
	protected JButton cancelButton;
	private Thread backgroundThread;
	protected FinishBehavior finishBehavior = FinishBehavior.CloseUnlessError;
	boolean repotExitValueOnFailure = true;
	/**
	 * Must be non-null before run() unless debugging, because the background thread synchronizes
	 * on it.
	 */
	Object lockObject;

	public Object getLockObject() {
		return lockObject;
	}

	public void setLockObject(Object lockObject) {
		this.lockObject = lockObject;
	}

	/**
	 * When true, run waits two seconds and reports COMPLETED without taking the lock or calling
	 * the operation.
	 */
	private static boolean DEBUG_BACKGROUND_OPERATION = false;

	/**
	 * Returns true only for COMPLETED; a cancel also shows a warning.
	 */
	public static boolean runSynchronously(Window owner, Object lock, String title, String command,
			String... args) {
		BackgroundProcessOperation bo = new BackgroundProcessOperation(owner, lock, title, command,
				args);
		return bo.runNormally();
	}

	/**
	 * Instantiates a new background operation.
	 */
	public BackgroundOperation() {
		super();
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param title
	 *            the title
	 */
	public BackgroundOperation(String title) {
		super((Window) null, title);
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 */
	public BackgroundOperation(Frame owner) {
		super(owner);
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 */
	public BackgroundOperation(Dialog owner) {
		super(owner);
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 */
	public BackgroundOperation(Window owner) {
		super(owner);
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 * @param modal
	 *            the modal
	 */
	public BackgroundOperation(Frame owner, boolean modal) {
		super(owner, modal);
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 * @param title
	 *            the title
	 */
	public BackgroundOperation(Frame owner, String title) {
		super(owner, title);
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 * @param modal
	 *            the modal
	 */
	public BackgroundOperation(Dialog owner, boolean modal) {
		super(owner, modal);
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 * @param title
	 *            the title
	 */
	public BackgroundOperation(Dialog owner, String title) {
		super(owner, title);
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 * @param modalityType
	 *            the modality type
	 */
	public BackgroundOperation(Window owner, ModalityType modalityType) {
		super(owner, modalityType);
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 * @param title
	 *            the title
	 */
	public BackgroundOperation(Window owner, String title) {
		super(owner, title);
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 * @param title
	 *            the title
	 * @param modal
	 *            the modal
	 */
	public BackgroundOperation(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 * @param title
	 *            the title
	 * @param modal
	 *            the modal
	 */
	public BackgroundOperation(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	
	public FinishBehavior getFinishBehavior() {
		return finishBehavior;
	}

	/**
	 * Requires doneButton. Only StayOpen shows it; the other behaviors close the dialog
	 * themselves.
	 */
	public void setFinishBehavior(FinishBehavior behavior) {
		this.finishBehavior = behavior;
		switch (behavior){
			case StayOpen: 
				doneButton.setVisible(true);
				break;
			case CloseUnlessError:
			case CloseAutomatically:
				doneButton.setVisible(false);
				break;
		}
		
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 * @param title
	 *            the title
	 * @param modalityType
	 *            the modality type
	 */
	public BackgroundOperation(Window owner, String title, ModalityType modalityType) {
		super(owner, title, modalityType);
	}

	/**
	 * The counter is per instance, so each instance names its first thread "...-thread-1".
	 */
	AtomicInteger threadCounter = new AtomicInteger();

	/**
	 * Run.
	 * 
	 * @return the result
	 */
	public Result run() {
		
		String simpleName = getClass().getSimpleName();
		// Anonymous subclasses have an empty simple name, so the full class name is used.
		if (isBlank(simpleName))
				simpleName = getClass().getName();
		backgroundThread = new Thread(simpleName + "-thread-" +  threadCounter.incrementAndGet()) {
			public void run() {
				Cursor lastCursor = null;

				try {
					lastCursor = getCursor();
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					if (DEBUG_BACKGROUND_OPERATION) {
						Thread.sleep(2000);
						result = Result.COMPLETED;
					} else {
						logger.debug("Synchronizing on " + lockObject);
						// The lock is held for the whole operation, so operations sharing a lock
						// object run one at a time.
						synchronized (lockObject) {
							logger.debug("Have lock on " + lockObject);
							performBackgroundOperation();
							logger.debug("Releasing "+lockObject);
						}
					}
					setCursor(lastCursor);
					lastCursor = null;
					doneButton.setEnabled(true);
					cancelButton.setEnabled(false);
					// StayOpen never closes by itself; CloseUnlessError closes on COMPLETED or
					// CANCELED; CloseAutomatically also closes on FAILED.
					if (finishBehavior != FinishBehavior.StayOpen){ // we will not stay open if the command succeeds
						if ((result == Result.COMPLETED || result == Result.CANCELED)){
							done();
							}
						else if (finishBehavior == FinishBehavior.CloseAutomatically)
							done();
						}
 				} catch (IOException e) {
					e.printStackTrace();
					result = Result.FAILED;
					done();
					return;
				} catch (InterruptedException e) {
					result = Result.CANCELED;
					done();
					return;
				} finally {
					// Restores the cursor only if the normal path did not, since lastCursor is
					// nulled after restoring.
					if (lastCursor != null)
						setCursor(lastCursor);
				}

			}
		};
		backgroundThread.setPriority(Thread.MIN_PRIORITY);

		backgroundThread.start();
		// When the dialog is modal this blocks until done() hides it, so the result is read after
		// the thread has set it.
		setVisible(true);
		return result;
	}

	protected boolean isBlank(String simpleName) {
		// Blank means null or only spaces and tabs.
		return simpleName == null || simpleName.matches("[ \t]*");
		}

	/**
	 * Perform background operation.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws InterruptedException
	 */
	protected abstract void performBackgroundOperation() throws IOException, InterruptedException;

	private void done() {
		// Called from the background thread, so hiding is posted to the event thread.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				setVisible(false);
				}
			});
		}

	private void cancel() {
		if (null != backgroundThread)
			backgroundThread.interrupt();
		cancelButton.setText("Canceling");
		cancelButton.setEnabled(false);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == doneButton) {
			done();
		} else if (e.getSource() == cancelButton) {
			cancel();
		}
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 * @param title
	 *            the title
	 * @param modal
	 *            the modal
	 * @param gc
	 *            the gc
	 */
	public BackgroundOperation(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 * @param title
	 *            the title
	 * @param modal
	 *            the modal
	 * @param gc
	 *            the gc
	 */
	public BackgroundOperation(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
	}

	/**
	 * Run normally.
	 * 
	 * @return true, if successful
	 */
	public boolean runNormally() {
		boolean rv = false;
		switch (run()) {
		case COMPLETED:
			rv = true;
			break;
		case FAILED:
			rv = false;
			break;
		case CANCELED:
			JOptionPane.showMessageDialog(this, "Command canceled", "Warning", JOptionPane.WARNING_MESSAGE);
			rv = false;
			break;
		// Reached only if Result gains another value.
		default:
			JOptionPane.showMessageDialog(null, "Internal Error", "Error", JOptionPane.ERROR_MESSAGE);
			rv = false;
			break;
		}
		return rv;
	}

	/**
	 * Instantiates a new background operation.
	 * 
	 * @param owner
	 *            the owner
	 * @param title
	 *            the title
	 * @param modalityType
	 *            the modality type
	 * @param gc
	 *            the gc
	 */
	public BackgroundOperation(Window owner, String title, ModalityType modalityType, GraphicsConfiguration gc) {
		super(owner, title, modalityType, gc);
	}

	/**
	 * Gets the exit value.
	 * 
	 * @return the exit value
	 */
	public int getExitValue() {
		return exitValue;
	}

}
