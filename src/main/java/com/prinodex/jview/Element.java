/*
 * Parses an HTML file with Swing's parser into a tree of Element nodes and lays that tree out as
 * PDF text. parseHTML feeds Builder, which nests start tags, text and line breaks under the open
 * element. render then walks the children, packing inline ones into lines, splitting or wrapping
 * those that overflow, and recursing into blocks. Sizes come from one render on a measuring
 * context and are cached in width and height, and every style lookup walks up the parent chain, so
 * the tree must be complete before anything is measured.
 */
package com.prinodex.jview;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.BaseFont;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * One element of an HTML page drawn straight onto the PDF content byte.
 * <p>
 * A plain Element is a block (body, p, div, h1...): its children are laid out in lines from its
 * top left corner down, inline children side by side and wrapped at the right edge of the
 * RenderContext, block children each on lines of their own. y is always the top of what is
 * drawn, in PDF points (growing upward), so each line moves y down by its height.
 * <p>
 * Font, size, colour, alignment and line height come from the element's own "style" attribute
 * and tag, else from its parents.
 */
public class Element {

	static final float DefaultFontSize = 12f;
	/**
	 * HTML font sizes 1 to 7, in points.
	 */
	static final float[] HtmlFontSizes = { 8f, 10f, 12f, 14f, 18f, 24f, 36f };
	/**
	 * These become InlineElement and sit side by side on a line; any other tag except font builds
	 * a block Element.
	 */
	static final List<HTML.Tag> InlineTags = Arrays.asList(HTML.Tag.A, HTML.Tag.B, HTML.Tag.BIG, HTML.Tag.CITE,
			HTML.Tag.CODE, HTML.Tag.DFN, HTML.Tag.EM, HTML.Tag.I, HTML.Tag.KBD, HTML.Tag.S, HTML.Tag.SAMP,
			HTML.Tag.SMALL, HTML.Tag.SPAN, HTML.Tag.STRIKE, HTML.Tag.STRONG, HTML.Tag.SUB, HTML.Tag.SUP,
			HTML.Tag.TT, HTML.Tag.U, HTML.Tag.VAR);
	static final List<HTML.Tag> BoldTags = Arrays.asList(HTML.Tag.B, HTML.Tag.STRONG, HTML.Tag.TH, HTML.Tag.H1,
			HTML.Tag.H2, HTML.Tag.H3, HTML.Tag.H4, HTML.Tag.H5, HTML.Tag.H6);
	static final List<HTML.Tag> ItalicTags = Arrays.asList(HTML.Tag.I, HTML.Tag.EM, HTML.Tag.CITE, HTML.Tag.DFN,
			HTML.Tag.VAR, HTML.Tag.ADDRESS);
	static final List<HTML.Tag> Headings = Arrays.asList(HTML.Tag.H1, HTML.Tag.H2, HTML.Tag.H3, HTML.Tag.H4,
			HTML.Tag.H5, HTML.Tag.H6);
	/**
	 * Indexed like Headings: h1 is 24 points, down to 8 for h6.
	 */
	static final float[] HeadingSizes = { 24f, 18f, 14f, 12f, 10f, 8f };
	/**
	 * Their content is not drawn.
	 */
	static final List<HTML.Tag> HiddenTags = Arrays.asList(HTML.Tag.HEAD, HTML.Tag.TITLE, HTML.Tag.STYLE,
			HTML.Tag.SCRIPT);

	/**
	 * The tag's attributes, "style" included.
	 */
	protected AttributeSet attributes = SimpleAttributeSet.EMPTY;
	private HTML.Tag tag;
	/**
	 * Set by add. It is null only for the root, which ends every lookup up the tree.
	 */
	Element parent;
	/**
	 * In document order, which is the order render lays them out.
	 */
	List<Element> children = new ArrayList<Element>();
	/**
	 * Set by render; below 0 until then.
	 */
	private float width = -1;
	private float height = -1;

	protected Element() {
	}

