/*
 * Modal dialog showing an analysis run's time, elapsed time and status, with a stop button. It
 * registers itself as a listener on the given Anal, so the run drives it through setCancelable,
 * updateTime, status and complete. complete marks it finished and shuts it down, which also
 * unregisters it. Closing the window before completion opens a fresh copy with the same stop
 * state, so a dialog stays on screen until the run completes.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.StatusBar;
import com.prinodex.share.MDialog;
import com.prinodex.share.symbol.Symbol;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JTextField;

public class AnalysisRunDialog extends MDialog implements AnalysisListener{
	final JTextField _time;
	 final JTextField _elapse;
	 final JTextField _status;
	 final JButton _stop;
	 /**
	  * Set when stop is pressed; nothing in this class reads it.
	  */
	 boolean _quit;
	 
	 
	 private Runnable cancelAction;
	private Anal anal;
	private boolean finished=false;
	private File from;
	private StatusBar statusbar;
	private String prefix;
	 
    @Override
	public void status(String text){
		this._status.setText(text);
		statusbar.text(prefix+": "+text);
	}

	
	public AnalysisRunDialog(File from,Anal anal,Runnable cancelAction) {
		
		this.cancelAction=cancelAction;
		this.anal=anal;
		this.from=from;
		this.statusbar=ApplicationView.getInstance().getStatusBar();
		this.prefix=Symbol.Title_Anal.getText();
		 // The null check runs after the fields are set; the stop button and any reopened copy
		 // both rely on a non-null cancel action.
		 if(cancelAction==null){
			 throw new IllegalArgumentException("cancel action cannot be null");
		 }
		 
		this.defaultPanel("$app/anal.ini");
		
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
       
        _time = _res.text("Anal.time", "00:00:00-1", true);
        _elapse = _res.text("Anal.elapsed", "00:00:00", true);
        _status = _res.findTextControl("Anal.status");
        _stop = _res.findButtonControl("Anal.stop");
        
        _res.text("Anal.From", from.getAbsolutePath(), true);       
        
        // Stop stays disabled until the run calls setCancelable(true).
        _stop.setEnabled(false);
        
        anal.addAnalysisListener(this);
        
        setModal(true);
        
        
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        
        addWindowListener(new WindowAdapter(){
        	@Override
        	public void windowClosing(WindowEvent e) {
        		super.windowClosing(e);
        		
        		// finished is set only by complete(), so closing the window during a run reopens
        		// the dialog.
        		if(!finished){
        			instantiateNewWindow();
        		}
        		
        	}
        });
        
        
	}
	
	/**
	 * The copy gets the same source, Anal and cancel action, and registers itself as a listener in
	 * its constructor.
	 */
	protected void instantiateNewWindow() {
		AnalysisRunDialog dialog=new AnalysisRunDialog(from,anal,cancelAction);
		 dialog._stop.setEnabled(_stop.isEnabled());
		 dialog.setVisible(true);
		
	}


	@Override
	public boolean action1(final Object src){
       // Stop runs the cancel action and then disables the button until setCancelable enables it
       // again.
       if (src == _stop) {
           _quit = true;
           cancelAction.run();
           _stop.setEnabled(false);
       }
       return true;
   }

	@Override
	public void setCancelable(boolean cancelable) {
		_stop.setEnabled(cancelable);
	}



	@Override
	public void complete() {
		this.finished=true;
		this.statusbar.blank();
		this.shutdown();
	}


	@Override
	public void updateTime(String time, String elapse) {
		_time.setText(time);
		_elapse.setText(elapse);
	}
	
	@Override
	public void shutdown(){
		// Unregisters before the base shutdown so that no more callbacks reach this dialog.
		anal.removeAnalysisListener(this);
		super.shutdown();
	}
	

}
