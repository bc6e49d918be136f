/*
 * Report rule that ignores the patient and accepts exactly while its variation is selected, so its
 * answer follows the current selection.
 */
package com.prinodex.share;

/**
 * Accepts only when the current variation is the given one (OnlyIn column).
 */
public class ExactLevelReportRule extends ReportRule {

	private final Variation _level;

	public ExactLevelReportRule(Variation level) {
		if (level == null)
			throw new IllegalArgumentException("Unknown variation for report level");
		_level = level;
	}

	@Override
	public boolean accept(Object patient) {
		return _level.isSelected();
	}
}
