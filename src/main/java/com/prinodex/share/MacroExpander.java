/*
 * Replaces each $name token, meaning a dollar sign followed by word characters, with the string
 * form of the value stored under that name in this map. Each replacement is expanded again, so
 * values may hold further macros. Unknown names become empty text unless the missing-expansion
 * flag is set, in which case MissingExpansionError is thrown instead.
 */
package com.prinodex.share;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroExpander extends HashMap<String, Object> {
	
	boolean isMissingExpansionError;
	boolean isCaseSensitive = true;

	public String expand(String s) throws MissingExpansionError {
		Pattern p = Pattern.compile("\\$(\\w+)");
		Matcher m = p.matcher(s);
		
		StringBuffer sb = new StringBuffer();
		
		while ( m.find()) {
			String match = m.group(1);
			// Only the looked-up name is lowercased, not the stored keys, so keys must be put in
			// lower case to match when lookup is case-insensitive.
			if (!isCaseSensitive){
				match = match.toLowerCase();
			}
			Object object = get(match );
			String replacement = "";
			if (object == null ){
				if (isMissingExpansionError()){
					throw new MissingExpansionError(match);
				}
			} else {
				replacement = object.toString();
			}
			
			// expand nested macros; the expanded text is quoted for appendReplacement
			m.appendReplacement(sb, Matcher.quoteReplacement(expand(replacement)) );
		}
		m.appendTail(sb);
		
		return sb.toString();
	}
	
	public boolean isMissingExpansionError() {
		return isMissingExpansionError;
	}

	public void setMissingExpansionError(boolean isMissingExpansionError) {
		this.isMissingExpansionError = isMissingExpansionError;
	}

	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}

	public void setCaseSensitive(boolean isCaseSensitive) {
		this.isCaseSensitive = isCaseSensitive;
	}
	
}
