/*
 * The base of report conditions: Column names the sheet headings, and parse builds a rule from
 * characteristic names. parse produces a list of alternatives, each a list of Terms that may be
 * negated. CharacteristicRule accepts when every term of some alternative holds, asking the static
 * ReportCharacteristicEvaluator.evaluator for each term.
 */
package com.prinodex.share;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition a report places on the patient. The rules of a report come from the columns of
 * the report definition sheet (see Reports).
 */
public abstract class ReportRule {

	/**
	 * The column kinds of a report definition sheet.
	 */
	public enum Column {
		ModName,
		SymbolName,
		Index,
		AlsoRequired,
		DefaultWhen,
		DefaultOn,
		LowestLevel,
		OnlyIn,
		Height,
		Width;

		/**
		 * Maps a heading to its column, ignoring case, blanks, '_' and '-' ("Also Required" gives
		 * AlsoRequired). Unknown headings give null.
		 */
		public static Column fromString(String heading) {
			// Example: "Lowest_Level" and "lowest level" both become "LowestLevel" and match
			// LowestLevel.
			String h = heading.replaceAll("[\\s_-]", "");
			for (Column c : values()) {
				if (c.name().equalsIgnoreCase(h))
					return c;
			}
			return null;
		}
	}

	/**
	 * @param patient the key handed to ReportCharacteristicEvaluator.evaluator
	 * @return true if the patient meets this rule
	 */
	public abstract boolean accept(Object patient);

	/**
	 * Parses a rule made of ReportCharacteristic names (any case): "!" or "not" before a name
	 * negates it, names joined by "&amp;", "," , "and" or a blank must all hold, and "|" or "or"
	 * separates alternatives, of which one must hold. Example: "Oxy | TwelveLead &amp; !Anno".
	 * 
	 * @throws IllegalArgumentException for an unknown name or an empty alternative
	 */
	public static ReportRule parse(String text) {
		List<List<Term>> alternatives = new ArrayList<List<Term>>();
		List<Term> current = new ArrayList<Term>();
		alternatives.add(current);
		boolean negate = false;
		// Padding |, &, ',' and ! with blanks lets "!Anno&Oxy" split like "! Anno & Oxy". An empty
		// text yields one empty token, which fails as an unknown characteristic.
		for (String token : text.replaceAll("([|&,!])", " $1 ").trim().split("\\s+")) {
			// A new alternative starts here, so "and" binds tighter than "or": "Oxy | TwelveLead &
			// !Anno" gives [Oxy] and [TwelveLead, not Anno].
			if (token.equals("|") || token.equalsIgnoreCase("or")) {
				current = new ArrayList<Term>();
				alternatives.add(current);
			} else if (token.equals("!") || token.equalsIgnoreCase("not")) {
				// Toggles, so "! not Anno" means Anno; the flag is cleared once a name takes it.
				negate = !negate;
			} else if (!(token.equals("&") || token.equals(",") || token.equalsIgnoreCase("and"))) {
				current.add(new Term(characteristic(token, text), negate));
				negate = false;
			}
		}
		for (List<Term> alternative : alternatives) {
			// Catches a leading, trailing or doubled "|", such as in "Oxy |".
			if (alternative.isEmpty())
				throw new IllegalArgumentException("Empty condition in report rule '" + text + "'");
		}
		return new CharacteristicRule(alternatives);
	}

	private static ReportCharacteristic characteristic(String name, String rule) {
		for (ReportCharacteristic c : ReportCharacteristic.values()) {
			if (c.name().equalsIgnoreCase(name))
				return c;
		}
		throw new IllegalArgumentException("Unknown report characteristic '" + name + "' in rule '" + rule + "'");
	}

	private static class Term {
		final ReportCharacteristic _characteristic;
		final boolean _negated;

		Term(ReportCharacteristic c, boolean negated) {
			_characteristic = c;
			_negated = negated;
		}
	}

	private static class CharacteristicRule extends ReportRule {
		private final List<List<Term>> _alternatives;

		CharacteristicRule(List<List<Term>> alternatives) {
			_alternatives = alternatives;
		}

		@Override
		public boolean accept(Object patient) {
			for (List<Term> alternative : _alternatives) {
				boolean all = true;
				for (Term t : alternative) {
					// A term fails when the answer equals its negation flag, which is false for a
					// plain name and true for a negated one. One failure skips to the next
					// alternative.
					if (ReportCharacteristicEvaluator.evaluator.checkType(t._characteristic, patient) == t._negated) {
						all = false;
						break;
					}
				}
				if (all)
					return true;
			}
			return false;
		}
	}
}
