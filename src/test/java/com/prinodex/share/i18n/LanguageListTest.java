/*
 * Checks that the list's Format writes a member as its abbreviation and parses abbreviations, in
 * any case, back to the same shared instance. It also checks that unknown text and non-member
 * languages are rejected.
 */
package com.prinodex.share.i18n;

import java.text.Format;
import java.text.ParseException;

import org.junit.Assert;
import org.junit.Test;

public class LanguageListTest {
    @Test
    public void testFormatter() throws ParseException {
        LanguageList list = new LanguageList();
        list.add(Language.EN);
        list.add(Language.DE);

        Format f = list.getFormatter();
        Assert.assertEquals("EN", f.format(Language.EN));
        Assert.assertEquals(Language.DE,f.parseObject("DE"));
        Assert.assertEquals(Language.DE,f.parseObject("de"));
        
        try {
            // The unknown token sets the error index, so Format.parseObject(String) throws
            // ParseException.
            f.parseObject("bl");
            Assert.fail("Should fail to parse 'bl'");
        } catch (ParseException e) {
            
        }
        try {
            // A new instance is not a member of the list, so format throws
            // IllegalArgumentException.
            f.format(new Language("bl","label"));
            Assert.fail("Should fail to parse 'bl'");
        } catch (IllegalArgumentException e) {
            
        }
    }
}
