/*
 * Shows modal yes/no and yes/no/cancel questions in a JOptionPane dialog and reports which button
 * was pressed. A static block fills shared label and mnemonic arrays once, and ync rewrites the
 * cancel slot and Sect._and on every call, so these are state shared between calls. Messages
 * starting with '$' are looked up as symbols. Both dialogs reach into the option pane's component
 * tree to bind single-key shortcuts to the buttons and to move the default button when Yes is not
 * the preferred answer.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Helper class to ask the user a yes/no or yes/no/cancel question.
 * <p>
 * The default response can be chosen to be either yes or no, so that an
 * accidental confirmation acts as the chosen default.
 */
public final class YesOrNoUtil {

    /**
     * The label arrays are handed to JOptionPane as its options, so the index of the returned
     * value within the array is the answer index.
     */
    private static String[] _yncOpt = new String[3];
    private static String _yncTitle;
    private static String _can;
    private static String[] _ynOpt = new String[2];
    private static String _ynTitle;

    /**
     * One mnemonic per option, index-aligned with the label arrays; a '\0' entry means no shortcut
     * key is bound for that button.
     */
    private static char[] _yncMnen  = new char[3];
    private static char   _canAnd;
    private static char[]  _ynMnen  = new char[2];
    /**
     * @deprecated Use the explicit method depending on your requirements
     */
    @Deprecated
    public static boolean ask(String id) {
        return ask(id, true);
    }

    public static boolean askAssumingNo(String id) {
        return ask(id, false);
    }

    static{
        // Each mnemonic is read from Sect._and right after the S.ifAnd call for its label, so each
        // label and mnemonic pair depends on this order.
        _yncTitle = _ynTitle = Symbol.Title_YN.getText();
        _yncOpt[0] = _ynOpt[0] = com.prinodex.share.S.ifAnd( "Text.Yes");
        _yncMnen[0] = _ynMnen[0] = Sect._and;
        _yncOpt[1] = _ynOpt[1] = com.prinodex.share.S.ifAnd( "Text.No");
        _yncMnen[1] = _ynMnen[1] = Sect._and;
        _yncOpt[2] =             com.prinodex.share.S.ifAnd( "Text.Cancel");
        _yncMnen[2] = Sect._and;
        // The default cancel label and mnemonic are kept apart because ync overwrites slot 2 of
        // both arrays whenever a custom label is passed.
        _can     = _yncOpt[2];
        _canAnd  = _yncMnen[2];
        
    }

    // ync(msg, can, assumeAnswer)**************************************************
    public static int ync(String msg, String can, int assumeAnswer) {


        // A null can restores the default cancel label and its mnemonic; a '$'-prefixed value goes
        // through S.ifAnd and the Sect._and value after it becomes the mnemonic; any other text is
        // shown as given with Sect._and cleared, so no cancel shortcut is bound. A non-null can
        // must be non-empty, since charAt(0) is read.
        if (can != null) {
            if (can.charAt(0) == '$') {
                can = com.prinodex.share.S.ifAnd(can.substring(1));
            } else {
                Sect._and = '\0';
            }
        } else {
            can          = _can;
            Sect._and = _canAnd;
        }

        _yncOpt[2] = can;
        _yncMnen[2] = Sect._and;

        // assumeAnswer is passed through S.range with 0 and the option count before it indexes
        // _yncOpt for the initial value and the default button.
        assumeAnswer = com.prinodex.share.S.range(0, _yncOpt.length, assumeAnswer);

        if (msg.startsWith("$")) {
            msg = Symbol.ensureSymbol(msg.substring(1)).getText();
        }
        if (msg.indexOf('\r') > -1) {
            msg = com.prinodex.share.S.delSlashR(msg);
        }

        JOptionPane pane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE,
            JOptionPane.YES_NO_CANCEL_OPTION, null,
            _yncOpt, _yncOpt[assumeAnswer]);

        JDialog dialog = pane.createDialog(com.prinodex.share.S.getTopFrame(), _yncTitle);
        Dimension prefSize = pane.getPreferredSize();

        int Result = 1;


    //  Relies on the JOptionPane components being a JLabel and a JPanel containing the buttons
    //  in the order: Yes No Cancel.

        prefSize.width += 5;
        prefSize.height += 2;
        pane.setPreferredSize(prefSize);
        pane.selectInitialValue();

        // The panel's button children follow option order, so child i is the button for
        // _yncOpt[i]; the default-button lookup below relies on this.
        JPanel      panel = (JPanel)      pane.getComponents()[1];
        final JButton yesB  = (JButton)     panel.getComponents()[0];
        final JButton noB   = (JButton)     panel.getComponents()[1];
        final JButton canB  = (JButton)     panel.getComponents()[2];
        
