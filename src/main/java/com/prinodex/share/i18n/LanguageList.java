/*
 * Holds a set of Language objects in a Simple XML Dictionary and finds them by abbreviation or
 * label, ignoring case. A list is filled from an XML resource, from a directory scan driven by a
 * DirLanguageFilter, or by adding entries directly, and it can be written back to XML. A static
 * default list, empty until replaced through setDefaultAvailable, is shared process-wide, and
 * ExcelSpreadsheetReader builds its header regex from it. getFormatter exposes the list as a
 * java.text.Format that converts between languages and their abbreviations.
 */
package com.prinodex.share.i18n;

import java.io.File;
import java.net.URL;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.util.Dictionary;

@Root
public class LanguageList implements Iterable<Language>{
    @ElementList
    Dictionary<Language> languages;

    public LanguageList() {
        languages = new Dictionary<Language>();
    }

    public boolean add(Language item) {
        return languages.add(item);
    }

    public boolean contains(Object o) {
        return languages.contains(o);
    }

    public Iterator<Language> iterator() {
        return languages.iterator();
    }

    public boolean remove(Object o) {
        return languages.remove(o);
    }

    public int size() {
        return languages.size();
    }
    public boolean contains(String key) {
        return (get(key)!=null);
    }

    private static LanguageList defaultAvailable=new LanguageList();
    public static LanguageList getDefaultAvailable() {
        return defaultAvailable;
    }

    /**
     * @param defaultAvailable the defaultAvailable to set
     */
    public static void setDefaultAvailable(LanguageList defaultAvailable) {
        LanguageList.defaultAvailable = defaultAvailable;
    }
    /**
     * Linear search comparing the lower-cased key with each abbreviation and label, so "de", "DE"
     * and "deutsch" all return DE. It returns null when nothing matches, and a null key throws
     * from toLowerCase.
     */
    public Language get(String key) {
        String comp = key.toLowerCase();
        for(Language l:this) {
            if(l.getAbbreviation().toLowerCase().equals(comp)||l.getLabel().toLowerCase().equals(comp)) {
                return l;
            }
        }
        return null;
    }
    public static LanguageList load(URL languageURL) throws Exception {
        Serializer s = new Persister();
        return s.read(LanguageList.class, languageURL.openStream());
    }
    public void save(File f) throws Exception {
        Serializer s = new Persister();
        s.write(this, f);
    }

    public static LanguageList load(File dir, DirLanguageFilter filter) {
        LanguageList list = new LanguageList();
        // dir.list returns null when dir is not a readable directory, which is reported as a
        // NullPointerException carrying the path.
        String []files= dir.list(filter.getFilter());
        if(null==files) {
            throw new NullPointerException("No language files in "+dir.getAbsolutePath());
        }
        for(String file:files) {
            Matcher m = filter.getPattern().matcher(file);
            // Uses find rather than matches, so the pattern may match anywhere in the name; e.g.
            // pattern "_(\w+)\.xls" with group 1 turns "msgs_de.xls" into "de".
            if(m.find()) {
                String abbrev = m.group(filter.getGroup());
                if(filter.accept(dir, abbrev)) {
                    Language l = new Language(abbrev, filter.getLabel(dir,abbrev));
                    list.add(l);
                }
            }
        }
        return list;
    }
    public Format getFormatter() {
        Format f = new Format() {
            @Override
            public StringBuffer format(Object obj, StringBuffer toAppendTo,
                    FieldPosition pos) {
                // Only members of this list are formatted; anything else throws
                // IllegalArgumentException.
                if(!LanguageList.this.contains(obj)) {
                    throw new IllegalArgumentException("Object is not a member of this LanguageList: "+obj);
                }
                Language l = (Language) obj;
                toAppendTo.append(l.getAbbreviation());
                return toAppendTo;
            }
            // Takes the first non-whitespace run of the whole source and ignores the start index
            // in pos. For a known token it sets the index to the token's end, e.g. " de x" yields
            // DE with index 3. Otherwise it sets the error index to 0 and returns null, which
            // Format.parseObject(String) turns into a ParseException.
            public Object parseObject(String source, ParsePosition pos) {
                Pattern p = Pattern.compile("[^\\s]+");
                Matcher m = p.matcher(source);
                if(m.find()) {
                    String s=m.group();
                    Language l = get(s);
                    if(l==null) {
                        pos.setErrorIndex(0);
                    } else {
                        pos.setIndex(m.end());
                    }
                    return l;
                } else {
                    pos.setErrorIndex(0);
                    return null;
                }
            }
            
        };
        return f;
    }
}
