package com.prinodex.share;

/**
 * Resolves the name of an "#include" line of a dialog description to the description it names.
 */
public interface UIDIncludeFiller {
	/**
	 * @return the named description, or null if there is none.
	 */
	UIDescription getInclude(String name);
}
