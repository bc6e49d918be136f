/*
 * Renders an HTML file into the PDF page as a block of the size given by the "width" and "height"
 * properties, with an optional "background" colour. writeToAcrobat works out the page position and
 * hands off to renderFile. renderFile writes a copy of the HTML with enlarged font sizes and loads
 * it into a Swing rich-text editor. It then draws the editor four times larger than the page area
 * into an iText Graphics2D that is scaled back down. The font chosen by findBestFont decides
 * whether text is drawn as shapes or through a font mapper.
 */
package com.prinodex.jview;

import com.itextpdf.awt.DefaultFontMapper;
import com.itextpdf.awt.FontMapper;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.prinodex.share.HolterRichTextEditor;
import com.prinodex.share.HolterRichTextPrintControl;
import com.prinodex.share.LayoutUtils;
import com.prinodex.share.NMLogger;
import com.prinodex.share.S;
import com.prinodex.share.UnicodeUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.html.HTMLDocument;

public class CmdHTMLFile extends CmdObjectBase {

	static NMLogger logger = new NMLogger(CmdHTMLFile.class);
	/**
	 * HTML source to render; writeToAcrobat does nothing when this file does not exist at render
	 * time.
	 */
	private File file;

	public CmdHTMLFile(short x, short y, File htmlFile, Properties props) {
		super(x ,y , props);
		file = htmlFile;
	}


	@Override
	void dump(C0 c0) {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'dump'");
		S.debug(this + " html file " + file + " at " + _x +", "+_y);
	}
	/* (non-Javadoc)
	 * @see com.prinodex.jview.Cmd#writeToAcrobat(com.prinodex.jview.JViewContext)
	 */
	@Override                                      
	void writeToAcrobat(JViewContext context) throws Exception {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'writeToAcrobat'");
		// Both coordinates go from command units to PDF units, and y is also mapped through
		// E.yPos; the result is the block's top-left corner passed to renderFile.
		float x = E.cmdCoordsToPDFCoords(_x);
		float y = E.yPos(E.cmdCoordsToPDFCoords(_y));

		if(!file.exists()) return;
		String sWidth = props.getProperty("width");
		String sHeight = props.getProperty("height");
		
		// The size properties are parsed by LayoutUtils.parseLength with 612 and 792 as the
		// fallback arguments, and then truncated to whole points.
		int width = (int) LayoutUtils.parseLength(sWidth,  612);
		int height = (int) LayoutUtils.parseLength(sHeight,  792);

		String sColor = props.getProperty("background");
		BaseColor c = null;
		// An empty or absent "background" leaves c null, and renderFile then makes the editor
		// non-opaque.
		if(sColor != null && !sColor.equals("")) {
			c = FontElement.parseColor(sColor);
		}
		
		// The height is passed again as renderFile's pageHeight argument.
		renderFile(file, x, y, width, height, c, height);

	}
	
	/**
	 * Writes a copy of the given file with font sizes multiplied by scale.
	 * Returns the original file if the copy can't be written.
	 */
	private static File getHackedFile(File file, int scale){
		
		// The copy sits beside the source with the last extension replaced, e.g. "report.html"
		// becomes "report.large.html", and "notes" (no dot) becomes "notes.large.html".
		String s = file.getName();
		String basename = s;
		int i = s.lastIndexOf('.');
		if(i >= 0) basename = s.substring(0, i);
		File newFile = new File(file.getParentFile(), basename + ".large.html");
		
		// On an IOException the unmodified source is rendered instead, so font enlargement and the
		// span conversion are lost but rendering still proceeds.
		try {
			hackFile(file, newFile, scale);
			return newFile;
		} catch (IOException e) {
			return file;
		}
		
		
	}

