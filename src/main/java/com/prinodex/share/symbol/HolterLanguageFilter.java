/*
 * Decides which language codes in a language directory are offered and how each is labelled. The
 * pattern handed to the inherited directory filter captures the two characters after symbols_ as
 * the code. accept requires both that code's .label file and its reports zip. getLabel reads the
 * label file, or falls back to the JDK's locale name.
 */
package com.prinodex.share.symbol;

import com.prinodex.share.NMLogger;
import com.prinodex.share.i18n.DirLanguageFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Pattern;

public class HolterLanguageFilter extends DirLanguageFilter {

    private static NMLogger logger = NMLogger.getLogger(HolterLanguageFilter.class);
    private static Pattern languageFilePattern = Pattern.compile("symbols_(..).xls");
    
    public HolterLanguageFilter() {

        super(languageFilePattern, 1);
    }

    /**
     * Returns only the first line, read as UTF-8; any failure is swallowed and yields null, which
     * getLabel passes straight back.
     */
    private String readFileContents(File labelFile) {
        
        try {
            FileInputStream fis = logger.getLoggedInputStream(labelFile);
            InputStreamReader isr = new InputStreamReader(fis, "UTF8");
            BufferedReader br = new BufferedReader(isr);
            String s = br.readLine();
            br.close();
            return s;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public String getLabel(File dir, String abbrev) {
        
        File labelFile = new File(dir, abbrev + ".label");

        if (labelFile.exists()) {
            return readFileContents(labelFile);
        }

        // With no label file, the JDK's name of the language in that language is used with its
        // first letter capitalised: "fr" gives "français", returned as "Français".
        Locale l = new Locale(abbrev);
        String displayLanguage = l.getDisplayLanguage(l);
        return Character.toUpperCase(displayLanguage.charAt(0)) + displayLanguage.substring(1);
        
    }
    
    public boolean accept(File dir, String abbrev) {
        
        boolean isAvailable = true;
        
        File labelFile = new File(dir, abbrev + ".label");
        File reportsZipFile = new File(dir, "reports_" + abbrev + ".zip");
        
        // Both checks always run, so a code lacking both files logs two warnings.
        if (! labelFile.exists()) {
            logger.warning("Missing language label file " + labelFile + ".  Ignoring language " + abbrev);
            isAvailable = false;
        } 
        
        if (! reportsZipFile.exists()) {
            logger.warning("Missing language reports file " + reportsZipFile + ".  Ignoring language " + abbrev);
            isAvailable = false;
        }
        
        return isAvailable;
    }
}
