/*
 * Trend panel that passes its arguments to EnhancedPlusTrendPanel and adds no behaviour.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;

public class ProTrendPanel extends EnhancedPlusTrendPanel {
	public ProTrendPanel(final Mdi parent, final Patient p, final TrendBar bar, final TrendData td) {
		super(parent, p, bar, td);
	}	
}
