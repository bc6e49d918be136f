/*
 * Keeps a settings section in an ini file in the work directory and uses it to pack the current
 * patient's file and its flash data into a numbered zip that is passed to NmsProxy.magicVortex1.
 * The constructor registers the instance in a static field, fills in defaults and a blank DcDir,
 * and writes the file. send calls createZipFile, which stamps an "FTP" section onto the patient's
 * key and writes the patient before zipping. After the transfer, send deletes the zip, advances
 * the shared counter and writes the settings again.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.DT;
import com.prinodex.share.Files;
import com.prinodex.share.Key;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.RemoteUtils;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import java.io.File;
import java.io.IOException;

public class IniJput extends Key {
   static final String Fname = "fput.ini";
   static final String S_Set = "Settings";
   /**
    * Each entry is a "name = default" line, and the same string is passed as the field key to
    * every Sect accessor below.
    */
   static final String[] F = {"Counter      = 0", "DcEnable     = 0",
                              "DcDir        =", "DcRunExeOpts =", "Dir          =", "Location     =",
                              "MagicVortex  = 0", "PopTo        =", "User         =",
                              "UserID       =", "NoZip        = 0", "Compress     = 5"};
   /**
    * Positions into F; these must stay in step with the array's order.
    */
   static final int Counter = 0, DcEnable = 1, DcDir = 2, DcRunExeOpts = 3, Dir = 4,
       Location = 5, MagicVortex = 6, PopTo = 7, User = 8, UserID = 9, NoZip = 10, Compress = 11;
   static IniJput jputInstance;
   Sect _set;

   boolean isMvEnabled() {
      return _set.booleanValue(F[MagicVortex], Sect.EFieldReturnBehavior.Fake);
   }

   boolean noZip() {
      return _set.booleanValue(F[NoZip], Sect.EFieldReturnBehavior.Fake);
   }

   int compress() {
      return _set.intValue(F[Compress], Sect.EFieldReturnBehavior.Fake);
   }

   IniJput() {
      super(S.dirWork(), Fname, Key.KST.KnoZip);
      jputInstance = this;
      addSect(S_Set, F);
      _set = getSection(S_Set);
      // Passing false only fills a blank DcDir with the default path without creating the folder,
      // so the write below stores that default.
      testDcDir(false);
      write();
   }

   /**
    * Returns false only when mkdir is requested, the folder is missing and it cannot be created; a
    * blank DcDir becomes the "ftp" folder beside the work directory.
    */
   boolean testDcDir(boolean mkdir) {
      String dir = _set.fieldValue(F[DcDir]);
      boolean Result = true;
      if (S.isBlank(dir)) {
         dir = S.fnameNormalize(S.normalizePathSeparators(S.dirWork() + "/../ftp"));
         _set.setField(F[DcDir], dir);
      }
      if (mkdir && !S.isDir(dir) && !S.mkdir(dir, false)) {
         Result = false;
         S.err(Format.sprintf(Symbol.Err_MagicVortex_Dir_CannotCreate.getText(), new Parameters().add(dir)));
      }
      return Result;
   }

   boolean send() {
      String destinationAddress = _set.fieldValue(F[PopTo]);
      boolean result = true;
      try {
         File zipFile = createZipFile(destinationAddress);
         String mvArgument = zipFile.getPath() + " -to:" + destinationAddress;
         // A return of 0 means success; the zip is deleted either way.
         result = NmsProxy.magicVortex1(mvArgument, 0) == 0;
         Files.delete(zipFile);
         if (result) {
            String buf = Format.sprintf(Symbol.OK_MagicVortex_Success.getText(), new Parameters().add(zipFile.getName()));
            S.ok(buf);
         }
         // The counter advances even when sending fails, and it wraps to keep five digits: 99999
         // becomes 0.
         _set.setField(F[Counter], (_set.intValue(F[Counter]) + 1) % 100000);
         write();
         return result;
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      }
   }

   File createZipFile(String destinationAddress) throws IOException {
      // Adding 100000 and dropping the first character zero-pads to five digits: counter 42 gives
      // 100042, then "00042", so the prefix is DcDir/Location00042.
      int ctr = _set.intValue(F[Counter]) + 100000;
      String dir = _set.fieldValue(F[DcDir]);
      String loc = _set.fieldValue(F[Location]);
      String prefix = S.normalizePathSeparators(dir + '/' + loc + Integer.toString(ctr).substring(1));
      String[] dt = DT.dt();
      String srcPat = ApplicationModelWithPatient.model().getCurrentPatient().fname();
      String srcFlash = HolterApplicationModel.model().ini().currentPatientFilePath("flash.dat");
      Sect sect = ApplicationModelWithPatient.model().getCurrentPatient().key().getSection("FTP", Key.SST.AddIfMissing);
      sect.setField(F[Counter], ctr % 100000);
      sect.setField(F[Location], loc);
      sect.setField("Initials", _set.fieldValue(F[UserID]));
      sect.setField("Date", dt[0]);
      sect.setField("Time", dt[1].substring(0, 5));
      sect.setField("DR180", 1L);
      sect.setField("CRC", crc(srcFlash));
      sect.setField("Complete", 1L);
      // The patient is written before its file is zipped, so the archive carries the FTP section
      // just set.
      ApplicationModelWithPatient.model().getCurrentPatient().write();
      String dstZip = prefix + ".zip";
      return zipIt(srcPat, srcFlash, dstZip);
   }

   /**
    * Returns 0 after reporting any failure to compute the checksum.
    */
   long crc(String fname) {
      long Result = 0;
      try {
         Result = S.getCRC(fname);
      } catch (Exception e) {
         S.err(e.toString());
      }
      return Result;
   }

   File zipIt(String patFile, String flashFile, String zipFile) throws IOException {
      return RemoteUtils.zipIt(patFile, flashFile, zipFile);
   }
}