	/**
	 * A copy with the same tag, attributes and parent, without children or size.
	 */
	protected Element(Element element) {
		// Shares the attribute set instead of copying it, so both elements see the same style.
		tag = element.tag;
		attributes = element.attributes;
		parent = element.parent;
	}

	/**
	 * Reads an HTML file into a tree of elements.
	 */
	public static HTMLFileElement parseHTML(File file) throws IOException {
		HTMLFileElement page = new HTMLFileElement();
		// Read as UTF-8 whatever the page declares; the final true passed to parse also makes the
		// parser ignore the charset of any meta tag.
		Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			new ParserDelegator().parse(reader, new Builder(page), true);
		} finally {
			reader.close();
		}
		return page;
	}

	/**
	 * Builds the element tree from the parser's calls.
	 */
	static class Builder extends HTMLEditorKit.ParserCallback {
		Element current;
		/**
		 * Depth inside head, title, style and script. While it is above 0, nothing is added,
		 * nested hidden tags included.
		 */
		int hidden = 0;

		Builder(Element root) {
			current = root;
		}

		@Override
		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			if (HiddenTags.contains(t)) {
				hidden++;
			}
			if (hidden > 0) {
				return;
			}
			Element e;
			// Font tags get their own class and other inline tags get InlineElement; everything
			// else, unknown tags included, is a block.
			if (t == HTML.Tag.FONT) {
				e = new FontElement();
			} else if (InlineTags.contains(t)) {
				e = new InlineElement();
			} else {
				e = new Element();
			}
			e.setTag(t);
			e.attributes = a.copyAttributes();
			current.add(e);
			// The new element becomes the parent of what follows until its end tag.
			current = e;
		}

		@Override
		public void handleEndTag(HTML.Tag t, int pos) {
			if (HiddenTags.contains(t)) {
				hidden--;
				return;
			}
			if (hidden > 0) {
				return;
			}
			// close the innermost open element of this tag, and any left open inside it
			for (Element e = current; e != null; e = e.parent) {
				// When no open element has this tag, as with a stray end tag, nothing is closed;
				// when the matching element has no parent, it stays current.
				if (e.tag == t) {
					if (e.parent != null) {
						current = e.parent;
					}
					return;
				}
			}
		}

		@Override
		public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			// Of the simple tags only br is kept, as a childless block that ends the current line;
			// img, hr and the others are dropped.
			if (hidden == 0 && t == HTML.Tag.BR) {
				Element e = new Element();
				e.setTag(t);
				e.attributes = a.copyAttributes();
				current.add(e);
			}
		}

		@Override
		public void handleText(char[] data, int pos) {
			if (hidden > 0) {
				return;
			}
			// Each text run the parser reports becomes one TextElement child of the open element.
			TextElement e = new TextElement(new String(data));
			e.setTag(HTML.Tag.CONTENT);
			current.add(e);
		}
	}

	void add(Element child) {
		child.parent = this;
		children.add(child);
	}

	public HTML.Tag getTag() {
		return tag;
	}

	public void setTag(HTML.Tag tag) {
		this.tag = tag;
	}

	/**
	 * Draws the element with its top left corner at (x, y).
	 */
	public void draw(RenderContext rc, float x, float y) {
		drawInternal(rc, x, y);
	}

	/**
	 * Draws the element at (x, y) once the layout has placed it there.
	 */
	public void drawInternal(RenderContext rc, float x, float y) {
		render(rc, x, y);
	}

	/**
	 * Lays the children out in lines from (x, y) down, draws them when rc is drawing, and sets
	 * this element's width and height.
	 */
	public void render(RenderContext rc, float x, float y) {
		Deque<Element> queue = new ArrayDeque<Element>(children);
		List<Element> line = new ArrayList<Element>();
		// top moves down as lines are placed, while y stays the element's top for the height
		// worked out at the end.
		float top = y;
		float lineWidth = 0;
		float maxWidth = 0;
		// room runs from x to the right end of the context, so children at the same x share it.
		float room = rc.getXEnd() - x;

		while (!queue.isEmpty()) {
			Element e = queue.pop();
			boolean lineDone;
			if (e.isBlock()) {
				// Example: with two br in a row, the first ends the pending line, and the second
				// finds the line empty and moves top down by 1.2 font sizes.
				if (e.getTag() == HTML.Tag.BR && line.isEmpty()) {
					// a break on an empty line leaves an empty line
					top -= e.getFontSize() * 1.2f;
					continue;
				}
				maxWidth = Math.max(maxWidth, lineWidth);
				// A block first flushes the pending inline line, then renders below it at the same
				// x and moves top below its own height.
				top = drawLine(rc, line, x, top);
				lineWidth = 0;
				if (e.getTag() != HTML.Tag.BR) {
					e.render(rc, x, top);
					maxWidth = Math.max(maxWidth, e.width);
					top -= e.height;
				}
				continue;
			}

			float w = e.getWidth(rc);
			// Inline elements are added while their widths fit: with room 100, widths 40 and 50
			// share a line, and a third element of width 20 overflows.
			if (lineWidth + w <= room) {
				line.add(e);
				lineWidth += w;
				lineDone = false;
			} else {
				// An overflowing element is split when it can be, and is asked for a part that
				// fits the rest of the line.
				Element first = e.isSplittable() ? e.split(rc, room - lineWidth, queue) : null;
				if (first != null && lineWidth + first.getWidth(rc) <= room) {
					// the rest, now at the head of the queue, starts the next line
					line.add(first);
					lineWidth += first.getWidth(rc);
				} else if (first != null) {
					// the first part is still too wide: it goes back before the rest, to be tried
					// again on a new line or split again
					queue.push(first);
				} else if (!line.isEmpty()) {
					// It cannot be split and the line already has content, so it is retried first
					// on the next line.
					queue.push(e);
				} else {
					// wider than a line and not to be split: it gets a line of its own
					line.add(e);
					lineWidth += w;
				}
				// A non-empty line is ended now, whichever branch was taken.
				lineDone = !line.isEmpty();
			}
			if (lineDone) {
				maxWidth = Math.max(maxWidth, lineWidth);
				top = drawLine(rc, line, x, top);
				lineWidth = 0;
			}
		}
		maxWidth = Math.max(maxWidth, lineWidth);
		// Flushes the last line; drawLine with an empty list returns top unchanged.
		top = drawLine(rc, line, x, top);

		setWidth(maxWidth);
		// PDF y grows upward, so the height is the start minus the point where the last line
		// ended.
		setHeight(y - top);
	}

	/**
	 * Draws one line of inline elements from (x, top), their bottoms lined up, empties the list
	 * and returns the top of the next line.
	 */
	private static float drawLine(RenderContext rc, List<Element> line, float x, float top) {
		float lineHeight = 0;
		for (Element e : line) {
			// The line height is that of the tallest element. Example: heights 10 and 14 give 14,
			// and the 10-high element is drawn 4 lower so that both bottoms meet.
			lineHeight = Math.max(lineHeight, e.getHeight(rc));
		}
		// A measuring context only sums heights, so the same render code serves both measuring and
		// drawing.
		if (rc.isDrawing()) {
			for (Element e : line) {
				e.drawInternal(rc, x, top - (lineHeight - e.getHeight(rc)));
				x += e.getWidth(rc);
			}
		}
		line.clear();
		return top - lineHeight;
	}

	/**
	 * @return true when the element starts and ends a line of its own
	 */
	public boolean isBlock() {
		// Plain elements are always blocks; subclasses may override this.
		return true;
	}

	/**
	 * @return true when split() can break the element into two lines
	 */
	protected boolean isSplittable() {
		return false;
	}

	/**
	 * Breaks the element so that its first part fits availableWidth: the rest goes to the head of
	 * drawingQueue, and the first part is returned. Null when nothing fits.
	 */
	protected Element split(RenderContext rc, float availableWidth, Deque<Element> drawingQueue) {
		return null;
	}

	/**
	 * The width, measured (with render on a measuring context) when not yet known.
	 */
	protected float getWidth(RenderContext rc) {
		// Measured at most once: later calls return the cached value, even if the context differs.
		if (width < 0) {
			measure(rc);
		}
		return width;
	}

	protected float getHeight(RenderContext rc) {
		if (height < 0) {
			measure(rc);
		}
		return height;
	}

	private void measure(RenderContext rc) {
		try {
			// Renders at (0, 0) on a measuring context with this element's font and size; render
			// sets width and height as a side effect.
			render(rc.measuring(getFont(), getFontSize()), 0, 0);
		} catch (DocumentException e) {
			// Font errors are rethrown unchecked because getWidth and getHeight declare no checked
			// exceptions.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	protected void setWidth(float width) {
		this.width = width;
	}

	protected void setHeight(float height) {
		this.height = height;
	}

	/**
	 * The value of a CSS property in the "style" attribute of this element or, failing that, of
	 * the nearest parent that sets it; null when none does.
	 */
	protected String getStyle(String name) {
		for (Element e = this; e != null; e = e.parent) {
			String value = e.getOwnStyle(name);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	private String getOwnStyle(String name) {
		Object style = attributes.getAttribute(HTML.Attribute.STYLE);
		if (style == null) {
			return null;
		}
		// Example: the style "color: red; font-size: 14pt" gives "14pt" for font-size. The name is
		// matched with case ignored, and the first matching declaration wins.
		for (String declaration : style.toString().split(";")) {
			int colon = declaration.indexOf(':');
			// A declaration with no name before its colon is skipped.
			if (colon > 0 && declaration.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return declaration.substring(colon + 1).trim();
			}
		}
		return null;
	}

	/**
	 * The font size in points: from a "font-size" style (pt, px or a plain number), a font tag's
	 * size (1 to 7, or +n/-n from 3) or a heading tag, of this element or the nearest parent with
	 * one; else 12.
	 */
	protected float getFontSize() {
		for (Element e = this; e != null; e = e.parent) {
			String style = e.getOwnStyle("font-size");
			if (style != null) {
				try {
					String s = style.toLowerCase();
					if (s.endsWith("px")) {
						// Pixels count as 0.75 points each, so "16px" gives 12.
						return Float.parseFloat(s.substring(0, s.length() - 2).trim()) * 0.75f;
					}
					if (s.endsWith("pt")) {
						s = s.substring(0, s.length() - 2).trim();
					}
					// "14pt" and "14" both give 14. Anything else, such as "larger" or "1.2em",
					// fails to parse and is passed over.
					return Float.parseFloat(s);
				} catch (NumberFormatException ex) {
					// not a size this understands: the parents decide
				}
			}
			Object size = e.attributes.getAttribute(HTML.Attribute.SIZE);
			if (size != null && e.tag == HTML.Tag.FONT) {
				try {
					String s = size.toString().trim();
					// Relative sizes count from 3: "+2" gives 5 (18 points) and "-1" gives 2 (10
					// points). Results are clamped to 1..7.
					int n = s.startsWith("+") || s.startsWith("-") ? 3 + Integer.parseInt(s.replace("+", ""))
							: Integer.parseInt(s);
					return HtmlFontSizes[Math.max(1, Math.min(7, n)) - 1];
				} catch (NumberFormatException ex) {
					// ignored as above
				}
			}
			// Within one element, a style wins over a font size, which wins over a heading; only
			// then is the parent asked.
			int heading = Headings.indexOf(e.tag);
			if (heading >= 0) {
				return HeadingSizes[heading];
			}
		}
		return DefaultFontSize;
	}

	/**
	 * One of the PDF base fonts (Helvetica, Courier or Times, by font-family style or font face),
	 * bold and italic as the tags and styles say. A font of that name in CmdFont's current fonts is
	 * used, else it is created.
	 */
	protected BaseFont getFont() throws DocumentException, IOException {
		String family = null;
		// The nearest element with a font-family style or a font face decides the family.
		for (Element e = this; e != null && family == null; e = e.parent) {
			family = e.getOwnStyle("font-family");
			if (family == null && e.tag == HTML.Tag.FONT && e.attributes.getAttribute(HTML.Attribute.FACE) != null) {
				family = e.attributes.getAttribute(HTML.Attribute.FACE).toString();
			}
		}
		family = family == null ? "" : family.toLowerCase();

		boolean bold = isBold();
		boolean italic = isItalic();
		String name;
		// Matched by substring in this order, so "monospace" gives Courier, "serif" gives Times,
		// and "sans-serif" or anything unmatched gives Helvetica.
		if (family.contains("courier") || family.contains("mono")) {
			name = bold ? (italic ? BaseFont.COURIER_BOLDOBLIQUE : BaseFont.COURIER_BOLD)
					: (italic ? BaseFont.COURIER_OBLIQUE : BaseFont.COURIER);
		} else if (family.contains("times") || (family.contains("serif") && !family.contains("sans"))) {
			name = bold ? (italic ? BaseFont.TIMES_BOLDITALIC : BaseFont.TIMES_BOLD)
					: (italic ? BaseFont.TIMES_ITALIC : BaseFont.TIMES_ROMAN);
		} else {
			name = bold ? (italic ? BaseFont.HELVETICA_BOLDOBLIQUE : BaseFont.HELVETICA_BOLD)
					: (italic ? BaseFont.HELVETICA_OBLIQUE : BaseFont.HELVETICA);
		}
		// Reusing a font already loaded by CmdFont avoids creating a second BaseFont of the same
		// name.
		for (BaseFont font : CmdFont.getCurrentFonts()) {
			if (name.equals(font.getPostscriptFontName())) {
				return font;
			}
		}
		return BaseFont.createFont(name, JViewMain.Encoding, JViewMain._imbed);
	}

	private boolean isBold() {
		for (Element e = this; e != null; e = e.parent) {
			String weight = e.getOwnStyle("font-weight");
			if (weight != null) {
				// The nearest font-weight decides, even against a bold tag above it: "normal"
				// under b is not bold, while "600" and "bolder" are bold.
				return weight.startsWith("bold") || weight.matches("[6-9]00");
			}
			if (BoldTags.contains(e.tag)) {
				return true;
			}
		}
		return false;
	}

	private boolean isItalic() {
		for (Element e = this; e != null; e = e.parent) {
			String style = e.getOwnStyle("font-style");
			if (style != null) {
				// Compared exactly, so "Italic" with a capital counts as not italic and still ends
				// the search.
				return style.equals("italic") || style.equals("oblique");
			}
			if (ItalicTags.contains(e.tag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The colour of a "color" style or a font tag's color, of this element or the nearest parent
	 * with one that FontElement.parseColor knows; else black.
	 */
	protected BaseColor getColor() {
		for (Element e = this; e != null; e = e.parent) {
			// A style colour is tried before the font tag's color attribute on the same element.
			BaseColor color = FontElement.parseColor(e.getOwnStyle("color"));
			if (color == null && e.tag == HTML.Tag.FONT) {
				Object c = e.attributes.getAttribute(HTML.Attribute.COLOR);
				color = c == null ? null : FontElement.parseColor(c.toString());
			}
			if (color != null) {
				// opaque: parseColor leaves alpha 0 for hex and some named colours
				return new BaseColor(color.getRGB() | 0xFF000000);
			}
		}
		return BaseColor.BLACK;
	}

	/**
	 * The alignment from a "text-align" style or an align attribute, of this element or the
	 * nearest parent with one: 1 center, 2 right, else 0 left (iText's ALIGN_ values).
	 */
	protected int getTextAlign() {
		for (Element e = this; e != null; e = e.parent) {
			// A text-align style is tried before the align attribute, which is read from any tag,
			// not just font.
			Object align = e.getOwnStyle("text-align");
			if (align == null) {
				align = e.attributes.getAttribute(HTML.Attribute.ALIGN);
			}
			if (align != null) {
				String a = align.toString().trim().toLowerCase();
				// "justify" and any other value give left.
				return a.equals("center") ? 1 : a.equals("right") ? 2 : 0;
			}
		}
		return 0;
	}
}
