/*
 * Draws apnea data as vertical bars, one per value, placed 30000 ms apart on the x axis. Bars are
 * red for values flagged as apnea and green otherwise, and an AHI caption is centered at the top.
 * Pressing and dragging the mouse builds a selection that is reported to SelectionChangeListeners,
 * and a click clears it. The graph observes its ApneaData and rebuilds its values and x range on
 * every notification.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.data.ApneaData;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.event.MouseInputListener;

public class ApneaGraph extends NewGraph implements MouseInputListener, SelectionSource , Observer {
	protected ApneaData data;
	protected ApneaData.DataValue[] values;
	/**
	 * Spacing between values in milliseconds: 30000 ms is 30 s per value.
	 */
	protected int dataSeparation = 30000;
	
	/**
	 * 28800000 ms is 8 hours. setupFromData replaces it from the data length.
	 */
	int dataRange = 28800000;	
	boolean dragging = false;
	private DateFormat format;
	
	/**
	 * The values and range are set up before the graph registers as an observer, so the first
	 * paint has data even if no notification ever arrives.
	 */
	public ApneaGraph(ApneaData data) {
		super("Apnea");
		this.data = data;
		setPreferredSize(new Dimension(800, 100));
        format = new SimpleDateFormat("HH:mm");
        setupFromData(data);
        addMouseMotionListener(this);
        addMouseListener(this);
        data.addObserver(this);
	}
	
	private void setupFromData(ApneaData data) {
		this.values = data.getValues();
        // For example, 960 values × 30000 ms give 28,800,000 ms, or 8 hours.
        dataRange = dataSeparation * values.length;
		setRange(dataRange, 1);
	}
	
	protected String getYValueLabel(double y) {
		return String.format("%.1f",y);
	}
	
	protected String getXValueLabel(double x) {
		return formatTime(format, (int) x);
	}

    /**
     * The format argument is not used. The label is elapsed time from zero and hours do not wrap:
     * 5,430,000 ms is 5430 s, which shows "01:30", and 90,000,000 ms shows "25:00".
     */
    private String formatTime(DateFormat format, int xValue) {
		int totalSeconds = xValue / 1000;  
        
        // Calculate hours and minutes  
        int hours = totalSeconds / 3600;  
        totalSeconds %= 3600;  
        int minutes = totalSeconds / 60;  
          
        // Format as "HH:mm"  
        String str =  String.format("%02d:%02d", hours, minutes);  
        return str;
	}
	
	@Override
	protected void drawData(Graphics2D graphics, GraphRenderer renderer, double min, double max) {
		// Value i sits at x = i × dataSeparation. The bounds test is strict, so a bar exactly at
		// min or max is not drawn.
		int time = 0;
		for(ApneaData.DataValue value:values) {
			if (value.apnea) renderer.setColor(Color.red);
			else renderer.setColor(Color.green);
			if (time > min && time < max) {
				renderer.graphVerticalBar(time, value.value);
			}
			time += dataSeparation;
		}
	}
	@Override
	protected void drawGraphDecoration(Graphics2D graphics, GraphRenderer graphRenderer) {
		super.drawGraphDecoration(graphics, graphRenderer);
		AffineTransform tx = graphics.getTransform();
		// Text is drawn with the device's default transform, so its position is in component
		// pixels rather than graph units. The graph transform is restored at the end.
		graphics.setTransform(graphics.getDeviceConfiguration().getDefaultTransform());
		//Display ahi
		double dAhi = data.getAhi();
		String sAhi=Symbol.apnea_AHIEquals.getText()+dAhi; 
		// If the AHI is not up to date, the re-run text is shown. Otherwise, an AHI of zero or
		// below, NaN or infinity shows the not-a-number text.
		if(!data.isAHIUpToDate())
			sAhi=Symbol.apnea_AHIReRun.getText();
		else if(!(dAhi > Double.MIN_VALUE && dAhi < Double.MAX_VALUE))
			sAhi = Symbol.apnea_AHINan.getText();
      	FontMetrics fm = graphics.getFontMetrics();
		// Ascent plus leading places the baseline so the caption's top touches the top edge.
		int  height    = fm.getHeight() - fm.getDescent();
		int  width     = fm.stringWidth(sAhi);
	  	graphics.setColor(info.textColor);
      	int x = (getWidth() - width) / 2;
	  	graphics.drawString(sAhi, x,  height);
        graphics.setTransform(tx);
	}

	/**
	 * After a click clears the selection, the first drag event sets the start point. Later drag
	 * events move the end point.
	 */
	public void mouseDragged(MouseEvent e) {
		Point p = e.getPoint();
		if (selectionStartPoint == null) {
			setSelectionStart(p);
		} else {
			setSelectionEnd(p);
		}
		fireSelectionChanged();
	}

	public void mouseMoved(MouseEvent e) {}

	public void mouseClicked(MouseEvent e) {
		selectionStartPoint = null;
		selectionEndPoint = null;
		selectionStartValue = null;
		selectionEndValue = null;
		fireSelectionChanged();
		repaint();
	}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	/**
	 * A press starts a new selection but fires nothing. hasSelection stays false until a drag sets
	 * the end point.
	 */
	public void mousePressed(MouseEvent e) {
		Point p = e.getPoint();
		setSelectionStart(p);
		selectionEndPoint = null;
		selectionEndValue = null;
	}

	public void mouseReleased(MouseEvent e) {}

	/**
	 * A HashSet ignores a listener added twice, and it notifies listeners in no fixed order.
	 */
	private Set<SelectionChangeListener> listeners = new HashSet<SelectionChangeListener>();
	
	public void addSelectionChangeListener(SelectionChangeListener listener) {
		listeners.add(listener);
	}
	
	public boolean hasSelection() {
		if (selectionStartPoint == null || selectionEndPoint == null ) return false;
		return true;
	}

	private void fireSelectionChanged() {
		for (SelectionChangeListener l:listeners) {
			l.selectionChanged(this);
		}
	}
	
	public void updateSleep(int i, boolean b) {
		// Indices outside the checked range are ignored without error.
		if ( i > 0 && i < values.length ) {
			values[i].setSleepPeriod(b);
		}
	}

	/**
	 * Re-reading the values lets the x range follow any change in the data length.
	 */
	public void update(Observable o, Object arg) {
		setupFromData(data);
		repaint();
	}
}
