/*
 * JUnit 4 tests that drive MacroExpander.expand through plain text, simple and nested
 * substitution, missing names with and without the error flag, case-insensitive lookup, and values
 * whose text holds backslashes.
 */
package com.prinodex.share;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class MacroExpanderTest {
	
	@Test
	public void testSanity() {
		MacroExpander e = new MacroExpander();
		
		Assert.assertEquals("this is a no-op expansion", e.expand("this is a no-op expansion"));
		
		e.put("One", 1);
		Assert.assertEquals("this is a no-op expansion", e.expand("this is a no-op expansion") );
	}

	@Test
	public void testBasic() {
		MacroExpander e = new MacroExpander();
		
		e.put("One", 1);
		Assert.assertEquals("this 1 expands"  , e.expand("this $One expands"));
	}
	
	@Test
	public void testDoubleExpansion() {
		MacroExpander e = new MacroExpander();
		
		e.put("One", 1);
		// ALSO maps to text containing $TWO, which expand resolves to 2 even though TWO is put
		// afterwards, because lookup happens only when expand runs.
		e.put("ALSO" , "$TWO");
		e.put("TWO" , 2);
		Assert.assertEquals("this 1 expands 2"  , e.expand("this $One expands $ALSO"));
	}

	@Test
	public void testMissingExpansion() {
		MacroExpander e = new MacroExpander();
		
		Assert.assertEquals("this  expands"  , e.expand("this $One expands"));
	}

	@Test(expected=MissingExpansionError.class)
	public void testMissingExpansionError() {
		MacroExpander e = new MacroExpander();
		
		e.setMissingExpansionError(true);
		Assert.assertEquals("this  expands"  , e.expand("this $One expands"));
	}
	
	@Test
	public void testCaseInsensitivity() {
		MacroExpander e = new MacroExpander();
		
			e.put("one"  , 1);
			e.put("also" , "$two");
			e.put("two"  , 2);
			
			// Lookup is case-sensitive by default, so $One and $ALSO miss the lowercase keys and
			// expand to empty text.
			Assert.assertEquals("this  expands "  , e.expand("this $One expands $ALSO"));
			e.setCaseSensitive(false);
			Assert.assertEquals("this 1 expands 2"  , e.expand("this $One expands $ALSO"));
	}
	
	
	@Test
	public void testPaths() {
		MacroExpander e = new MacroExpander();
		
		e.put("One", new File("c:\\nm\\bin"));
		// The backslashes in the File's text come through unchanged because expand passes each
		// replacement through Matcher.quoteReplacement before appending it.
		Assert.assertEquals("this c:\\nm\\bin expands"  , e.expand("this $One expands"));
	}

}
