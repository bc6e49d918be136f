/*
 * Draws a horizontal scale of AHI severity bands, each a colored rectangle running from the
 * previous band's upper bound to its own, with integer tick labels, a centered band label and a
 * baseline. When the ApneaData reports its AHI as up to date and the value is not NaN, an XOR
 * marker is drawn at that value. The component observes the data object and repaints on every
 * notification.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.data.ApneaData;
import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;

public class AHIDisplay extends JComponent implements Observer {
	
	/**
	 * A scale band whose max is its upper bound in AHI units; bands must be listed in ascending
	 * max order, because each one starts where the previous one ended.
	 */
	class Region{
		Color color;
		ISymbol label;
		int max;
		
		public Region(Color color, ISymbol label, int max){
			this.color = color;
			this.label = label;
			this.max = max;
		}
		
		public String getLabel(){
			return label.getText();
		}
	}
	
	GraphInfo info = new GraphInfo();
	
	public GraphInfo getInfo() {
		return info;
	}

	public void setInfo(GraphInfo info) {
		this.info = info;
	}
	

	public double getAhiValue() {
		return data.getAhi();
	}

	//these defaults can be overwritten 
	float margin = .1f;	
	int start = 0;
	List<Region> regions;
	
	/**
	 * Largest band bound, set by computeMax; paint divides the drawable width by it, so at least
	 * one band with a positive max is required.
	 */
	private int max = 0;
	/**
	 * Width of the AHI marker as a fraction of the drawable width.
	 */
	private float ahiWidth = .01f;
	private ApneaData data;
	
	
	
	public AHIDisplay(ApneaData data) {
		this.data = data;
		regions = new ArrayList<Region>();
		regions.add(new Region(Color.green, Symbol.apnea_noOSA, 5));
		regions.add(new Region(Color.yellow, Symbol.apnea_possibleOSA, 15));
		regions.add(new Region(Color.red, Symbol.apnea_highProbabilityOSA, 30));
		
		setPreferredSize(new Dimension(800, 100));
		
		data.addObserver(this);
		
		computeMax();
	}



	
	/**
	 * Only ever raises max from its current value; with the three default bands it ends at 30.
	 */
	private void computeMax() {
		for (Region r : regions){
			max = Math.max(max, r.max);
		}
	}




	@Override
	public void paint(Graphics g) {
		Dimension me = getSize();

		//clear the background
		Graphics2D g2 = (Graphics2D) g;
		g2.setBackground(info.backgroundColor);
		g2.clearRect(0, 0, getWidth(), getHeight());

		//figure out how much room we have to work with.  We ignore the vertical because we want it to scale
		int width = (int) (me.width * (1 - margin * 2));

		//get the font information
		FontMetrics fm = g.getFontMetrics();
		int lineHeight = fm.getHeight() + fm.getLeading();

		//how much room do we have horizontally per division
		int divisionWidth = width / max;

		//compute the top/left coordinate
		int x = (int) (me.width * margin);
		// With an 800-pixel width and margin 0.1, width is 640, x is 80 and divisionWidth is
		// 640/30 = 21 by integer division, so the scale spans 630 pixels and stops 10 short of the
		// right margin.
		int y = me.height / 2 - lineHeight;

		//draw each segmnet
		int last = start;
		int startOfNext = x;
		for (Region r : regions){
			g.setColor(r.color);
			int startX = x + last * divisionWidth;
			// Example: the yellow band runs from 5 to 15, so with divisionWidth 21 it starts at x
			// + 105 and is 210 pixels wide; the rectangle spans four lines centred on the baseline
			// y.
			int rectWidth = (r.max - last) * divisionWidth; 
			g.fillRect(startX, y - 2 * lineHeight, rectWidth, 4 * lineHeight);
			g.setColor(Color.black);
			
			//draw number labels
			for (int i = last ; i <= r.max; i++){
				// Ticks include both ends of the band, so a shared bound such as 5 is drawn by
				// both adjacent bands at the same spot.
				String str = Integer.toString(i);
				int strWidth = fm.stringWidth(str);
				g.drawString(str, x + i * divisionWidth - (strWidth / 2), (int)(y + 1.5 * lineHeight));
			}
			
			//print the label in the middle:
			int strWidth = fm.stringWidth(r.getLabel());
			g.drawString(r.getLabel(), startX + rectWidth / 2 - strWidth / 2, y - lineHeight / 2);
			
			startOfNext += r.max * divisionWidth;
			last = r.max;
		}
		
		//draw base line
		g.setColor(Color.black);
		g.drawLine(x, y, x + (divisionWidth * max), y);
		
		if (isAHIValid()){
			double ahiValue = getAhiValue();
			if (!Double.isNaN(ahiValue)){
				// XOR drawing flips the pixels beneath, so the marker shows as a color change over
				// any band.
				g.setXORMode(Color.pink);
				// Measured from the scale start x: AHI 10 with divisionWidth 21 lands 210 pixels
				// right of x, and the marker is 6 pixels wide (1% of 640), centered there.
				int ahiLocation = (int)(ahiValue * divisionWidth);
				int ahiMarkerWidth = (int)(width * ahiWidth);
				g.fillRect(x + ahiLocation - (ahiMarkerWidth /2), y, ahiMarkerWidth, lineHeight * 2);
			}
		}
	}


	private boolean isAHIValid() {
		return data.isAHIUpToDate();
	}

	@Override
	public void update(Observable o, Object arg) {
		// Any notification from the observed data triggers a full repaint, which re-reads both the
		// AHI value and its validity.
		repaint();
	}

}
