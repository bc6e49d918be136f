/*
 * JUnit tests for CommandLineProcessor with a string, two boolean and a file option. They check
 * that isSet is true only for options given on the command line, that defaults remain the values
 * otherwise, and that non-option tokens become program arguments in order. setup builds a fresh
 * processor and options before each test, so no state carries over.
 */
package com.prinodex.share;

import java.io.File;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CommandLineProcessorTest {

   private CommandLineProcessor processor; 
   private StringCommandLineOption optString;
   private BooleanCommandLineOption optBoolean;
   private BooleanCommandLineOption optBooleanTrue;
   private FileCommandLineOption optFile; 
   
   /**
    * Defaults: string "default", boolean false, booleanTrue true, file testing.txt.
    */
   @Before
   public void setup() {
      processor = new CommandLineProcessor();
      optString = new StringCommandLineOption("string", "string help text", "default");
      processor.addOption(optString);
      optBoolean = new BooleanCommandLineOption("boolean", "boolean help text", false);
      processor.addOption(optBoolean);
      optBooleanTrue = new BooleanCommandLineOption("booleanTrue", "booleanTrue help text", true);
      processor.addOption(optBooleanTrue);
      optFile = new FileCommandLineOption("file", "some file", new File("testing.txt"));
      processor.addOption(optFile);      
   }
    
   @Test
   public void testHasValue() throws CommandLineError {
      StringCommandLineOption optString2 = new StringCommandLineOption("string2", "string help text", null);
      processor.addOption(optString2);
      processor.parse(new String[] {}); 
      Assert.assertFalse(optString.isSet());
      Assert.assertFalse(optString2.isSet());
      Assert.assertTrue(optString.hasValue());
      Assert.assertFalse(optString2.isSet());
   }
   
   @Test
   public void testEmpty() throws CommandLineError {
      processor.parse(new String[] {}); 
      Assert.assertFalse(optBoolean.isSet());
      Assert.assertFalse(optBooleanTrue.isSet());
      Assert.assertFalse(optString.isSet());
      Assert.assertFalse(optFile.isSet());
   }
   
   @Test
   public void testNothingToDo() throws CommandLineError {
      processor.parse(new String[] {"one", "two", "three"}); 
      Assert.assertFalse(optBoolean.isSet());
      Assert.assertFalse(optBooleanTrue.isSet());
      Assert.assertFalse(optString.isSet());
      Assert.assertFalse(optFile.isSet());
      Assert.assertEquals("default", optString.stringValue());
      Assert.assertEquals(true, optBooleanTrue.booleanValue());
      Assert.assertEquals(false, optBoolean.booleanValue());
      Assert.assertEquals(new File("testing.txt"), optFile.getValue());      
   }

   @Test
   public void testDefaults() throws CommandLineError {
      processor.parse(new String[] {"one", "two", "three"}); 
      Assert.assertFalse(optBoolean.isSet());
      Assert.assertFalse(optBooleanTrue.isSet());
      Assert.assertFalse(optString.isSet());
      Assert.assertEquals("default", optString.stringValue());
      Assert.assertEquals(true, optBooleanTrue.booleanValue());
      Assert.assertEquals(false, optBoolean.booleanValue());
      Assert.assertEquals(new File("testing.txt"), optFile.getValue());      
   }
   
   @Test 
   public void testBaisc() throws CommandLineError { 
      processor.parse(new String[] {"one", "two", "three", "-string", "four", "-boolean", "-file", "foo.txt"}); 
      Assert.assertTrue(optBoolean.isSet());
      Assert.assertFalse(optBooleanTrue.isSet());
      Assert.assertTrue(optString.isSet());      
      Assert.assertTrue(optFile.isSet());
      Assert.assertEquals("four", optString.stringValue());
      Assert.assertEquals(true, optBoolean.booleanValue());
      Assert.assertEquals(true, optBooleanTrue.booleanValue());
      Assert.assertEquals(new File("foo.txt"), optFile.getValue());      
      Assert.assertArrayEquals(new String[] {"one", "two", "three"}, processor.getProgramArguments());
   }
   
   @Test 
   public void testGenericAccess() throws CommandLineError { 
      processor.parse(new String[] {"one", "two", "three", "-string", "four", "-boolean", "-file", "foo.txt"});       
      Assert.assertTrue(optBoolean.isSet());
      Assert.assertFalse(optBooleanTrue.isSet());
      Assert.assertTrue(optString.isSet());      
      Assert.assertTrue(optFile.isSet());            
      Assert.assertEquals("four", processor.getStringOption("string").getValue());
      Assert.assertEquals(true, processor.getBooleanOption("boolean").getValue());
      Assert.assertEquals(new File("foo.txt"), processor.getFileOption("file").getValue());      
      Assert.assertArrayEquals(new String[] {"one", "two", "three"}, processor.getProgramArguments());
   }
}
