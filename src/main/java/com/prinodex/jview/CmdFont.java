/*
 * Decodes a font-selection record from the command stream and, when written, chooses the PDF fonts
 * that following text will use. The static initializer indexes installed TrueType files by their
 * English Microsoft full name. writeToAcrobat then tries that index, then the _uni table filled by
 * unicode(), then a built-in standard font, and finally appends an Asian fallback font. The chosen
 * list replaces the static currentFonts and the converted height goes to the static _ht, so the
 * most recent font command written governs everything after it. unicode() must run before
 * writeToAcrobat for the _uni path to be taken.
 */
package com.prinodex.jview;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.pdf.BaseFont;
import com.prinodex.share.Key;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class CmdFont extends Cmd {
  static Logger logger = Logger.getLogger(CmdFont.class.getName());
	Font1 _c = new Font1();
  private static final String MicrosoftPlatform = "3";
  private static final String EnglishID = "1033";
	static final String Times = "Times-Roman";
	// these are to be used in calls to address _uni[][]
	static final String[] Fonts 		= {"Arial", "Courier", "Times"};
	static final String[] FontTypes = {"Normal", "Bold", "Italic", "BoldItalic"};
	static final int FontW = 32;
	static final int F_Arial = 0, F_Courier = 1, F_Times = 2;
	static final int T_Norm = 0, T_Bold = 1, T_Italic = 2, T_BoldItalic = 3;

	private static final boolean ReadZeroTerminatedString = true;
	/**
	 * Set by writeToAcrobat in PDF units; because it is static it holds the height of the last
	 * font command written.
	 */
	static int _ht = 8;         // current font hight
  private static final boolean EmbedAsianFont = false; // must be false!
	/**
	 * Replaced, not cleared, by each writeToAcrobat; the first entry is the primary font and a
	 * second entry, when present, is the Asian fallback.
	 */
	static List<BaseFont> currentFonts = new ArrayList<BaseFont>();
  /**
   * Indexed [F_Arial..F_Times][T_Norm..T_BoldItalic]; it stays null unless unicode() finds a
   * usable ini file.
   */
  static BaseFont _uni[][];   // list of objects that can be used
  /**
   * Keys are lowercase full font names such as "arial bold"; a later file with the same name
   * replaces an earlier one.
   */
  static Map<String,BaseFont> fontMap = new HashMap<String,BaseFont>();

  static  {                   // static initialization
    FontFactory.registerDirectories();
    final String fontsDir = System.getenv("windir") + "\\fonts\\";
    File fontsFolder = new File(fontsDir);
    // When the path is not a directory the loop sees an empty array, so fontMap stays empty and
    // newFontLookup never finds a match.
    for(File fontFile:fontsFolder.isDirectory() ? fontsFolder.listFiles() : new File[0])      // iterate installed fonts (none off Windows)
      try {
        if (fontFile.getName().toUpperCase().endsWith(".TTF") ) {
          BaseFont baseFont = BaseFont.createFont(fontFile.getAbsolutePath(), BaseFont.CP1252, BaseFont.EMBEDDED);
          String fullNames[][] = baseFont.getFullFontName();
          // Each row from getFullFontName is read as platform, encoding, language, name; only
          // English Microsoft rows are indexed, so one file may add more than one key.
          for(String[] row:fullNames) {
            String name       = row[3];                             // "Arial", "Arial Black"
            String platformID = row[0];                             // 3=Microsoft
            String language   = row[2];                             // 1033=English
            if ( EnglishID.equals(language) && MicrosoftPlatform.equals(platformID)  )  {
              System.out.println("Font '" + name + "' available");
              fontMap.put(name.toLowerCase(), baseFont);
            }
          }
        }
      } catch (DocumentException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } 
  }
  private static String getFontFilePath(final String fontName) {
    return System.getenv("windir") + "\\fonts\\" + fontName;
  }
  static String[] regularVariations, boldVariations, italicVariations;
  static {
    // Consumed by the nested loops in newFontLookup; the empty string lets the plain family name
    // be tried before the "Regular" form.
    regularVariations = new String[]{"", "Regular"};
    boldVariations = new String[]{"Bold", "Demibold","Heavy"};
    italicVariations = new String[]{"Italic", "Oblique"};
  }
	CmdFont(C0 c0) {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("ENTERING CmdFont");
    }
		DataInputStream in = c0._in;
		byte buf[] = c0._buf;

		try {
			// Fields must be read in exactly this order and width (five shorts, eight bytes, then
			// the name), or every later command in the stream is read out of step.
			_c.height						= c0.readShort();
			_c.width 				= c0.readShort();
			_c.escapement 	= c0.readShort();
			_c.orientation	= c0.readShort();
			_c.weight 					= c0.readShort();
			_c.italic 					= in.readByte();
			_c.underline	= in.readByte();
			_c.strikeOut	= in.readByte();
			_c.charSet		= in.readByte();
			_c.outPrecision=in.readByte();
			_c.clipPrecision 	= in.readByte();
			_c.quality				= in.readByte();
			_c.pitchAndFamily= in.readByte();

			if ( ReadZeroTerminatedString ) {
				int i = 0;
				byte b = 0;
				// Bytes past buf.length are still read and dropped, so the stream stays in step
				// and an over-long name is cut to the buffer size.
				do {
					b = in.readByte();
					if ( i < buf.length )
						buf[i++] = b;
				} while ( b != 0 );		// including trailing null byte
			}
	    _c.name = new String(buf, 0, buf.length).split("\0", 2)[0].trim(); // the shared buffer holds older bytes after the terminator
		} catch (IOException e) {
			S.fatal(e.toString());
		}
	}
  public static List<BaseFont> getCurrentFonts() {
    return currentFonts;
  }
	@Override
	void dump(C0 c0) {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("ENTERING 'dump'");
    }
		S.debug(this + " [" + _c.name + "] " + _c.height);
	}

	@Override
	void writeToAcrobat(JViewContext context) throws Exception {
		// The height is scaled into PDF units and truncated to int.
		_ht = (int) E.cmdCoordsToPDFCoords(_c.height);

    // A fresh list, so a list obtained earlier from getCurrentFonts is left unchanged.
    currentFonts = new ArrayList<BaseFont>(2);
		// Lookup order is installed TrueType by name, then the ini-configured _uni table, then a
		// standard base font; the Asian font is appended in every branch.
		if (newFontLookup()) {
      addAsianFont();
		} else if (_uni != null)  {
      unicodeFontLookup();
      addAsianFont();
		} else {
      defaultFontLookup();
      addAsianFont();
		}
	}

  private boolean newFontLookup() {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("ENTERING 'newFontLookup'");
    }
    final String name = _c.name.toLowerCase();
    final boolean italic = _c.italic != 0;
    // Weights above 400 count as bold, so 400 is regular and 401 is bold.
    final boolean bold = _c.weight > 400;
    // Candidates are tried with the empty regular part first. For example, "Arial" at weight 700
    // with italic set gives "arial bold italic", then "arial bold oblique", then "arial demibold
    // italic", and so on, ending with "arial regular heavy oblique". When neither bold nor italic
    // is set, every candidate is just "arial" or "arial regular".
    for(String regular:regularVariations) {
      for(String boldVar:boldVariations) {
        for(String italicVar:italicVariations) {
          final String fontName = buildFontName(name, regular, bold, boldVar, italic,
              italicVar);
          // Lowercased again because the variation words are capitalized while the fontMap keys
          // are lowercase.
          final BaseFont font = fontMap.get(fontName.toLowerCase());
          if (font != null) {
            // Only the first match is added; returning true makes writeToAcrobat skip the other
            // lookups.
            currentFonts.add(font);
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Joins the parts with single spaces; the bold and italic words are appended only when their
   * flags are set, so a word whose flag is off is ignored.
   */
  private String buildFontName(final String name, String regular, final boolean isBold, String bold, final boolean isItalic, String italic) {
    StringBuilder sb = new StringBuilder();
    sb.append(name);
    if (regular != null && regular.length() > 0) {
      sb.append(" ").append(regular);
    }
    if (isBold) {
      sb.append(" ").append(bold);
    }
    if (isItalic) {
      sb.append(" ").append(italic);
    }
    return sb.toString();
  }
  private void defaultFontLookup() throws DocumentException, IOException {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("ENTERING 'defaultFontLookup'");
    }
    String fontName =   "Courier";                                // default choice
		String  encoding  = BaseFont.CP1252;                          // this has nothing to do with Unicode lookup
		String name = _c.name.toLowerCase();                          // font name
		boolean isItalic = _c.italic != 0;

    // Substring tests on the lowercased name, with Times checked first; a name that matches none
    // of them stays Courier.
    if (name.indexOf("times") > -1) fontName = FontFactory.TIMES_ROMAN;
    else if (name.indexOf("helvetica") > -1) fontName = FontFactory.HELVETICA;
    else if (name.indexOf("arial") > -1) fontName = FontFactory.HELVETICA;
    // For example, "Times New Roman" bold italic becomes "Times-Bold" plus "Italic", which is
    // "Times-BoldItalic". "Arial" bold italic becomes "Helvetica-Bold" plus "Oblique". Plain
    // italic "Courier New" becomes "Courier-Oblique".
    if (_c.weight > 400) {
      if (fontName.equals(FontFactory.TIMES_ROMAN)) fontName = "Times-Bold"; 
      else fontName += "-Bold";
      if (isItalic) fontName += fontName.startsWith("Times") ? "Italic" : "Oblique";
    } else if (isItalic) {
      if (fontName.equals(FontFactory.TIMES_ROMAN)) fontName = "Times-Italic"; 
      else fontName += "-Oblique";
    }
    // Failures from createFont are not caught here and pass out of writeToAcrobat.
    currentFonts.add(BaseFont.createFont(fontName,
        encoding,
        JViewMain._imbed));
  }
  private static final boolean HAVE_ASIAN_FONT_SUPPORT = true;
  boolean haveTriedAsianFont = false;
  private void addAsianFont() {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("ENTERING 'addAsianFont'");
    }
    // The flag belongs to the command object, so each instance makes at most one attempt.
    if (haveTriedAsianFont) {
      return;
    }
    haveTriedAsianFont = true;
    if (HAVE_ASIAN_FONT_SUPPORT) {
      // Any Throwable, including a missing font resource, is only reported and leaves currentFonts
      // holding just the primary font.
      try {
        currentFonts.add(BaseFont.createFont("STSong-Light", "UniGB-UCS2-H",
            EmbedAsianFont));

      } catch (Throwable e) {
        System.err
            .println("Chinese font not available.  Ensure iTextAsian.jar is available");
      }
    }
  }

	void unicodeFontLookup() {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("ENTERING 'unicodeFontLookup'");
    }
		String  name		= _c.name.toLowerCase();
		boolean isItalic = _c.italic != 0;
		int			font    = F_Courier;


		// Same name mapping as in defaultFontLookup, but it yields a row index into _uni.
		if      (name.indexOf("times") > -1) font = F_Times;
		else if (name.indexOf("helvetica") > -1) font = F_Arial;
		else if (name.indexOf("arial") > -1) font = F_Arial;
		
		// Bold picks T_BoldItalic or T_Bold by the italic flag; for example, weight 700 without
		// italic picks column T_Bold, which is 1.
		if ( _c.weight > 400 ) {				// trick, but works rather well
			currentFonts.add(_uni[font][isItalic ? T_BoldItalic : T_Bold]);
		} else if ( isItalic )
      currentFonts.add(_uni[font][T_Italic]);
    else 
      currentFonts.add(_uni[font][T_Norm]);
	}

	static void unicode () {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("ENTERING 'unicode'");
    }
		// The ini file is chosen by the current language from S.lang() and is looked up under the
		// work directory.
		String fname = "ini/" + S.lang() + ".ini"; 
		Key ini = new Key(S.dirWork(), fname, Key.KST.KnoZip);
		String fontFolder;
		// Returning here leaves _uni null, so writeToAcrobat falls through to defaultFontLookup.
		if ( !ini.good() || ini.empty() ) return;

		fontFolder = ini.getSection("Fonts").fieldValue("Dir");
		// Section names come from Fonts and keys from FontTypes, so their order must match the F_
		// and T_ index constants.
		_uni = new BaseFont[Fonts.length][FontTypes.length];

		for (int f = 0; f < _uni.length; f++ ) {
			Sect sec = ini.getSection(Fonts[f]);
			for (int t = 0; t < _uni[0].length; t++ ) {
				String fn = sec.fieldValue(FontTypes[t]);
				String fqn = S.buildFileName(fontFolder, fn);
				try {
					// Loaded with IDENTITY_H and embedded, unlike the CP1252 fonts elsewhere in
					// this class; a file that fails to load is passed to S.fatal with its path.
					_uni[f][t] = BaseFont.createFont(fqn, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
				} catch (Exception e) {
					S.fatal(fqn + "\n" + e.toString());
				}
			}
		}
	}
}
