package com.prinodex.jview;

import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;

public class RegularTextChunk extends Chunk {

	BaseFont font;
	public RegularTextChunk(BaseFont lastFont, String chunk) {
		super(chunk);
		this.font = lastFont;
	}
	@Override
	public void draw(ContentByteWrapper cb, float x, float y) {
		// Set the font before drawing or measuring, so the text is shown in this chunk's font.
		cb.init(font);
		cb.showTextAligned(PdfContentByte.ALIGN_LEFT, text, x, y, 0);
	}

	@Override
	protected float calculateHeight(ContentByteWrapper cb) {
		// Height is not used for text; it is always 0.
		return 0;
	}

	@Override
	protected float calculateWidth(ContentByteWrapper cb) {
		cb.init(font);
		return cb.getEffectiveStringWidth(text, true);
	}

}
