/*
 * Loads recording and patient details from a recorder's flash file. The constructor checks the
 * file, then init decrypts it into cleric.dat in the temp directory, opens it as a Key, can make a
 * debug copy, and removes the decrypted file. getCleric then reads the sections and builds a
 * Patient section from section zero fields, which date2loc and getRecordingDate read. testCC and
 * test360 check the customer code and recorder state, and myTestDone with goodChksum decide how
 * much of each data chunk to keep.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.CP;
import com.prinodex.share.Feature;
import com.prinodex.share.Files;
import com.prinodex.share.FlashFile;
import com.prinodex.share.Key;
import com.prinodex.share.MDate;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.NMLogger;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;
import com.prinodex.share.symbol.Symbol;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public final class ClericInfo {
    /**
     * Field names looked up in section zero by getCleric and testCC.
     */
    static final String F_DateRec = "start_date";
    static final String F_TimeBeg = "start_time";
    static final String F_RecNo = "serial_number";
    static final String F_IdNo = "patient_id";
    static final String F_Reg = "registration_no";
    static final String F_Ccode = "CustCode"; // DR180
    static final String F_RecVer = "Recorder_version";

    static final String S_Pat0 = "Pat.0";

    private static NMLogger logger = new NMLogger(ClericInfo.class);

    /**
     * Section zero of the key; null when the key was bad.
     */
    private Sect _sect0;

    /**
     * patient info -- accumulated information
     */
    private Sect _sectPat;

    /**
     * Pat.0 section
     */
    private Sect _sectPatNew;
    private Sect _sectInd;
    private Sect _sectMed;
    private Sect _sectDiary;
    private File file;
    private Key _key;
    /**
     * Id that every valid 512-byte block must carry; -1 until the first chunk sets it.
     */
    private int _sd360id;

    /**
     * cleric.dat [0]
     * 
     * @return section
     */
    Sect sect0() {return _sect0;}

    /**
     * cleric.dat [Patient]
     * 
     * @return section
     */
    Sect sectPat() {return _sectPat;}
    Sect sectPatNew() {return _sectPatNew;}
    Sect sectInd() {return _sectInd;}
    Sect sectMed() {return _sectMed;}
    Sect sectDiary() {return _sectDiary;}

    Key key() {return _key;}

    String date2loc() {
        // Reads the DateRecorded field that getCleric builds, so a good key must have loaded.
        String fieldValue = _sectPat.fieldValue("DateRecorded");
        String sb2loc = MDate.sb2loc(fieldValue, true);
        logger.debug("date2loc: " + fieldValue + "->" + sb2loc);
        return sb2loc;
    }
    private static SimpleDateFormat ClericInfoFormat = new SimpleDateFormat("yyyy/MM/dd");
    Date getRecordingDate() {
        String fieldValue = _sectPat.fieldValue("DateRecorded");
        String normalizedDate = null;
        try {
            int[] v = MDate.sb2ymd(fieldValue);
            // Date parts from sb2ymd are rewritten in the pattern of ClericInfoFormat; a parse
            // failure is rethrown unchecked.
            normalizedDate = String.format("%4d/%02d/%02d", v[0], v[1], v[2]);
            return ClericInfoFormat.parse(normalizedDate);
        } catch (ParseException e) {
            logger.debug("Failed to parse " + normalizedDate + " according to " + ClericInfoFormat);
            throw new RuntimeException(e);
        }
    }

    public ClericInfo(File fname, File debugDir) {
        file = fname;
        // A null file leaves the key and every section null.
        if (file == null) return; // might not be ready
        if (!file.exists()) {
            throw new FlashFileException("Missing flash file");
        }
        long totalSpace = file.length();
        if (totalSpace < 1) {
            throw new FlashFileException("Zero length flash file");
        }
        // The result of init is dropped; callers learn the outcome from getFlashFileKey.
        init(file, S.tmpDir(), debugDir);
    }

    public boolean isFlashEmpty() {
        FlashFile flash = new FlashFile(file);
        return flash.isEmpty();
    }

    public boolean isFlashKeyGood() {
        Key key = getFlashFileKey();
        // False only when init kept no key.
        if (key == null) {
            return false;
        }
        if (!key.good()) {
            String buf = Format.sprintf(Symbol.Err_FlashNoData.getText(), new Parameters().add(file));
            S.err(buf);
        }
        return true;
    }

    /**
     * Key of the pulled-out flash.
     * 
     * @return key tied with pulled-out flash, or null if its data is bad.
     * @see #isFlashKeyGood
     */
    public Key getFlashFileKey() {
        return _key;
    }

    /**
     * Decrypts the flash file, loads cleric.dat and reads its sections.
     * 
     * @param fname
     *            flash file to decrypt
     * @param clericDir
     *            directory to write cleric.dat to
     * @param debugDir
     *            directory for a debug copy of cleric.dat, may be null
     * @return whether fname seems to have valid data or not
     */
    private boolean init(File fname, String clericDir, File debugDir) {
        procfl(fname.getAbsolutePath(), clericDir);

        Key result;
        // The key is built and the debug copy made before the decrypted file is removed below.
        _key = result = new Key(clericDir, "cleric.dat", Key.KST.KnoZip);

        if (Feature.DEBUG.isActive() && debugDir != null) {
            logger.debug("Debug is active -- creating cleric-debug.dat");
            try {
                File dest = new File(debugDir, "cleric-debug.dat");
                Files.copyFile(new File(clericDir, "cleric.dat"), dest);
            } catch (IOException e) {
                logger.error("Failure to copy debug file", e);
            }
        }

        S.rm(result.fname());
        // A bad key clears the key, the Patient section and section zero; the optional sections
        // are set only by getCleric.
        if (result.good()) {
            getCleric();
        }
        else {
            _key = null;
            _sectPat = null;
            _sect0 = null;
        }
        return _key != null;
    }

    void getCleric() {
        // Section zero is required; the other four sections may come back null.
        _sect0 = _key.getSectionZero();

        _sectDiary = _key.getSection("DIARY-SELECTIONS", Key.SST.AllowNullResult);
        _sectPatNew = _key.getSection(S_Pat0, Key.SST.AllowNullResult);
        _sectInd = _key.getSection("Pat.indication", Key.SST.AllowNullResult);
        _sectMed = _key.getSection("Pat.medication", Key.SST.AllowNullResult);

        String date = _sect0.fieldValue(F_DateRec, Sect.EFieldReturnBehavior.Fake);
        String time = _sect0.fieldValue(F_TimeBeg, Sect.EFieldReturnBehavior.Fake);
        String timeFmt = MTimeUtils.sb2loc(time, 10, true);

        StringTokenizer st = new StringTokenizer(date, "/");
        StrList list;
        String dateFmt;

        list = new StrList();
        // Three slash-separated tokens are read as month, day and year, with the month passed
        // zero-based; any other form falls back to MDate.sb() with no arguments.
        if (st.countTokens() == 3) {
            int mm = S.atoi(st.nextToken());
            int dd = S.atoi(st.nextToken());
            int yy = S.atoi(st.nextToken());
            dateFmt = MDate.sb(yy, mm - 1, dd);
        }
        else {
            dateFmt = MDate.sb();
        }
        list.add("IdNo=" + _sect0.fieldValue(F_IdNo, Sect.EFieldReturnBehavior.Fake));
        list.add("RecorderNo=" + _sect0.fieldValue(F_RecNo, Sect.EFieldReturnBehavior.Fake));
        list.add("VerificationNo=" + _sect0.fieldValue("VerificationNo", Sect.EFieldReturnBehavior.Fake));
        list.add("TapeTimeBeg=" + timeFmt);
        list.add("DateRecorded=" + dateFmt);
        // Builds the Patient section in memory from these fields; date2loc, getRecordingDate and
        // test360 read it.
        _sectPat = new Sect(_key, "Patient", list);
    }

    static void procfl(String fname, String clericDir) {
        File f = new File(fname);
        if (!f.exists()) {
            logger.debug("procfl called on missing flash file");
            return; // no file
        }
        // R3.decrypt360 is tried first; the external procfl runs with this argument line only if
        // it returns false.
        if (!R3.decrypt360(fname, clericDir)) {
            String arg = "dummy 0 " + clericDir + " " + fname + " 0";
            NmsProxy.procfl(arg);
        }
    }

    /**
     * Test good CustomerCode
     * 
     * @return good
     */
    boolean testCC() {
        boolean result = true;

        int fileCustCode = _sect0.intValue(F_Ccode, Sect.EFieldReturnBehavior.Fake);
        int dongleCustCode = Opt.optInstance.getDongleCustomerCode();
        // Codes outside 1 to 3000 pass without a match: file code 5000 passes, 120 passes with
        // dongle code 120, and 120 against 121 fails unless the serial check below applies.
        result = fileCustCode < 1 || fileCustCode > 3000 || fileCustCode == dongleCustCode;
        if (!result) {
            String msg = Format.sprintf(Symbol.Err_DR180BadCC.getText(), new Parameters().add(dongleCustCode).add(fileCustCode));
            S.err(msg);
            // dongles with serial numbers in this range accept any customer code
            int dongleSerialNumber = Opt.optInstance.getDongleSerialNumber();
            if (dongleSerialNumber >= 39900 && dongleSerialNumber <= 40000) {
                result = true;
            }
        }
        return result;
    }

    boolean test360() {
        Sect sect = sectPat();
        // The Patient section is read before the recorder check, so it must exist even when the
        // recorder is not a 360.
        String recNo = sect.fieldValue("RecorderNo");

        if (!R3.is360()) return true;

        if (recNo.startsWith("x")) {
            S.err("$Err.SD360.NotAnalyzed");
            return false;
        }
        // Marks the id as unread so that myTestDone takes it from the first chunk.
        _sd360id = -1; // !done
        return true;
    }

    int myTestDone(CP cp, byte [] buf, int len) {
        // Returns how many bytes of buf to keep; a finished scan or a non-360 recorder keeps all
        // len bytes.
        if (cp.done() || !R3.is360()) return len;

        int result = len;
        int pos = 0;
        int hits = 0;

        // The first chunk (total 0) supplies the id at offset 2514 and is scanned from 3072; a
        // later chunk that arrives with no id read ends the scan and keeps nothing.
        if (cp.total() == 0) {
            _sd360id = S.le2int(buf, 2514);
            pos = 24*128;
        }
        else if (_sd360id == -1) {
            cp.setDone();
            return 0;
        }

        // Only whole 512-byte blocks are checked: with len 4096 and pos 3072, the blocks at 3072
        // and 3584 are tested. Data is cut at the first valid block with another id, or at the
        // 17th bad block in a row; hits restarts with each chunk.
        for (; pos < len - 511; pos += 512) {
            if (goodChksum(buf, pos)) {
                if (S.le2int(buf, pos+466) != _sd360id) {
                    result = pos;
                    break;
                }
                hits = 0;
            }
            else if (++hits > 16) {
                result = pos;
                break;
            }
        }
        return result;
    }

    boolean goodChksum(byte [] buf, int pos) {
        int tot = 0;

        // Bytes 4 to 507 are summed as unsigned values; a sum of 1000 needs 313159 stored at
        // pos+508.
        for (int ia = 4; ia < 508; ++ia) {
            tot += buf[pos + ia]&0xFF;
        }
        boolean result = 314159 - tot == S.le2int(buf, pos+508);
        return result;
    }

    public File getFile() {
        return file;
    }

}
