/*
 * Links a Lorenz plot to whatever configures it. The plot reads the beat type, scale, title,
 * colours and fonts through the getters and reports the count of plotted beats back through
 * setMatches.
 */
package com.prinodex.h4j;

import java.awt.Color;
import java.awt.Font;

/**
 * What a LorenzPlot draws and how: the beat type plotted, the scale, colours and fonts. The
 * review window (LorenzPlotWindow) and the report command (jview CmdLorenzPlot) implement it;
 * the plot hands the number of plotted points back through setMatches.
 */
public interface LorenzPlotSpecification {

	/**
	 * The beat types of the plot. The order is that of the type index (getTypeInt) and of the
	 * "Scatter.Type" list: Normal, Ventricular, Supraventricular, All.
	 */
	public static enum Type {
		Normal,
		Ventricular,
		Supraventricular,
		All;

		/**
		 * The type of the given name, case ignored ("normal" gives Normal); All when no type has
		 * that name.
		 */
		public static Type findType(String name) {
			// The name is trimmed first, so " Ventricular " also matches. An unknown name falls
			// back to All rather than failing.
			for (Type t : values()) {
				if (t.name().equalsIgnoreCase(name.trim())) {
					return t;
				}
			}
			return All;
		}
	}

	/** @return the type index, Type order (0 Normal .. 3 All) */
	int getTypeInt();

	/**
	 * Takes a type index in Type order, the same index that getTypeInt returns.
	 */
	void setType(int v);

	/** @return the scale index */
	int getScale();

	/**
	 * Takes a scale index, the kind getScale returns.
	 */
	void setScale(int v);

	/** @return the largest interval shown on each axis, in milliseconds */
	int getScale2ms();

	/** @return the title drawn above the plot */
	String getSelectedItemTitle();

	/** Receives the number of beats the plot drew. */
	void setMatches(int count);

	Color getAxisColor();

	Color getPlotColor();

	Color getTextColor();

	Color getBackgroundColor();

	Font getAxisFont();

	Font getTextFont();
}
