/*
 * Exercises TargetList on a test output directory set up with subdirectories foo, bar and baz and
 * removed after each test. The tests cover counting, lookup by name, sorted presentation, and
 * empty results for a missing path, for null, and for a directory with no subdirectories.
 */
package com.prinodex.h4j.plugin.reportsend;

import com.prinodex.share.Files;
import com.prinodex.test.NEMTestBase;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TargetListTest extends NEMTestBase {
    
    static String[] names = {"foo", "bar", "baz"};

    private File testDir;
    
    @Before
    public void setupFixture() {
        testDir = getTestOutputDiretory();
        for (String s: names) {
            new File(testDir, s).mkdirs();
        }
    }

    @After
    public void cleanup() {
        Files.recursiveDelete(testDir);
    }
    
    @Test
    public void testBasic() {
        TargetList list = new TargetList(testDir);
        Assert.assertEquals(names.length, list.size());
    }

    @Test
    public void testBadDirectories() {
        // Both the missing path and null end in the constructor's early return.
        TargetList list = new TargetList(new File("some/directory/is/missing"));
        Assert.assertEquals(0, list.size());
        
        list = new TargetList(null);
        Assert.assertEquals(0, list.size());
    }
    
    @Test
    public void testFind() {
        TargetList list = new TargetList(testDir);
        SendTarget st = list.findTarget("foo");
        Assert.assertNotNull("Failed to find target", st);
        Assert.assertEquals("foo", st.getName());
    }
    
    @Test
    public void testSort() {
        TargetList list = new TargetList(testDir);
        // apple is added by hand after the list was built, so the list holds four targets, and the
        // presentation must sort apple ahead of the three from setup.
        File apple = new File(testDir, "apple");
        apple.mkdirs();
        list.add(new SendTarget(apple));
        
        SendTarget[] p = list.getPresentation();
        int i=0;
        Assert.assertEquals("apple", p[i++].getDisplayName());
        Assert.assertEquals("bar", p[i++].getDisplayName());
        Assert.assertEquals("baz", p[i++].getDisplayName());
        Assert.assertEquals("foo", p[i++].getDisplayName());
    }
    
    @Test
    public void testEmptyDirectory() {
        // Wipes the fixture and recreates only the bare directory, so findTarget returns null and
        // the presentation is an empty, non-null array.
        Files.recursiveDelete(testDir);
        testDir.mkdirs();
        TargetList list = new TargetList(testDir);
        Assert.assertNull(list.findTarget("foo"));
        
        SendTarget[] p = list.getPresentation();
        Assert.assertNotNull(p);
        Assert.assertEquals(0, p.length);
    }
    
}
