/*
 * Root of a parsed HTML page, with no behaviour beyond Element's.
 */
package com.prinodex.jview;

/**
 * The page read from an HTML file by Element.parseHTML: the root of its elements, laid out as a
 * block.
 */
public class HTMLFileElement extends Element {

	HTMLFileElement() {
	}
}
