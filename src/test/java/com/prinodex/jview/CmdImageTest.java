/*
 * Checks how CmdImage reads the optional key=value properties after a '?' in its path. x and y
 * override the value passed to getXLocation and getYLocation, and scale or dpi sets getImageScale.
 * Each case builds a new object from one path and compares exact float results.
 */
package com.prinodex.jview;

import junit.framework.Assert;

import org.junit.Test;

public class CmdImageTest
{
   @Test
   public void testBasic()
   {
      // With no '?' part, both location getters return the argument they are given.
      CmdImage image = new CmdImage((short)57, (short)83, "c:/temp/foo");
      
      Assert.assertEquals(3.0f, image.getXLocation(3.0f));
      Assert.assertEquals(4.0f, image.getYLocation(4.0f));
      
   }
   
   @Test
   public void testProperties()
   {
      CmdImage image = new CmdImage((short)57, (short)83, "c:/temp/foo?scale=3,x=100,y=200");
      
      Assert.assertEquals(100.0f, image.getXLocation(3.0f));
      Assert.assertEquals(200.0f, image.getYLocation(4.0f));
      Assert.assertEquals(3.0f, image.getImageScale());
      
      image = new CmdImage((short)57, (short)83, "c:/temp/foo?dpi=300,x=100,y=200");
      
      // With dpi instead of scale, the expected 0.24 equals 72 divided by the dpi of 300.
      Assert.assertEquals(0.24f, image.getImageScale());      
   }
   
   @Test
   public void testPropertiesParsing()
   {
      // Spaces around keys, '=' and values, and trailing spaces, must not change the parsed
      // results.
      CmdImage image = new CmdImage((short)57, (short)83, "c:/temp/foo?  scale =3,   x=   100,y     =   200   " );
      
      Assert.assertEquals(100.0f, image.getXLocation(3.0f));
      Assert.assertEquals(200.0f, image.getYLocation(4.0f));
      Assert.assertEquals(3.0f, image.getImageScale());
      
      image = new CmdImage((short)57, (short)83, "c:/temp/foo?dpi=300,x=100,y=200");
      
      Assert.assertEquals(0.24f, image.getImageScale());      
   }
   
   @Test
   public void testErrorsInProperties()
   {
      // An empty property list leaves the defaults: the locations echo their arguments and the
      // scale is 1.0.
      CmdImage image = new CmdImage((short)57, (short)83, "c:/temp/foo?" );
      
      Assert.assertEquals(3.0f, image.getXLocation(3.0f));
      Assert.assertEquals(4.0f, image.getYLocation(4.0f));
      Assert.assertEquals(1.0f, image.getImageScale());
      
      // A key with an empty value is ignored rather than failing, so the scale stays 1.0.
      image = new CmdImage((short)57, (short)83, "c:/temp/foo?scale=" );
      
      Assert.assertEquals(3.0f, image.getXLocation(3.0f));
      Assert.assertEquals(4.0f, image.getYLocation(4.0f));
      Assert.assertEquals(1.0f, image.getImageScale());
      
      // A trailing comma must not drop the property before it.
      image = new CmdImage((short)57, (short)83, "c:/temp/foo?scale=3,");
      
      Assert.assertEquals(3.0f, image.getXLocation(3.0f));
      Assert.assertEquals(4.0f, image.getYLocation(4.0f));
      Assert.assertEquals(3.0f, image.getImageScale());

      // An empty x ahead of a valid scale must not stop the scale from being read.
      image = new CmdImage((short)57, (short)83, "c:/temp/foo?x=,scale=3,");

      Assert.assertEquals(3.0f, image.getXLocation(3.0f));
      Assert.assertEquals(4.0f, image.getYLocation(4.0f));
      Assert.assertEquals(3.0f, image.getImageScale());

      image = new CmdImage((short)57, (short)83, "c:/temp/foo?x=,scale=3,y=");

      Assert.assertEquals(3.0f, image.getXLocation(3.0f));
      Assert.assertEquals(4.0f, image.getYLocation(4.0f));
      Assert.assertEquals(3.0f, image.getImageScale());
   }
}
