/*
 * Shows an ECG clip alongside the trend graphs by observing the shared current offset, so each
 * cursor change marks the view old and the next paint redraws it before drawing the clip.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.Ecg;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;
import com.prinodex.share.Off;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.Observable;
import java.util.Observer;

public class TrendECG extends Ecg implements Observer
{
	
	public TrendECG(Mdi parent, Patient p){
		super(parent,p);
		Off._cur.addObserver(this);
	}

	@Override
	public void paintImpl(Graphics2D g) {
		// Draws again only after the view was marked old, as update does on each change of the
		// current offset.
		if (old())
			draw();

		drawClip();
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(200,200);
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		setOld();
		invalidate();
	}

	/**
	 * Number of samples in the displayed clip.
	 */
	@Override
	protected int getTimeSampleCount() {
		return 180;
	}
}
