/*
 * Runs a task on a worker thread while a small modal dialog with a progress bar and a note label
 * is shown. Subclasses implement run(). execute() starts the worker at minimum priority, then
 * blocks in setVisible(true) until the worker disposes the dialog on the Swing thread after run()
 * ends, and then rethrows any RuntimeException that run() threw. setMaximum, setProgress and
 * setNote hand their updates to the Swing thread, so run() can call them from the worker.
 */
package com.prinodex.h4j.analysis;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public abstract class BackgroundProgressOperation extends JDialog implements Runnable{
	
	private JLabel label;
	private JProgressBar bar;

	/**
	 * RuntimeException from run(), set on the worker thread and rethrown by execute() once the
	 * dialog has closed.
	 */
	private RuntimeException exception=null;
	
	public BackgroundProgressOperation(Dialog owner){
		super(owner);
		init();
	}
	
	
	public BackgroundProgressOperation(Frame owner){
		super(owner);
		init();
		
		
		
	}
	
	private void init() {
		setPreferredSize(new Dimension(300,100));
		
		this.bar=new JProgressBar();
		this.bar.setStringPainted(true);
		
		JPanel panel=new JPanel();
		label=new JLabel("");
		add(panel);
		
		panel.add(bar);
		panel.add(label);
		
		this.pack();
		this.center();
		
		
		
		// Close requests are ignored, so only the worker's dispose closes the dialog.
		addWindowListener(new WindowAdapter() {
	        @Override
	        public void windowClosing(final WindowEvent e) {
	            
	        }
	    });
		
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setModal(true);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
	}
	
	protected boolean isBlank(String simpleName) {
		
		// True for null or for a string of only spaces and tabs, including the empty string.
		return simpleName==null || simpleName.matches("[ \t]*");
	}


	/**
	 * Per instance, so each operation's thread names count from 1.
	 */
	AtomicInteger threadCounter = new AtomicInteger();
	
	/**
	 * Runs this operation.  Create a progress bar dialog 
	 * and do the work inside a worker thread.
	 * @throws RuntimeException if their is an exception
	 */
	public void execute(){
		String name=getThreadname();
		//start your worker thread
		Thread t=new Thread(name){
			
			@Override
			public void run(){
				
				
				try {
					BackgroundProgressOperation.this.run();
				}catch(RuntimeException e){
					exception=e;
					// Returning from the catch still runs the finally block, so the dialog is
					// disposed after a failure too.
					return;
				}finally{
					// The cursor reset and dispose run on the Swing thread; dispose ends the modal
					// setVisible call in execute().
					SwingUtilities.invokeLater(new Runnable(){

						@Override
						public void run() {
							BackgroundProgressOperation.this.setCursor(Cursor.getDefaultCursor());
							BackgroundProgressOperation.this.dispose();
						}
					});
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		
		
		
		t.start();
	
		//display the progress dialog in the swing thread
        BackgroundProgressOperation.this.setVisible(true);
        
        // Reached only after the dialog is disposed, because the modal setVisible blocks until
        // then.
        if(exception!= null){
    		throw exception;
    	}
	}
	
	private String getThreadname() {
		// Anonymous classes have an empty simple name, so the full class name is used instead; a
		// class named MyOp gives "MyOp-thread-1" on the first call.
		String name=this.getClass().getSimpleName();
		if(isBlank(name)){
			//anonomous class -- get whole class name
			name=this.getClass().getName();
		}
		return name+"-thread-"+threadCounter.incrementAndGet();
	}


	/**
	 * This is the background thread
	 * not on the AWT thread
	 */
	public abstract void run();


	protected void center() {
		setLocationRelativeTo(this.getParent());
		
	}


	public void setMaximum(final int max) {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				bar.setMaximum(max);
				
			}
		});
		
		
	}


	public void setMinimum(int min) {
	}

	
	
	public void setProgress(final int value) {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				bar.setValue(value);
				
			}
		});
		
	}

	
	public void setNote(final String note) {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				label.setText(note);
				
			}
		});
		
	}
	
	
	

}
