/*
 * Checks NARPDirReportSender against real directories supplied by NEMTestBase, with the entry
 * built on the test input directory and the target on the test output directory. One test expects
 * a PDF and its .001 sidecar to appear in the target. The other points the entry at a fresh empty
 * directory with no out_01.pdf and expects run to throw a RuntimeException.
 */
package com.prinodex.h4j.plugin.reportsend;

import com.prinodex.share.PatientListEntry;
import com.prinodex.test.NEMTestBase;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class NARPDirReportSenderTest extends NEMTestBase {
    private File testdir;
    private SendTarget sendTarget;
    private PatientListEntry entry;

    @Before
    public void setup() {
        testdir             = getTestOutputDiretory();
        File testInputDir   = getTestInputDiretory();
        testInputDir.mkdirs();
        entry               = new PatientListEntry(testInputDir);
        testdir.mkdirs();
        sendTarget          = new SendTarget(testdir);
    }
    
    @Test
    public void testWithRealEntry() {
        NARPDirReportSender sender = new NARPDirReportSender(entry, sendTarget);
        sender.run();
        File[] files = sendTarget.getDir().listFiles();
        File pdf = null;
        for (File f : files) {
            if (f.getName().endsWith(".pdf"))
            pdf = f;
        }
        
        Assert.assertNotNull("PDF file not found", pdf);
        File sidecar = getSidecar(pdf);
        Assert.assertTrue("Missing sidecar", sidecar.isFile());
    }
    
    @Test(expected=RuntimeException.class)
    public void testWithEmptyEntry() throws IOException {
        // createTempFile makes a file, so it is deleted and recreated as a directory to get a
        // unique empty one.
        File emptyDir= File.createTempFile("testWithEmptyEntry", ".d");
        
        Assert.assertTrue("Failed to set up properly", emptyDir.delete());
        Assert.assertTrue(emptyDir.mkdirs());
        
        entry = new PatientListEntry(emptyDir);
        NARPDirReportSender sender = new NARPDirReportSender(entry, sendTarget);
        sender.run();
        File[] files = sendTarget.getDir().listFiles();
        File pdf = null;
        for (File f : files) {
            if (f.getName().endsWith(".pdf"))
            pdf = f;
        }
        
        Assert.assertNotNull("PDF file not found", pdf);
        File sidecar = getSidecar(pdf);
        Assert.assertTrue("Missing sidecar", sidecar.isFile());
    }

    private File getSidecar(File pdf) {
        String    name    = pdf.getName();
        // Strips the four characters of .pdf, so 12345.pdf gives 12345 and the sidecar 12345.001.
        String    base    = name.substring(0, name.length() - 4);
        
        File sidecar = new File(pdf.getParentFile(), base + ".001");
        return sidecar;
    }


}