	/**
	 * Matches CSS sizes in whole points only, e.g. "font-size: 10pt" or "font-size:10 pt";
	 * fractional sizes or other units are left unchanged.
	 */
	static Pattern sizePattern = Pattern.compile("font-size:\\s*(\\d+)\\s*pt");
	/**
	 * Matches only the exact form <font size="N"> with double quotes and no other attributes.
	 */
	static Pattern inlineSizePattern = Pattern.compile("<font size=\"(\\d+)\">");
	static Pattern inlineSizeEnd = Pattern.compile("</font>");
	/**
	 * Each line is passed through the three converters in order: CSS point sizes, then opening
	 * font tags, then closing font tags. Each is written back with "\n", so the copy uses Unix
	 * line endings whatever the source used.
	 */
	private static void hackFile(File sourceFile, File newFile, int scale) throws IOException {

		BufferedReader reader = new BufferedReader(new FileReader(sourceFile));
		FileWriter writer = new FileWriter(newFile);
		
		String line;
		while(null != (line = reader.readLine())) {
			line = convertFontSize(scale, line);
			line = convertInlineFont(scale, line);
			line = convertInlineFontEnd(scale, line);
			
			writer.append(line);
			writer.append("\n");
		}
		
		reader.close();
		writer.close();
	}

	/**
	 * Every closing </font> becomes </span>, matching the spans that convertInlineFont creates for
	 * size-only font tags.
	 */
	private static String convertInlineFontEnd(int scale, String line) {
		Matcher m = inlineSizeEnd.matcher(line);
		StringBuffer sb = new StringBuffer();
		while(m.find()){
			m.appendReplacement(sb, "</span>");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Turns each <font size="N"> into a span whose class is font-size-<getSize()>. renderFile adds
	 * a stylesheet rule for every such class at getSize() * scale points. Sizes 1, 3 and 4 map to
	 * Small, Normal and Large, and every other size falls back to Normal.
	 */
	private static String convertInlineFont(int scale, String line) {
		Matcher m = inlineSizePattern.matcher(line);
		StringBuffer sb = new StringBuffer();
		while(m.find()){
			
			int existingFontSize = Integer.parseInt(m.group(1));
			HolterRichTextEditor.ESize size;
			switch(existingFontSize){
			
				case 1:
					size = HolterRichTextEditor.ESize.Small;
					break;
				case 3:
					size = HolterRichTextEditor.ESize.Normal;
					break;
				case 4:
					size = HolterRichTextEditor.ESize.Large;
					break;
				default:
					size = HolterRichTextEditor.ESize.Normal;
					
			}
			
			m.appendReplacement(sb, "<span class='font-size-"+size.getSize()+"'>");
			
		}
		m.appendTail(sb);
		return sb.toString();
		
		
	}

	/**
	 * Multiplies each matched point size by scale, e.g. with scale 4 "font-size: 10pt" is
	 * rewritten as "font-size: 40 pt".
	 */
	private static String convertFontSize(int scale, String line) {
		Matcher m = sizePattern.matcher(line);
		StringBuffer sb = new StringBuffer();
		
		while(m.find()){
			int existingFontSize = Integer.parseInt(m.group(1));
			m.appendReplacement(sb, "font-size: "+(existingFontSize * scale)+" pt");
		}
		
		m.appendTail(sb);
		
		return sb.toString();
	}

	public static void renderFile(File htmlFile, float x, float y, int width, int height, BaseColor c, int pageHeight) throws MalformedURLException, IOException, InterruptedException {

		// Content is laid out and drawn at four times the target size and scaled back by 1/scale
		// at draw time. The same factor enlarges the font sizes in the rewritten file and the
		// stylesheet rules.
		int scale = 4;

		HolterRichTextEditor editor = new HolterRichTextPrintControl();
		if(c == null){
			editor.setOpaque(false);
		}
		
		File hackedFile = getHackedFile(htmlFile, scale);
		URL url = new URL("file","localhost",hackedFile.getPath());
		// The page must be loaded before the stylesheet rules are added and before getText reads
		// the content back.
		editor.setPage(url);
		
		HTMLDocument htmlDocument = (HTMLDocument) editor.getDocument();
		for(HolterRichTextEditor.ESize size : HolterRichTextEditor.ESize.values()){
			// E.g. a size whose getSize() is 12 gets the rule ".font-size-12 { font-size: 48pt }".
			String rule = ".font-size-"+size.getSize()+" { font-size: "+(size.getSize() * scale)+"pt }";
			htmlDocument.getStyleSheet().addRule(rule);
		}
		String s = editor.getText();
		// Drops the semicolon from a numeric character reference that is directly followed by a
		// period before unescaping, e.g. "&#65;." becomes "&#65.".
		s = s.replaceAll("&#(\\d+);\\.", "&#$1.");
		s = UnicodeUtils.instance.unescape(s);
		// Putting the unescaped text back into the editor means findBestFont and the rendering
		// both see the literal characters.
		editor.setText(s);
		
		BaseFont bestFont = findBestFont(s);

		PrintHackDialog printDialog = new PrintHackDialog(); 
		// E.g. a 612 x 792 block renders at 2448 x 3168 before being scaled down.
		int renderWidth = (width * scale);
		int renderHeight = (height * scale);
		Dimension preferredSize = new Dimension(renderWidth,renderHeight);
		editor.setPreferredSize(preferredSize);
		printDialog.addPrintable(editor);
		printDialog.prepare();

		PdfContentByte cb = JViewMain._contentByte;
		cb.saveState();
		cb.setColorFill(BaseColor.GRAY);
		// Moves the PDF origin to x, and to y minus the enlarged height.
		cb.transform(AffineTransform.getTranslateInstance(x, y - (height * scale)));
		editor.setSize(preferredSize);
		Graphics2D g2;
		// When no current font covers every character, createGraphicsShapes draws the text as
		// vector outlines rather than as PDF text.
		if(null == bestFont) {
			g2 = cb.createGraphicsShapes(renderWidth,renderHeight);
		} else{
			g2 = cb.createGraphics(renderWidth,renderHeight, getFontMapper(false));
		}
		
		// render at the enlarged size, then scale back down to page size
		g2.scale(1.0/scale, 1.0/scale);
		double swingBugWidthHack = (.98);
		g2.scale(swingBugWidthHack,swingBugWidthHack);
		
		if(c != null) editor.setBackground(new Color(c.getRGB()));
		
		logger.debug("Printing image");
		printDialog.setVisible(true);
		editor.print(g2);
		// Waits 200 ms after print before the graphics object and dialog are disposed.
		Thread.sleep(200);
		logger.debug("Done with image print.  Disposing of graphics object");
		g2.dispose();
		printDialog.dispose();
		// Restores the content-byte state saved before the transform, so later commands are not
		// affected by the translation or the gray fill.
		cb.restoreState();
	}

	/**
	 * Returns the first font from CmdFont.getCurrentFonts that can show every character of s, or
	 * null when none can.
	 */
	private static BaseFont findBestFont(String s) {
		List<BaseFont> possibleFonts = CmdFont.getCurrentFonts();
		for(BaseFont font : possibleFonts){
			
			if(fontHasAllChars(font, s)) return font;
		}
		return null;
	}

	/**
	 * A single missing character rejects the font, so for an empty string the first font in the
	 * list is chosen.
	 */
	private static boolean fontHasAllChars(BaseFont font, String s) {
		for(char c : s.toCharArray()){
			if(!font.charExists(c)) return false;
		}
		
		return true;
	}


	/**
	 * With useChineseFont true, every AWT font maps to the STSong-Light CJK font. If creating it
	 * throws, the stack trace is printed and the default mapping is kept. renderFile passes false,
	 * so the default mapping from DefaultFontMapper is used.
	 */
	private static FontMapper getFontMapper(final boolean useChineseFont) {

        class PdfMapper extends DefaultFontMapper {



            @Override
            public BaseFont awtToPdf(Font awtFont) {

                BaseFont font = super.awtToPdf(awtFont);

                try {

                    if(useChineseFont){
                        font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

                return font;

            }

        }

        return new PdfMapper();

    }


}
