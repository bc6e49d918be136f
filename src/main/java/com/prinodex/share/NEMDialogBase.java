/*
 * Base for dialogs that all close through cancel, whether from the window's close button, the
 * Escape key or a "can" command. Buttons that register the dialog as their ActionListener pass
 * their action command to action. action maps "ok", "can" and "app" to ok, cancel and apply. ok
 * runs the subclass's apply and shuts the dialog only when apply returned true. Every constructor
 * calls init, so the close and Escape hooks exist whatever the owner kind, and pack recenters the
 * dialog over its parent.
 */
package com.prinodex.share;

import com.prinodex.h4j.ApplicationView;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public abstract class NEMDialogBase extends JDialog implements ActionListener {


    public static final KeyStroke _esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

    public NEMDialogBase() {
        // With no owner given, the dialog is parented to the application's top frame.
        super(ApplicationView.getInstance().getTopFrame());
        init();
    }

    public NEMDialogBase(Frame owner) {
        super(owner);
        init();
    }

    public NEMDialogBase(Dialog owner) {
        super(owner);
        init();
    }

    public NEMDialogBase(Window owner) {
        super(owner);
        init();
    }

    public NEMDialogBase(Frame owner, boolean modal) {
        super(owner, modal);
        init();
    }

    public NEMDialogBase(Frame owner, String title) {
        super(owner, title);
        init();
    }

    public NEMDialogBase(Dialog owner, boolean modal) {
        super(owner, modal);
        init();
    }

    public NEMDialogBase(Dialog owner, String title) {
        super(owner, title);
        init();
    }

    public NEMDialogBase(Window owner, ModalityType modalityType) {
        super(owner, modalityType);
        init();
    }

    public NEMDialogBase(Window owner, String title) {
        super(owner, title);
        init();
    }

    public NEMDialogBase(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    public NEMDialogBase(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    public NEMDialogBase(Window owner, String title, ModalityType modalityType) {
        super(owner, title, modalityType);
        init();
    }

    public NEMDialogBase(Frame owner, String title, boolean modal,
        GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        init();
    }

    public NEMDialogBase(Dialog owner, String title, boolean modal,
        GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        init();
    }

    public NEMDialogBase(Window owner, String title, ModalityType modalityType,
        GraphicsConfiguration gc) {
        super(owner, title, modalityType, gc);
        init();
    }

    public void init() {
        // Closing the window and pressing Escape anywhere in the focused dialog both go to cancel,
        // so a subclass that overrides cancel controls both paths.
        addWindowListener(new WindowAdapter() {
            public void windowClosing (WindowEvent e) {
                cancel();
            }
        });
        ActionListener esc = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        };
        this.getRootPane().registerKeyboardAction(esc, _esc, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public void shutdown() {
        this.setVisible(false);
        this.dispose();
    }

    public void pack() {
        super.pack();
        // Centering runs after pack so the dialog's final size is used when placing it over its
        // parent.
        center();
    }

    /**
     * Returns true for the three known commands and false for any other, so a subclass can try its
     * own commands after this one. The result of apply is ignored for "app", so the dialog stays
     * open either way. cmd must not be null.
     */
    public boolean action(String cmd) {
        if(cmd.equals("ok")) {
            ok();
            return true;
        }
        else if(cmd.equals("can")) {
            cancel();
            return true;
        }
        else if(cmd.equals("app")) {
            apply();
            return true;
        }
        return false;
    }

    protected abstract boolean apply();

    public void cancel() {
        shutdown();
    }

    protected boolean ok() {
        // If apply returns false, the dialog stays open and ok returns false.
        boolean result = apply();
        if(result) shutdown();
        return result;
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // A null command is skipped. An unknown command passes through action with no effect.
        if(cmd != null) action(cmd);
    }

    protected void center() {
        Component c = getParent();
        setLocationRelativeTo(c);
    }
}
