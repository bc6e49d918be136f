/*
 * Represents a language as an abbreviation and a display label, mapped by the Simple XML framework
 * with the label as an element and the abbreviation as an attribute. It implements Simple's Entry,
 * whose getName returns the abbreviation here, so a Dictionary keys languages by abbreviation.
 */
package com.prinodex.share.i18n;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.util.Entry;

@Root
public class Language implements Entry {

    static Logger logger = Logger.getLogger(Language.class.getName());

    /**
     * Shared, non-final instances that lists and tests add by reference.
     */
    public static Language EN = new Language("EN","English");
    public static Language DE = new Language("DE","Deutsch");
    public static Language KO = new Language("KO","Korean");

    @Element
    String label;
    @Attribute
    private String abbrev;

    public String getLabel() {
        if(logger.isLoggable(Level.FINEST))
        logger.finest("ENTERING 'getName'");
        return label;
    }
    /**
     * No-argument constructor for the XML deserializer.
     */
    private Language() {}

    public Language(String abbrev, String label) {
        this.abbrev=abbrev;
        this.label=label;
    }

    protected void setLabel(String label) {
        this.label=label;
    }

    public String toString() {
        return getLabel();
    }

    public String getAbbreviation() {
        return abbrev;
    }
    public String getName() {
        return getAbbreviation();
    }
}
