/*
 * Holds one timeline entry: a payload object, its offset in whole seconds and the box in drawing
 * units where it was last drawn. compareTo orders by offset alone; setBounds is written when the
 * entry is drawn and isInside is read for hit testing.
 */
package com.prinodex.ui;

import java.awt.geom.Point2D;

public class TimelineEvent implements Comparable<TimelineEvent> {
	int offsetSeconds;
	Object event;
	private double x0;
	private double y0;
	private double x1;
	private double y1;
	public TimelineEvent(int offsetSeconds, Object event){
		this.offsetSeconds = offsetSeconds;
		this.event = event;
	}
	/**
	 * Truncates to whole seconds: 1.5 hours gives 5400, 0.0001 hours gives 0.
	 */
	public TimelineEvent(double offsetHours, Object event){
		this.offsetSeconds = (int) (offsetHours * 3600);
		this.event = event;
	}
	/**
	 * The offset stays 0 until a setter runs.
	 */
	public TimelineEvent(Object event) {
		this.event = event;
	}
	public double getOffsetHours() {
		return (double) getOffsetSeconds() / 3600.0;
	}
	public int getOffsetSeconds() {
		return offsetSeconds;
	}
	public void setOffsetSeconds(int offsetSeconds) {
		this.offsetSeconds = offsetSeconds;
	}
	public void setOffsetHours(double hours){
		this.offsetSeconds = (int) (hours * 3600.0);
	}
	public Object getEvent() {
		return event;
	}
	public void setEvent(Object event) {
		this.event = event;
	}
	/**
	 * Equal offsets return 0, so a sorted set treats two entries at the same second as one.
	 */
	public int compareTo(TimelineEvent o) {
		int thoseSeconds = o.getOffsetSeconds();
		if(offsetSeconds < thoseSeconds) return -1;
		if(offsetSeconds > thoseSeconds) return 1;
		return 0;
	}
	public void setBounds(double x0, double y0, double x1, double y1) {
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
	}
	/**
	 * Strict comparisons exclude the edges, and a box never set (all 0) contains no point.
	 */
	public boolean isInside(Point2D point) {
		if(x0 < point.getX() && x1 > point.getX() && y0 < point.getY() && y1 > point.getY()) return true;
		return false;
	}
	public double getX0() {
		return x0;
	}
	public double getY0() {
		return y0;
	}
	public double getX1() {
		return x1;
	}
	public double getY1() {
		return y1;
	}
	@Override
	public String toString(){
		return super.toString() + "[" + offsetSeconds + ":" + event + "]";
	}
}
