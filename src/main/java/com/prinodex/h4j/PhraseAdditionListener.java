/*
 * Callback through which a chosen phrase is passed on for insertion.
 */
package com.prinodex.h4j;

/**
 * Told by PhraseListControl when the user picks a phrase to add to the text being edited.
 */
public interface PhraseAdditionListener {
	void phraseAdded(String phrase);
}
