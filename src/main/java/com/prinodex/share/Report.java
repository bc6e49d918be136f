package com.prinodex.share;

import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;

import java.util.ArrayList;
import java.util.List;

public class Report {

	/**
	 * These markers wrap the "MOD [name]" token in each line built by getModLine.
	 */
	public static final String MOD_START="\u00AE";
	public static final String MOD_STOP="\u00AF";
	
	String name;
	
	String symbolName;
	String widthString;
	String heightString;
	int widthInPixels;
	int heightInPixels;
	
	int index;


	
	List<ReportRule> rules = new ArrayList<ReportRule>();
	List<ReportRule> defaultWhen = new ArrayList<ReportRule>();
	boolean defaultOn = false;
	
	public Report(String string) {
		setName(string);
	}

	public Report(ISymbol s) {
		setSymbolName(s.name());
		setName(s.getText());
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	public List<ReportRule> getRules() {
		return rules;
	}
	
	public List<ReportRule> getDefaultWhen() {
		return defaultWhen;
	}

	public void addRule(ReportRule rule) {
		if(null==rule) {
			throw new NullPointerException("Cannot add null rule");
		}
		rules.add(rule);
	}

	public boolean isDefaultOn() {
		return defaultOn;
	}

	public void setDefaultOn(boolean b) {
		this.defaultOn=b;
	}

	/**
	 * A report without rules is never accepted.
	 * @param reportName
	 * @param patient
	 * @return true if the name matches and every rule accepted the patient
	 */
	public boolean accept(String reportName,Object patient) {
		// The name match ignores case. A null reportName throws NullPointerException.
		if(!reportName.equalsIgnoreCase(getName())) {
			return false;
		}
		boolean accept=false;
		// Every rule must accept. The first rejection returns false, and an empty rule list also
		// returns false.
		for (ReportRule rr : rules) {
			if(rr.accept(patient)) {
				accept=true;
			} else {
				return false;
			}
		}
		return accept;
	}

	public boolean isDefault(Object patient) {
		// Unlike accept, a single matching rule is enough here.
		for (ReportRule rr : defaultWhen) {
			if(rr.accept(patient)) {
				return true;
			}
		}
		return false;
	}

	public String getDefaultModLine() {
		return getModLine(isDefaultOn());
	}

	/**
	 * @param on false to comment out the line
	 * @return the MOD line for this report
	 */
	public String getModLine(boolean on) {
		StringBuilder sb = new StringBuilder();
		if(!on) {
			sb.append(';');
		}
		sb.append(MOD_START);
		sb.append("MOD [");
		sb.append(getName());
		sb.append("]");
		sb.append(MOD_STOP);
		sb.append("\t\t");
		sb.append('"');
		sb.append(getReadableName());
		sb.append('"');
		String string = sb.toString();
		return string;
	}
	
	public String toString() {
		return getReadableName();
	}

	public String getReadableName() {
		try {
			// The symbol name is tried first, then the default.mod.report key. Any failure yields
			// the literal "$default.mod.report." plus the name.
			ISymbol s = Symbol.getDefaultSymbols().findFirstDefined(getSymbolName(), "default.mod.report."+getName());
			return s.getText();
		} catch (Exception e) {
			S.warn("No translated name found for report " + getName());
			return "$default.mod.report."+getName();
		}
	}

	/**
	 * Equality and hash use only name. Do not rename a Report while it sits in a hashed
	 * collection.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Report other = (Report) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	public void addDefaultWhen(ReportRule rule) {
		if(null==rule) {
			throw new NullPointerException("Cannot add null rule");
		}
		defaultWhen.add(rule);
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}


	/**
	 * @return the symbolName
	 */
	public String getSymbolName() {
		return symbolName;
	}

	/**
	 * @param symbolName the symbolName to set
	 */
	public void setSymbolName(String symbolName) {
		this.symbolName = symbolName;
	}

	/**
	 * @return the widthString
	 */
	public String getWidthString() {
		return widthString;
	}

	/**
	 * @param widthString the widthString to set
	 */
	public void setWidthString(String widthString) {
		this.widthString = widthString;
	}

	/**
	 * @return the heightString
	 */
	public String getHeightString() {
		return heightString;
	}

	/**
	 * @param heightString the heightString to set
	 */
	public void setHeightString(String heightString) {
		this.heightString = heightString;
	}

	/**
	 * @return the heightInPixels
	 */
	public int getHeightInPixels() {
		return heightInPixels;
	}

	/**
	 * @param heightInPixels the heightInPixels to set
	 */
	public void setHeightInPixels(int heightInPixels) {
		this.heightInPixels = heightInPixels;
	}

	/**
	 * @return the widthInPixels
	 */
	public int getWidthInPixels() {
		return widthInPixels;
	}

	/**
	 * @param widthInPixels the widthInPixels to set
	 */
	public void setWidthInPixels(int widthInPixels) {
		this.widthInPixels = widthInPixels;
	}

}
