/*
 * Copies a patient entry's out_01.pdf into a target directory under a new base name and writes a
 * .001 sidecar of key = value metadata lines beside it. run takes the base name from the clock,
 * writes the sidecar, then copies the PDF through a .tmp file that is renamed to the final .pdf
 * name, so the PDF name only shows up once its bytes are in place. Any IOException is logged and
 * rethrown as a RuntimeException.
 */
package com.prinodex.h4j.plugin.reportsend;

import com.prinodex.share.Files;
import com.prinodex.share.NMLogger;
import com.prinodex.share.PatientListEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies the report PDF of a patient entry into a target directory,
 * together with a sidecar file holding the entry's metadata.
 */
public class NARPDirReportSender implements Runnable {
    
    private static NMLogger logger = NMLogger.getLogger(NARPDirReportSender.class);
    private PatientListEntry entry;
    private SendTarget target;

    public NARPDirReportSender(PatientListEntry entry, SendTarget target) {
        this.entry 		=  entry;
        this.target     = target;
    }
    
    @Override
    public void run() {
        try {
            File dir                    = target.getDir();
            // The base name is the current time in milliseconds, so 12345 gives 12345.pdf and
            // 12345.001; the dir argument plays no part in it.
            String name                 = getUniqueName(dir);
            File reportSource           = new File(entry.getDir(), "out_01.pdf");
            File reportTarget           = new File(dir, name + ".pdf");
            File sidecarTarget          = new File(dir, name + ".001");
            
            // Very simple sidecar.
            // We're going to create and write the sidecar first
            // as we want the report to just appear as compete 
            // whole unit.
            createSidecarFile(sidecarTarget, entry);
            copyReport(reportSource, reportTarget);
        } catch (IOException e) {
            logger.error("Error copying report", e);
            // Wrapping keeps the Runnable signature, so callers get the failure as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    private void copyReport(File reportSource, File reportTarget) throws IOException {
        reportTarget.getParentFile().mkdirs();
        
        // Copying under the .tmp suffix and renaming afterwards keeps a half-written file from
        // carrying the .pdf name.
        File tmpfile = new File(reportTarget.getPath() + ".tmp");
        Files.copyFile(reportSource, tmpfile);
        tmpfile.renameTo(reportTarget);
    }
    

    /**
     * Gives day, three-letter English month and four-digit year; Locale.US fixes the month
     * abbreviations whatever the default locale is.
     */
    private static Format recordedDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
    private void createSidecarFile(File sidecarTarget, PatientListEntry entry) throws IOException {
        try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(sidecarTarget)))) {
            pw.println("recorderno = " + entry.getRecorderNumber());
            pw.println("remoteusername = " + entry.getRemoteUsername());
            pw.println("patientname = " + entry.getPatientName());
            pw.println("scanno = " + entry.getScanNumber());
            pw.println("idno = " + entry.getIdNo());
            Date dateRecorded = entry.getDateRecorded();
            // The daterecorded line is left out when the entry has no date, while the other five
            // fields are always written, a null value appearing as the text null through string
            // concatenation.
            if (dateRecorded != null) {
                pw.println("daterecorded = " + recordedDateFormat.format(dateRecorded));
            }
        }
    }

    private String getUniqueName(File dir) {
        return "" + System.currentTimeMillis();
    }
 }
