/*
 * A page toolbar that builds its controls in the constructor and passes clicks through action to
 * the PagePanel given by setPane. The channel, gain and zoom combos write the choice to the
 * patient and then redraw or recenter the pane, while expand reloads the whole view.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.Bar;
import com.prinodex.h4j.Br;
import com.prinodex.h4j.Graph;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;
import com.prinodex.share.Feature;
import com.prinodex.share.S;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;

/** PageBar is the annotation toolbar for the Page/12 Analysis window */
public class PageBar extends Br
{   
	private PagePanel _pane ;//main annotation panel on this page
    private JButton _print = Bar.button("Bar.Exp.Print");
    private JButton _center;
    private JButton _svpbDis;
    private JButton _svpbEna;
    private JComboBox _chan, _gain, _zoom;
    private Patient myPatient;
    JComboBox zoom(){return _zoom;}
    void setPane(Object o){ _pane = (PagePanel)o;}
    @Override protected void keep(){ _pane.keep();}

    PageBar(Mdi parent, Patient p)
    { super(parent);
      myPatient = p;
      addTime();
      add(scanButton());
      add(expandButton());
      addKeep();
      add(_center = Bar.button("Bar.Page.Center"));
      // Removes 3 minus the channel count items from the end of the list, so two channels remove
      // one item.
      if(myPatient.getDCInstance().nChansSt() > 1)  // only show chan when multi-chan
      {     Bar.separator();
        add(_chan = Bar.newCombo("Set.Chan", "Bar.Page.Chan", myPatient.getDisplayChannel()));
        for(int i=myPatient.getDCInstance().nChansSt(); i<3; i++)
          _chan.removeItemAt(_chan.getItemCount()-1);
      }
      Bar.separator();
    add(    _gain = Bar.newCombo("Page.Gain", "Bar.Page.Gain", myPatient.getGain()));
    Bar.separator();
    add(    _zoom = Bar.newCombo("Page.Zoom", "Bar.Page.Zoom", myPatient.getDisplayZoom()));
    // Admin or locked patients cannot change gain and get only the print button after the zoom
    // combo.
    if(myPatient.isAdminOrLocked()) _gain.setEnabled(false);
    setTime();
    zoomExpand();
    if(myPatient.isAdminOrLocked()) { add(_print); return; }
    // The SVPB enable and disable buttons appear only when that feature is active.
    if (Feature.TRENDS_SVPB.isActive()) {
        newBorder();
        _border.add(Bar.label("Bar.Trend.Svpb"));
        _border.add(_svpbDis = Bar.button("Bar.Trend.SvpbDis"));
        _border.add(_svpbEna = Bar.button("Bar.Trend.SvpbEna"));
        addBorder();}
      add(_print);
    }
    
/** PageBar.action handles the button requests */
    @Override protected void action(ActionEvent e, Object src)
    { if(Graph.auto()) { Graph.setAuto(false); if(src == _scan) return; } // click scan stops auto
      // When Bar.event returns true, handling stops here.
      if (Bar.event(e)) return;
            if(src == _scan)               Graph.setAuto(_scan, _pane);
      else if(src == _expand) setExpand();
      else if (src == _chan)  setChan();
      else if (src == _gain)  setGain();
      else if (src == _zoom)  setZoom();
      else if (src == _center)  _pane.center();
      else if(src == _svpbEna || src == _svpbDis)   _pane.svpb(src == _svpbEna);
      else if(src == _print) ApplicationView.getRoot().printReview();
      else if(src == _time)	{ if(timeFld2time()) _pane.sync(); } // returns true if sync needed
      else S.debug(src.toString());
    }

    void update(){ setTime(); }
    void setExpand()
    { expandXOR();
		ApplicationView.getRoot().reload();
    }
    void  setChan() {
    	myPatient.setDisplayChannel(_chan.getSelectedIndex());
    	_pane.setOld();}
    void setGain() { myPatient.setGain(_gain.getSelectedIndex());  _pane.setOld();}
    /**
     * A new zoom recenters the pane rather than only marking it for redraw.
     */
    void setZoom() { myPatient.setDisplayZoom(_zoom.getSelectedIndex()); _pane.center();}
    /**
     * Drops the last zoom choice in expanded mode and the first otherwise, then reselects the same
     * index. After dropping the first item, index 2 shows what was item 3.
     */
    void zoomExpand(){
    int sel = _zoom.getSelectedIndex();
   	if(PageWindow.t.expand())
       	_zoom.removeItemAt(_zoom.getItemCount()-1);
    else
   		_zoom.removeItemAt(0); 
   	_zoom.setSelectedIndex(sel);
   	}
}
