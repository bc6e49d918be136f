/*
 * Checks BuildInfo against property files in a test-data folder. A valid release file must supply
 * version 17.3 and a non-empty substitution map, while the unsigned and missigned files are both
 * expected to yield version 5.4.
 */
package com.prinodex.share;

import java.io.File;
import java.util.Map;

import junit.framework.Assert;

import org.junit.Test;

public class BuildInfoTest {

    File testDir = new File("source/testdata/com.prinodex.share.BuildInfoTest");

    @Test
    public void testBasic()
    {
        BuildInfo bi = BuildInfo.getInstance(new File(testDir,"release.properties"));
        Assert.assertEquals("17.3",bi.getVersionString());
    }

    @Test
    public void testUnsigned()
    {
        BuildInfo bi = BuildInfo.getInstance(new File(testDir,"unsigned.properties"));
        Assert.assertEquals("5.4",bi.getVersionString());
    }

    @Test
    public void testMissigned()
    {
        BuildInfo bi = BuildInfo.getInstance(new File(testDir,"missigned.properties"));
        Assert.assertEquals("5.4",bi.getVersionString());
    }

    @Test
    public void testReplacements()
    {
        BuildInfo bi = BuildInfo.getInstance(new File(testDir,"release.properties"));
        Map<String,String> m = bi.getSubstitutionMap();
        Assert.assertTrue(m.size()>0);
    }

}
