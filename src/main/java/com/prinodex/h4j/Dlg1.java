/*
 * Shows a non-modal window with one status label sized by the width argument, and displays it as
 * soon as it is built. status sets the label text through S.paintNow and forces a full repaint of
 * the pane on the first call and every tenth call after it.
 */
package com.prinodex.h4j;

import com.prinodex.share.MDialog;
import com.prinodex.share.S;
import com.prinodex.share.UIDescription;

import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class Dlg1 extends MDialog
{
    final JLabel _status;
    int _cnt;
    int _refresh = 10;

    public Dlg1( int w, String title )
    {
        String[] dlg =
                { "Title = Text.Working",
                  "Field = 2 1 " + w + " 1 Label status - left" };

        // The window's close button does nothing, so it stays up until code disposes of it.
        setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
        defaultPanel( new UIDescription( dlg ) );
        if ( title != null )
        {
            setTitle( title );
        }
        _status = _res.findLabelControl( "status" );
        setModal( false );
        setVisible( true );
    }

    public void status( String buf )
    {
        // repaint the whole pane every _refresh calls
        if ( _cnt++ % _refresh == 0 )
        {
            // The count starts at 0, so the first call also repaints the pane.
            Dimension d = getSize();
            _pane.paintImmediately( 0, 0, d.width, d.height );
        }
        S.paintNow( _status, buf );
    }

}
