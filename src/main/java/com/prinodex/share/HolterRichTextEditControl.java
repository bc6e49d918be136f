/*
 * Adds sizing and loading to HolterRichTextEditor. Sizes are given either in pixels or in
 * characters, the latter converted through the font metrics, and a plain text file is turned into
 * HTML paragraphs before setText.
 */
package com.prinodex.share;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The rich text editor of the verbal summary and comment tabs.
 */
public class HolterRichTextEditControl extends HolterRichTextEditor {
	private static final long serialVersionUID = 1L;

	/**
	 * Inserts text at the caret, replacing any selection.
	 */
	public void insertText(String text) {
		insert(text);
	}

	/**
	 * Sizes the editor to hold cols characters across and rows lines.
	 */
	public void setSizeInChars(int cols, int rows) {
		FontMetrics fm = getFontMetrics(getFont());
		// The width of 'M' stands for every column; e.g. 40 columns with 'M' 9 pixels wide and 20
		// rows 15 pixels high give 360 by 300.
		setSizeLimit(cols * fm.charWidth('M'), rows * fm.getHeight());
	}

	/**
	 * Sizes the editor to the given size in pixels (the text area of the report page) and keeps it
	 * from growing beyond it.
	 */
	public void setSizeLimit(float width, float height) {
		// Sizes are rounded to whole pixels, e.g. 359.6 becomes 360; the minimum size is left
		// alone.
		Dimension d = new Dimension(Math.round(width), Math.round(height));
		setPreferredSize(d);
		setMaximumSize(d);
	}

	/**
	 * Replaces the content with the lines of a plain text file, one paragraph per line.
	 */
	public void loadPlainText(File file) throws IOException {
		StringBuilder sb = new StringBuilder("<html><head></head><body>");
		// FileReader decodes with the platform default charset.
		BufferedReader r = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				// Each line, an empty one included, becomes one paragraph; unescaping comes before
				// html(), so a '<' produced by an escape is still quoted and shows as text.
				sb.append("<p>").append(html(UnicodeUtils.instance.unescape(line))).append("</p>");
			}
		} finally {
			r.close();
		}
		sb.append("</body></html>");
		setText(sb.toString());
	}

	/**
	 * Quotes only &, < and >, which is enough for text inside an element; no attribute values are
	 * built here.
	 */
	private static String html(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
