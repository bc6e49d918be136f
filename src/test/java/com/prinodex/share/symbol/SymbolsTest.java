/*
 * JUnit tests of symbol loading and lookup. They cover per-language spreadsheets read from
 * source/lang under the working directory, additions, and fallback visibility between a base and a
 * child set. They also cover SymbolRef resolution through the default set, with substitution and
 * format expansion.
 */
package com.prinodex.share.symbol;

import com.prinodex.share.i18n.LanguageList;
import com.prinodex.test.NEMTestBase;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import junit.framework.Assert;

import org.junit.Ignore;
import org.junit.Test;

public class SymbolsTest extends NEMTestBase {
    
    @Test
    public void testDifferentLanguages() {
        
        File dir = new File("source/lang");
        
        // Each set loads symbols_<code>.xls for its locale, so these expectations depend on the tu
        // and de spreadsheet contents.
        SymbolSet turkishSymbols = new SymbolSet(dir, new Locale("tu"), SymbolSet.EmptySymbols);
        SymbolSet germanSymbols = new SymbolSet(dir, new Locale("de"), SymbolSet.EmptySymbols);
        
        Assert.assertEquals("Alternan kanal", turkishSymbols.ensureSymbol(".AlternateChannel").getText());
        Assert.assertEquals("Alternativer Kanal", germanSymbols.ensureSymbol(".AlternateChannel").getText());
    }
    
    /**
     * Expects HolterLanguageFilter to keep only codes that have both a .label file and a reports
     * zip: here en, but not de or ko.
     */
    @Test
    @Ignore
    public void testLanguageAvailability() {
        File dir = new File("source/lang");
        
        SymbolSet s = new SymbolSet();
        
        LanguageList langs = LanguageList.load(dir, new HolterLanguageFilter());
        s.initializeAvailableLanguages(langs);
        
        Assert.assertTrue(langs.contains("en"));
        Assert.assertFalse(langs.contains("de"));
        Assert.assertFalse(langs.contains("ko"));
    }
    
    @Test
    public void testAdd() {
        SymbolSet s = new SymbolSet(SymbolSet.EmptySymbols);
        
        s.addSymbol("foo", "foo", "help");
        
        Assert.assertTrue(s.isDefined("foo"));
        Assert.assertTrue(s.isDefinedLocally("foo"));
        
        // A name containing a space must be found again under its normalised key by both checks.
        s.addSymbol("foo bar", "foo bar", "help");
        
        Assert.assertTrue(s.isDefined("foo bar"));
        Assert.assertTrue(s.isDefinedLocally("foo bar"));
    }
    
    @Test
    public void testFallback() {
        
        SymbolSet base = new SymbolSet(SymbolSet.EmptySymbols);
        SymbolSet child = new SymbolSet(base);
        
        base.addSymbol("set in base", "base", "help");
        base.addSymbol("set in both", "base", "help");
        child.addSymbol("set in both", "child", "help");
        child.addSymbol("set in child", "child", "help");
        
        // A name set in both is found locally in the child, whose entry shadows the base's.
        Assert.assertTrue(child.isDefined("set in both"));
        Assert.assertTrue(child.isDefinedLocally("set in both"));
        
        Assert.assertTrue(child.isDefined("set in base"));
        // Visible through the fallback but not stored in the child.
        Assert.assertFalse(child.isDefinedLocally("set in base"));
        
        Assert.assertTrue(child.isDefined("set in child"));
        
        Assert.assertTrue(base.isDefined("set in both"));
        Assert.assertTrue(base.isDefined("set in base"));
        // Lookups only go down the chain, so the base never sees the child's entries.
        Assert.assertFalse(base.isDefined("set in child"));
        
        Assert.assertEquals("child", child.ensureSymbol("set in child").getText());
        // The child has no local entry, so findSymbol returns the base's symbol and its text.
        Assert.assertEquals("base", child.ensureSymbol("set in base").getText());
        Assert.assertEquals("base", base.ensureSymbol("set in base").getText());
    }
    
    @Test
    public void testSubstitutions() {
        
        SymbolSet s = new SymbolSet(SymbolSet.EmptySymbols);
        // SymbolRef resolves its referent in the default set, so the default must point at s
        // before any getText call.
        Symbol.setDefaultSymbols(s);
        
        s.addSymbol("foo", "foo", "foo help");
        s.addSymbol("bar", "bar", "bar help");
        // With null text and help, getText falls back to the symbol's name and getHelpText stays
        // null.
        s.addSymbol("baz", null, null);
        
        SymbolRef foo = new SymbolRef("foo");
        SymbolRef bar = new SymbolRef("bar");
        SymbolRef baz = new SymbolRef("baz");
        
        Map<String, String> trans = new HashMap<String, String>();
        trans.put("bar", "bleh");
        // Set before the first getText, because SymbolImp caches the resolved text and help on
        // first use.
        SymbolRef.setSubstitutionMap(trans);
        
        Assert.assertEquals("foo", foo.getText());
        Assert.assertEquals("foo help", foo.getHelpText());
        
        Assert.assertEquals("bleh", bar.getText());
        // The substitution applies to help text too: "bar help" becomes "bleh help".
        Assert.assertEquals("bleh help", bar.getHelpText());
        
        Assert.assertEquals("baz", baz.getText());
        Assert.assertEquals(null, baz.getHelpText());
        
        
    }
    
    @Test
    public void testExpansion() {
        
        SymbolSet s = new SymbolSet(SymbolSet.EmptySymbols);
        Symbol.setDefaultSymbols(s);
        
        s.addSymbol("testing", "I am testing expansion of %FILE", "testing help");
        Symbol sym = s.findSymbol("testing");
        
        File f = new File("c:\\nm\\bin\\path.txt");
        
        // %FILE in the stored text is replaced by the path given after FILE.
        String result = sym.formatText("FILE", f.toString());
        
        Assert.assertEquals("I am testing expansion of c:\\nm\\bin\\path.txt", result);
        
        
    }
    
    
}
