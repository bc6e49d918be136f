/*
 * A report rule that passes or fails by asking its Variation, whatever patient it is given; a null
 * variation is refused when the rule is built.
 */
package com.prinodex.share;

/**
 * Accepts when the current variation is at least the given one (LowestLevel column).
 */
public class LevelReportRule extends ReportRule {

	private final Variation _level;

	public LevelReportRule(Variation level) {
		if (level == null)
			throw new IllegalArgumentException("Unknown variation for report level");
		_level = level;
	}

	@Override
	public boolean accept(Object patient) {
		return _level.isAtLeast();
	}
}
