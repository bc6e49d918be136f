/*
 * Holds the shared trend-window settings in one lazily created instance and broadcasts each change
 * through java.util.Observable. Every setter stores its value, marks the object changed and calls
 * notifyObservers with the Variable constant naming the setting, so one observer can tell which
 * value moved. Observers are registered wrapped in a WeakObserverProxy.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.TrendWindow;
import com.prinodex.share.WeakObserverProxy;

import java.util.Observable;
import java.util.Observer;

public class Globals extends Observable {
	public static enum Variable {
		TrendWindowType, TrendWindowHours, TrendTimeEndLocation, TrendWindowWidth, setTrendBeginningOffset
	}
	private static Globals instance = null;
	private TrendWindow.Type TrendWindowType;
	private int trendTimeEndLocation;
	private int trendWindowWidth;
	private int TrendBeginningOffset;
	
	/**
	 * Creates the instance on first use; TrendWindowHours starts at 24 while the other fields
	 * start null or 0.
	 */
	public static Globals getInstance() {
		if (null == instance) {
			instance = new Globals();
		}
		return instance;
	}
	private int TrendWindowHours = 24;

	public TrendWindow.Type getTrendWindowType() {
		return TrendWindowType;
	}
	public void setTrendWindowType(TrendWindow.Type trendWindowType) {
		// Notifies only when the type actually differs; the other setters notify on every call,
		// even with an unchanged value.
		if (trendWindowType != this.TrendWindowType) {
			TrendWindowType = trendWindowType;
			setChanged();
			notifyObservers(Variable.TrendWindowType);
		}
	}
	public void setTrendTimeEndLocation(int end) {
		trendTimeEndLocation = end;
		setChanged();
		notifyObservers(Variable.TrendTimeEndLocation);
	}
	public int getTrendTimeEndLocation() {
		return trendTimeEndLocation;
	}
	public int getTrendWindowWidth() {
		return trendWindowWidth;
	}
	public void setTrendWindowWidth(int trendWindowWidth) {
		this.trendWindowWidth = trendWindowWidth;
		setChanged();
		notifyObservers(Variable.TrendWindowWidth);
	}
	public int getTrendBeginningOffset() {
		return TrendBeginningOffset;
	}
	public void setTrendBeginningOffset(int setTrendBeginningOffset) {
		TrendBeginningOffset = setTrendBeginningOffset;
		setChanged();
		notifyObservers(Variable.setTrendBeginningOffset);
	}
	public void setTrendWindowHours(int selectedItem) {
		TrendWindowHours = selectedItem;
		setChanged();
		notifyObservers(Variable.TrendWindowHours);
	}
	public int getTrendWindowHours() {
		return TrendWindowHours;
	}
	
	/**
	 * Registers a WeakObserverProxy around the observer rather than the observer itself, so
	 * notifications reach it through the proxy.
	 */
	@Override
	public synchronized void addObserver(Observer o) {
	    super.addObserver(new WeakObserverProxy(o));
	}
}
