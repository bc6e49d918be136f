package com.prinodex.share;

import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Class for utility functions having to do with buttons and panels
 */
public final class ButtonPanelUtility
{

    /**
     * Labels shared by the standard dialog buttons.
     */
    public static final ISymbol TextOk = Symbol.Text_Ok;
	public static final ISymbol TextCan = Symbol.Text_Cancel;
	public static final ISymbol TextApp = Symbol.Text_Apply;
	public static final ISymbol TextPrint = Symbol.Text_Print;

    /**
     * Create (or append to) a "Ok/Apply/Cancel/Print" button set and return the 'panel' which it's stuck into
     * @param dialog    modal dialog to set the 'OK or cancel.
     * @param panel     container to hold the panel if it exists already
     * @param listenOk  listener fired on 'ok'
     * @param listenCan listener fired on 'Cancel'
     * @param listenApp listener fired on 'Apply'
     * @param listenPrint listener fired on 'Print'
     * @return inner or nested panel to fit all the buttons
     */
    public static JPanel okEtc(JDialog dialog, JPanel panel, ActionListener listenOk, ActionListener listenCan, ActionListener listenApp, ActionListener listenPrint)
	{
		JButton _buttonOk = null;
		JButton _buttonCan = null;
		JButton _buttonApp = null;
		JButton _buttonPrint = null;
        // Only buttons with a listener are created. They are added in the order OK, Cancel, Apply,
        // Print, whatever the order in the description above.
        if (listenOk!=null) _buttonOk = new OKButton(listenOk);
        if (listenCan!=null) _buttonCan = new CancelButton(listenCan);
        if (listenApp!=null) _buttonApp = new ApplyButton(listenApp);
        if (listenPrint!=null) _buttonPrint = new PrintButton(listenPrint);
		// With a null panel, the buttons are placed nowhere and null is returned, yet OK can still
		// become the dialog's default button.
		if (panel!=null) {
            if (listenOk!=null) panel.add(_buttonOk);
            if (listenCan!=null) panel.add(_buttonCan);
            if (listenApp!=null) panel.add(_buttonApp);
            if (listenPrint!=null) panel.add(_buttonPrint);
		}
		if (dialog!=null && listenOk!=null) {
			// Enter in the dialog fires OK.
			dialog.getRootPane().setDefaultButton(_buttonOk);
		}
		return panel;
	}

	/**
	 * Create (or append to) a "Ok/Apply/Cancel/Print" button set of buttons in a panel
	 * @param dialog modal dialog to set the 'OK or cancel.
	 * @param listenok
	 * @param listenCan
	 * @param listenApp
	 * @param listenPrint
	 * @return a panel which all the buttons are stuck to
	 */
	public static JPanel okEtcRight(JDialog dialog, ActionListener listenok, ActionListener listenCan, ActionListener listenApp, ActionListener listenPrint)
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		okEtc(dialog,panel,listenok,listenCan,listenApp,listenPrint);
		return panel;
	}

	/**
	 * Make up a combination of "Ok/Cancel",
	 * add the listener, and return it "Right justified"
	 * @param listenAll Listener at ok and cancel
	 * @return the panel with the two buttons "[Ok]  [Cancel]"
	 */
	public static JPanel okCanRight(JDialog dialog, ActionListener listenAll)
	{
		// One listener handles both buttons, so it must tell them apart by event source or action
		// command.
		return okEtcRight(dialog,listenAll,listenAll,null,null);
	}

	/**
	 * Create a border field label
	 * @return a bordered label
	 */
	public static JLabel okCanBorder()
	{
		// A lowered bevel with the text anchored at the top left.
		JLabel Result = new JLabel();
		Result.setBorder( BorderFactory.createLoweredBevelBorder() );
		Result.setHorizontalAlignment( SwingConstants.LEFT );
		Result.setVerticalAlignment( SwingConstants.TOP );

		return Result;
	}

    static Dimension d = new Dimension(S.labelWidthEM()*10,S.hb());

}
