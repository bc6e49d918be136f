/*
 * Unchecked exception that MacroExpander.expand throws for a macro name with no value; the message
 * quotes that name.
 */
package com.prinodex.share;

public class MissingExpansionError extends RuntimeException {
	public MissingExpansionError(String s){
		super("Missing expansion for field '" + s + "'");
	}
	public MissingExpansionError(String s, Exception e){
		super("Missing expansion for field '" + s + "'",e);
	}

}
