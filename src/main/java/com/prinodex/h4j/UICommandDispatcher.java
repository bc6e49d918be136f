/*
 * Turns command input into calls on the abstract cmd(ECmd, boolean): action events carry a command
 * name, which is looked up among ECmd values by getName and passed on by ordinal. It also holds
 * two shared actions, the about box and an external erase run.
 */
package com.prinodex.h4j;

import com.prinodex.share.NEMHolterFrame;
import com.prinodex.share.NEMMainFrame;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class UICommandDispatcher implements ActionListener {
    /**
     * Ordinals of the three twelve-lead commands.
     */
    static final int[] L12 = {ECmd.Cmd12Strips.ordinal(), ECmd.Cmd12Trends.ordinal(), ECmd.Cmd12Graph.ordinal()};

    /**
     * _notFaked is true only while actionPerformed is handling an event.
     */
    boolean _ready = false, _recurse, _notFaked;
    
  public boolean cmd(ECmd ind) {
	  return cmd(ind, true);
  }

  boolean cmd(int ind, boolean isFatal) {
	  return cmd( ECmd.values()[ind], isFatal);
  }

  
  public void actionPerformed(ActionEvent evt) {
    _notFaked = true;
	try {
		cmd(evt.getActionCommand(), true);
	} catch (Exception e) {
		S.err("Exception processing command: " + e.getMessage(), e);
		e.printStackTrace();
	}
    _notFaked = false;
  }

  
  abstract boolean cmd(ECmd ind, boolean isFatal);
  
  protected void about() {
	  NEMMainFrame.instance().showAboutBox(false);
  }
  
  
  boolean cmd(String command, boolean isFatal) {
	  final ECmd[] in = ECmd.values();
      // Linear search for the first ECmd whose name equals the command text; no match goes to
      // S.fatal.
      int ind=0; for (; ind < in.length && ! in[ind].getName().equals(command); ind++) ;

	 if (ind >= in.length)
	  	S.fatal("Unknown command: " + command);
	 return cmd(ind, isFatal);
  } 
  
  /**
   * Runs the external "erase" job with a wait message, then copies EraseLast and EraseFile from
   * the Settings section into ini.set().
   */
  protected void erase() {
	  Exec.jexec(NEMHolterFrame.instance(), Symbol.Wait_erase.getText(), "erase", null);
	  Ini ini = HolterApplicationModel.model().ini();
      Sect set = ini.getSection("Settings");
	  ini.set().setField("EraseLast", set.fieldValue("EraseLast", Sect.EFieldReturnBehavior.Fake));
	  ini.set().setField("EraseFile", set.fieldValue("EraseFile", Sect.EFieldReturnBehavior.Fake));
  }
}
