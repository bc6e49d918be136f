/*
 * Plain holder filled by FileSectionIterator; getLines returns the live list, so lines the
 * iterator adds show up in the section.
 */
package com.prinodex.share;

import java.util.ArrayList;
import java.util.List;

/**
 * One "[name]" section of a description file: its name and its content lines. Lines standing
 * before the first header form a section whose name is null.
 */
public class FileSection {
	private final String _name;
	private final List<String> _lines = new ArrayList<String>();

	/**
	 * Package-private, so sections are created only within this package.
	 */
	FileSection(String name) {
		_name = name;
	}

	public String getSectionName() {
		return _name;
	}

	public List<String> getLines() {
		return _lines;
	}
}
