package com.prinodex.jview;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.BaseFont;

import java.io.IOException;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A non-block element that draws one string on one line and can be split at whitespace when it
 * does not fit.
 */
public class TextElement extends Element
	{
	static Logger	logger	= Logger.getLogger(TextElement.class.getName());
	private String	text;									// text to be drawn in this element

	protected TextElement(String text)
		{
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'TextElement'");
		if (null == text)
			throw new NullPointerException("Cannot have null text");
		this.text = text;
		}

	public TextElement(TextElement textElement, String text)
		{
		super(textElement);
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'TextElement'");
		if (null == text)
			throw new NullPointerException("Cannot have null text");
		this.text = text;
		}

	@Override
	public void render(RenderContext rc, float x, float y)
		{
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'render'");
		BaseFont		bfont	= null;
		try {
			float fontSize = getFontSize();
			bfont = getFont();
			float fontDescent = bfont.getFontDescriptor(BaseFont.DESCENT, fontSize);
			float fontAscent = bfont.getFontDescriptor(BaseFont.ASCENT, fontSize);

			// DESCENT is normally negative in iText, so this is the full glyph height; for
			// example, ascent 8 and descent -2 give 10.
			float fontHeight = fontAscent - fontDescent;

			float lineHeight = getLineHeight(fontHeight);

			int alignment = getTextAlign();

			/*
			 * If the current RenderContext is drawing we will display the text.
			 */
			if (rc.isDrawing()) {

				JViewMain._contentByte.beginText();
				JViewMain._contentByte.setFontAndSize(bfont, fontSize);
				JViewMain._contentByte.setColorFill(getColor());
				// Alignment 0, 1 and 2 match iText's ALIGN_LEFT, ALIGN_CENTER and ALIGN_RIGHT. Any
				// other value draws nothing, but the size is still set.
				switch (alignment) {
					case 0: // left
						// Left text starts at x; centre and right use the context bounds instead.
						// Because descent is negative, the baseline sits above the line bottom: y
						// 700, line height 12, descent -2 give 690.
						JViewMain._contentByte.showTextAligned(alignment, text, x, y - lineHeight - fontDescent, 0);
						break;
					case 1: // center
						float centerOfBoundingBox = rc.getXStart() + (rc.getXEnd() - rc.getXStart()) / 2f;
						JViewMain._contentByte.showTextAligned(alignment, text, centerOfBoundingBox, y - lineHeight - fontDescent, 0);
						break;
					case 2: // right
						float rightEdgeOfBoundingBox = rc.getXEnd();
						JViewMain._contentByte.showTextAligned(alignment, text, rightEdgeOfBoundingBox, y - lineHeight - fontDescent, 0);
						break;
				}
				JViewMain._contentByte.endText();
			}

			// setting text's size
			setHeight(lineHeight);
			// Width and height are set on every pass, drawing or not, so a measuring pass yields
			// the same layout.
			float effectiveStringWidth = rc.getEffectiveStringWidth(text, true);
			setWidth(effectiveStringWidth);
			} catch (DocumentException e) {
			e.printStackTrace();
			} catch (IOException e) {
			e.printStackTrace();
			}
		}

	private float getLineHeight(float fontHeight)
		{
		String lineHeightValue = getStyle("line-height");
		// With no style the line height is 1.2 times the font height (10 gives 12). A
		// "line-height" style is a unitless multiplier ("1.5" gives 15); a non-numeric value
		// throws NumberFormatException.
		float lineHeight = fontHeight * 1.2f;
		if (lineHeightValue != null)
			lineHeight = Float.valueOf(lineHeightValue) * fontHeight;
		return lineHeight;
		}

	@Override
	public void drawInternal(RenderContext rc, float x, float y)
		{
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'drawInternal'");
		render(rc, x, y);
		}

	@Override
	protected Element split(RenderContext rc, float availableWidth, Deque<Element> drawingQueue)
		{
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'split'");
		// The greedy (.*) breaks at the last whitespace run. The trailing, possibly partial, word
		// moves to the next line; group 2 is empty if the candidate ends in whitespace.
		Pattern trailingWordPattern = Pattern.compile("(.*)\\s+(\\S*)$");

		// check this against the available size
		float myWidth = getWidth(rc);

		// Estimates the characters that fit in proportion to width; for example, 100 chars, width
		// 400 and 150 available give 37.
		int startChar = (int)((text.length() * availableWidth) / myWidth);
		if (startChar < 1) // not even one char fits
			return null;

		/*
		 * Estimate the length of the line to fit.
		 */
		String splitCandidate = text.substring(0, startChar);

		/* watch out for words */
		Matcher m = trailingWordPattern.matcher(splitCandidate);
		if (!m.find()) // If there are no words here I'm not going to split it
			return null;
		int cEnd = m.end(1);
		int cNextStart = m.start(2);
		// Create a new one with what is left and put it back in the queue
		String substring = text.substring(cNextStart);
		// push adds to the front of the deque, so the remainder is drawn next. It takes this
		// element's settings through the copy constructor.
		Element te = new TextElement(this,substring);
		te.setTag(getTag());
		drawingQueue.push(te);

		// now the content before the split word
		String substring2 = text.substring(0, cEnd);
		// The first part stops before the whitespace run; that whitespace is dropped from both
		// parts.
		te = new TextElement(this, substring2);
		te.setTag(getTag());

		return te; // Return the first part of the content
		}

	@Override
	protected boolean isSplittable()
		{
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'isSplittable'");
		return true;
		}

	@Override
	public boolean isBlock()
		{
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'isBlock'");

		return false;
		}

	}
