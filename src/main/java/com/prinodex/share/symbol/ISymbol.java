/*
 * Contract for a named, comparable symbol offering text, help text, a list of choices and format
 * expansion.
 */
package com.prinodex.share.symbol;

import com.prinodex.share.StrList;

public interface ISymbol extends Comparable<ISymbol> {

    public abstract String getHelpText();

    /**
     * Get symbol text.
     * 
     */
    public abstract String getText();

    public abstract StrList getTextList();

    public abstract String formatText(String... strings);
    
    public abstract String name();

}
