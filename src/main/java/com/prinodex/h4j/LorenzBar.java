/*
 * Toolbar for the Lorenz plot. Two combo boxes choose the beat type and scale stored in the shared
 * LorenzPlotSpecification, and a read-only field shows the number of plotted points.
 */
package com.prinodex.h4j;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JTextField;

public class LorenzBar extends Br {
	static final String F_Type = "Scatter.Type"; 
	static final String F_Scale = "Scatter.Scale"; 

    private LorenzPlot _pane;
    private final JComboBox _type;
    private final JComboBox _scale;
    private final JTextField _matches;
	LorenzPlotSpecification spec;
    /**
     * Must be called before either combo changes, because type and scale mark _pane for redraw.
     */
    void setPane(Object o){_pane = (LorenzPlot) o;}
    JComboBox getType(){return _type;}
    void setMatches(int v){_matches.setText(""+v);};
	
    LorenzBar(Mdi parent, LorenzPlotSpecification lorFileSpec){
        super(parent);
        this.spec=lorFileSpec;
        add(_type=Bar.newCombo(F_Type, "Bar.Lor.Morph",lorFileSpec.getTypeInt())); 
        add(_scale=Bar.newCombo(F_Scale, "Bar.Lor.Scale",lorFileSpec.getScale()));
        add(_matches=Bar.readOnly("999999", "Bar.Lor.Matches"));
    }    
    @Override
    protected void action(ActionEvent e, Object src){
         // Events that Bar.event handles itself go no further.
         if(Bar.event(e))return;
             if(src==_type) type();
        else if(src==_scale)scale();
    }
	void update(){}
    void type(){spec.setType(_type.getSelectedIndex()); _pane.setOld();}
    void scale(){spec.setScale(_scale.getSelectedIndex()); _pane.setOld();}
}