        if (_yncMnen[0] != '\0'){
            ActionListener event = new ActionListener(){
    public void actionPerformed(ActionEvent e){yesB.doClick();}
            };
            // add mnemonic key
            yesB.setMnemonic(_yncMnen[0]);
            // The mnemonic is also bound as a key stroke with no modifiers, active while the
            // dialog window has focus, so that key alone clicks the button.
            yesB.registerKeyboardAction(event, KeyStroke.getKeyStroke(_yncMnen[0], 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
            
        if (_yncMnen[1] != '\0'){
            ActionListener event = new ActionListener(){
    public void actionPerformed(ActionEvent e){noB .doClick();}
            };
            
            noB.setMnemonic(_yncMnen[1]);
            noB.registerKeyboardAction(event, KeyStroke.getKeyStroke(_yncMnen[1], 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
            
        if (_yncMnen[2] != '\0'){
            ActionListener event = new ActionListener(){
    public void actionPerformed(ActionEvent e){canB .doClick();}
            };
            
            canB.setMnemonic(_yncMnen[2]);
            canB.registerKeyboardAction(event, KeyStroke.getKeyStroke(_yncMnen[2], 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
            
        // For assumeAnswer 2, child 2 (Cancel) becomes the root pane's default button, so Enter
        // triggers it, and Yes no longer takes focus when clicked.
        if (assumeAnswer != 0) {
            // make the assumed answer the default button instead of Yes
            JButton def = (JButton) panel.getComponents()[assumeAnswer];
            yesB.setRequestFocusEnabled(false);
            dialog.getRootPane().setDefaultButton(def);
        }
            
        dialog.setLocationRelativeTo(com.prinodex.share.S.getTopFrame());
        dialog.setVisible(true);

        Object value = pane.getValue();

        // Pressing Cancel makes getValue return the _yncOpt[2] string, so the loop stops at ia 2
        // and 2 is returned.
        if (value != null) {
            for (int ia = 0; ia < _yncOpt.length; ++ia) {
                if (value.equals(_yncOpt[ia])) {
                    Result = ia;
                    break;
                }
            }
        }

//  returns the index of the chosen option (0 yes, 1 no, 2 cancel), 1 if none was chosen
//
        return Result;
    }

    // ask(msg, assumeYes, parent) ************************************************
    public static boolean ask(String msg, boolean assumeAnswerIsYes) {
        return ask(msg, assumeAnswerIsYes, com.prinodex.share.S.getTopFrame());
    }

    public static boolean ask(String msg, boolean assumeAnswerIsYes, Component parent) {
        if (msg.startsWith("$")) {
            msg = Symbol.ensureSymbol(msg.substring(1)).getText();
        }
        if (msg.indexOf('\r') > -1) {
            msg = com.prinodex.share.S.delSlashR(msg);
        }
        JOptionPane pane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE,
            JOptionPane.YES_NO_OPTION, null,
            _ynOpt, _ynOpt[assumeAnswerIsYes ? 0 : 1]);

        JDialog dialog = pane.createDialog(parent, _ynTitle);
        Dimension prefSize = pane.getPreferredSize();

    //  Relies on the JOptionPane components being a JLabel and a JPanel containing the buttons
    //  in the order: Yes No.

        prefSize.width += 5;
        prefSize.height += 2;
        pane.setPreferredSize(prefSize);
        pane.selectInitialValue();

        JPanel      panel = (JPanel)      pane.getComponents()[1];
        final JButton yesB  = (JButton)     panel.getComponents()[0];
        final JButton noB   = (JButton)     panel.getComponents()[1];
        
        if (_ynMnen[0] != '\0'){

            ActionListener event = new ActionListener(){
    public void actionPerformed(ActionEvent e){yesB.doClick();}
            };

            // add mnemonic key
            yesB.setMnemonic(_ynMnen[0]);
            yesB.registerKeyboardAction(event, KeyStroke.getKeyStroke(_ynMnen[0], 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
            
        if (_ynMnen[1] != '\0'){

            ActionListener event = new ActionListener(){
    public void actionPerformed(ActionEvent e){noB .doClick();}
            };

            noB.setMnemonic(_ynMnen[1]);
            noB.registerKeyboardAction(event, KeyStroke.getKeyStroke(_ynMnen[1], 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        if (!assumeAnswerIsYes) {
            // make No the focused default button
            yesB.setRequestFocusEnabled(false);
            noB.requestFocus();
            dialog.getRootPane().setDefaultButton(noB);
        }

        // Unlike ync, the dialog is packed again after the preferred size is enlarged, so the
        // window takes the larger size.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);

        Object value = pane.getValue();

        // Any value other than the Yes label, including null from a dialog closed without a
        // button, answers false.
        return value != null && value.equals(_ynOpt[0]);
    }

}
