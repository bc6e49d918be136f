package com.prinodex.share;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.JPanel;

public class MDialog extends NEMDialogBase {

    static Logger logger = Logger.getLogger(MDialog.class.getName());
    /**
     * Static, so saved() reports the most recent apply() or cancel() on any MDialog.
     */
    private static boolean _saved = false;
    /** Flag which gets set to true when the dialog is made visible. Action events
     * are ignored until then.
     */
    public boolean _ready;
    /**
     * The panel for managing the input fields and key bindings. @see Res
     */
    public ControlManager _res;
    /**
     * The panel which contains the UI elements (the key panel)
     */
    public JPanel _pane;
    protected Key _key;

    /**
     * Return flag set by Ok handler indicating if results were saved
     * (e.g., successful required field validation).
     */
    public static boolean saved() {
	return _saved;
    }

    /**
     * Set the saved flag.
     * @param save new value of the flag
     * @return the new value
     */
    public static boolean saved(boolean save) {
	_saved = save;
	return _saved;
    }

    /** Override this to do a custom action for the component that fired the event.
     * @param o source object of the event
     * @return bool
     */
    public boolean action1(Object o) {
	return false;
    }

    /** Override this to handle commands not handled otherwise.
     * @param cmd action command
    */
    public boolean action1(String cmd) {
	return false;
    }
    /** Display panel for default resource file using default section */
    public void defaultPanel(String f){defaultPanel(f,null,null);}
    /** Display panel for default resource file using specified section */
    public void defaultPanel(String f, String s){defaultPanel(f,s,null);}
    /** Display panel specified by list */
    public void defaultPanel(UIDescription list){defaultPanel(list,null);}

    public Insets getInsets() {
	// All dialog insets come from Res.Inset0.
	return Res.Inset0;
    }

    /**
     * Override this to handle the print menu call.
     */
    public int print1() {
	return 0;
    }

    /**
     * @return true if the key contained a "dirty" field.
     */
    public boolean wasDirty() {
	return (_key != null && _key.wasDirty());
    }

    /**
     * Constructor
     */
    public MDialog() {
	// Only this constructor forces modality; it parents the dialog to S.getTopFrame().
	super(S.getTopFrame());
	setModal(true);
    }

    /**
     * Constructor
     */
    public MDialog(Frame owner) {
	super(owner);
    }

    /**
     * Constructor
     */
    public MDialog(Frame owner, boolean modal) {
	super(owner, modal);
    }

    /**
     * Constructor
     * @param owner
     */
    public MDialog(Frame owner, String title) {
	super(owner, title);
    }

    /**
     * Constructor
     * @param owner
     */
    public MDialog(Frame owner, String title, boolean modal) {
	super(owner, title, modal);
    }

    /**
     * Constructor
     * @param owner
     */
    public MDialog(Frame owner, String title, Dialog.ModalityType type) {
	super(owner, title, type);
    }

    /**
     * Make dialog visible. Also sets _ready flag to indicate that components can now respond
     * to user events.
     */
    public void setVisible(boolean visible) {
	if (visible) {
	    // Once set, _ready stays true after the dialog is hidden.
	    this._ready = true;
	}
	super.setVisible(visible);
    }

    /**
     * @see Res Check if all form fields are valid.
     */
    public boolean valid() {
	if (_res != null) {
	    return _res.valid();
	}
	return true;
    }

    /**
     * Respond to menu and/or button actions.
     */
    public boolean action(String cmd) {
	// The base class sees the command first. "print" always calls print1 even if already handled,
	// and action1 runs only for unhandled commands.
	boolean handled = super.action(cmd);
	if (cmd.equals("print")) {
	    print1();
	    handled = true;
	}
	if (!handled) {
	    handled = action1(cmd);
	}
	return handled;
    }

    /**
     * Sets property saved to false and cancels the dialog.
     * Use saved() to see whether apply() or cancel() was used.
     */
    public void cancel() {
	_saved = false;
	super.cancel();
    }

    /**
     * @see Res Check if all form fields are valid; if not, reject; otherwise,
     * write fields back to the key.
     * Sets _saved as appropriate.
     */
    public boolean apply() {
	// Fields are written back only when validation passes, and _saved records that outcome.
	_saved = valid();
	if (_saved) {
	    save();
	}
	return _saved;
    }

    /**
     * @see Res
     * Write the contents of the panel to the key.
     */
    public void save() {
	if (_res != null && _key != null) {
	    // Panel values go into the key before the key itself is written; nothing happens unless
	    // both exist.
	    _res.keyWrite(_key);
	    _key.write();
	}
    }

    /**
     * Respond to a button or menu action. Don't override this for
     * button events. Use ok(),cancel(),apply(),action().
     */
    public void actionPerformed(ActionEvent e) {
	if (_ready) {
	    String cmd = e.getActionCommand();
	    Object o = e.getSource();
	    // action1(o) runs for every event once ready, whether or not the command was handled.
	    if (cmd != null) {
		action(cmd);
	    }
	    action1(o);
	}
    }

    /* Display panel for specified resource file and section.
     * This will load the file section and create the Res instance.
     * A Key, if given, is used to load initial field values.
     * parameter fname:  resource file name.  If it starts with "$app/", the rest is
     * resolved with S.getResourceLocator().
     * param sect:  section name.
     */
    public void defaultPanel(String fname, String sect, Key key) {
	logger.finest("ENTERING 'defaultPanel' with file=" + fname + "sect=" + sect);

	String resourceName = null;
	// The 5-character "$app/" prefix is stripped and the rest resolved through
	// S.getResourceLocator.
	if (fname.startsWith("$app/")){
	    resourceName = S.getResourceLocator(fname.substring(5));
	} else {
	    resourceName = fname;
	}

	UIFile uif = new UIFile(resourceName);
	_pane = new JPanel(new BorderLayout());
	_res = new Res(this, uif.getUIDescription(sect), false);
	// A null key keeps the current one, so a later call without a key re-reads the same key.
	if (key != null && key != _key) {
	    _key = key;
	}
	if (_key != null) {
	    _res.keyRead(_key);
	}
	_res.layoutAndFocus(_pane);
	_res.center();
	getContentPane().add(_pane, BorderLayout.CENTER);
    }

    public boolean ok() {
	return super.ok();
    }

    /* Display dialog panel using the input UIDescription list.
     * Use this for non-file based dialog panels.
     * This will create the Res instance.
     * A Key, if given, is used to load initial field values.
     */
    public void defaultPanel(UIDescription list, Key key) {
	logger.finest("ENTERING 'defaultPanel(UIDescription,Key)'");

	_pane = new JPanel(new BorderLayout());
	_res = new Res(this, list);
	// A null key keeps the current one, which is then re-read into the new panel.
	if (key != null && key != _key) {
	    _key = key;
	}
	if (_key != null) {
	    _res.keyRead(_key);
	}
	_res.layoutAndFocus(_pane);
	_res.center();
	getContentPane().add(_pane, BorderLayout.CENTER);
    }
}
