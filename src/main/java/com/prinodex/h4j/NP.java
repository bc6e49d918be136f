package com.prinodex.h4j;

import com.prinodex.share.ConfigFile;
import com.prinodex.share.FlashFile;
import com.prinodex.share.Key;
import com.prinodex.share.NMLogger;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * NewPatient is used to look for 
 * "New Patient"
 */
public final class NP {
   static NMLogger logger = new NMLogger(NP.class);

   /**
    * Retry defaults to true here, so the user is prompted again until a flash card is found or
    * they give up.
    */
   public static File autoFind()  {
      return autoFind(true); 
   }
   
   /** verify that an ini file looks legal 
    * @param fname with leading s (full filename, as in s123.ini)
    */
   static boolean isConfigFile(String fname) {
      // Lower-casing with Locale.US makes "S123.INI" pass and keeps the check the same in every
      // locale. The rule is exactly 8 characters: 's', three digits, then ".ini". For example,
      // "s042.ini" passes and "s42.ini" (7 characters) fails. A null name throws.
      fname = fname.toLowerCase(Locale.US);
      boolean result = 
         fname.length() == 8 
         && fname.endsWith(".ini")
         && fname.charAt(0) == 's'
         && Character.isDigit(fname.charAt(1))
         && Character.isDigit(fname.charAt(2))
         && Character.isDigit(fname.charAt(3)) ;
      return result ;
   }

   
   public static void newPat() {
      newPatient(null);
      // When no slot is found, initializeNewFile never runs, so _newFile is cleared here to keep a
      // pending file from reaching a later patient.
      _newFile = null; 
   }

   public static void newPat(PatientListEntry entry) {
      newPatient(entry);
      _newFile = null ; 
   }
   
   /** get a new patient
    * @param entry if null, find first empty entry, else put in this slot
    * @return the new patient, or null if no slot was available
    */
   private static Patient newPatient(PatientListEntry entry) {
      Ini ini = HolterApplicationModel.model().ini() ;
      ini.setB("TestFlashOnNew") ;
      ApplicationModelWithPatient model = ApplicationModelWithPatient.model() ;
      
      if ( entry == null ) {
         entry = model.findEmptySlot();
      }
      // The error and the patient list dialog replace creation, and null is returned.
      if ( entry == null ) {
         S.err("Err.NoNewSlots") ;
         new ListPatientDialog(H4JFrame.instance(), (HolterApplicationModel) model);   
      }
      
      Patient newPat = null ;
      if ( entry != null) {
         newPat = createNP(entry) ;
      }
      
      return newPat ;
   }

   public static FlashFile findFlash() {
      File flashFn = autoFind(); 
      if ( flashFn == null) {
         return null ;
      }
      FlashFile flash = new FlashFile(flashFn) ;
      if ( flash.isEmpty() ) {
         S.err(Symbol.Err_FlashNoData.getText()) ;
         return null ;
      }
      return flash ; 
   }
   
   /** create a new patient in the given slot
    */ 
   private static Patient createNP(PatientListEntry entry) {
      logger.debug("Creating new patient");
      ApplicationModelWithPatient model = ApplicationModelWithPatient.model() ;
      Ini ini = model.ini();
      
      // The current patient is closed before the new one is built in the slot.
      ApplicationModelWithPatient.model().getCurrentPatient().close() ;
           
      ConfigFile defaultConfigFile = ini.getDefaultConfigFile() ; 
      Patient newPat = new Patient(entry.getPatFile(), defaultConfigFile);
      // Order matters: the key is set up and the sections are merged before the patient becomes
      // current and listeners are told.
      newPat.autoSequenceScanNumber() ;
      newPat.startNewPatient(null) ;
      initializeNewFile(newPat) ;
      
      model.makeCurrentPatient(newPat) ;
      newPat.firePatientNew() ;
      
      return newPat ; 
   }

   /**
    * This is the path of a key file whose sections are merged once into the next new patient. It
    * is ignored when null.
    */
   static String _newFile ;    
   private static void initializeNewFile(Patient p) {
      if ( _newFile == null) return ; 
      Key key = new Key(_newFile, Key.KST.KnoZip) ;
      Key currentPatientKey = p.key() ; 
      // It is cleared before merging, so a failure part way through cannot apply the file to a
      // later patient.
      _newFile = null ;
      for (int i=0 ; i < key.getSectionCount(); i++ ) {
         Sect srcSect = key.getSection(i) ;
         String  sname = srcSect.getName().toLowerCase() ;
         Sect dstSect ;
         // Section 0 always maps to the destination's section zero, whatever its name.
         if ( i==0) {
            dstSect = currentPatientKey.getSectionZero() ;
         } else {
            dstSect = currentPatientKey.getSection(sname, Key.SST.AllowNullResult) ;
         }         
         
                  // a section that is not already in the new prosurv
                  // just add the section 
         if ( dstSect == null || S.inStr(sname, PatientDialog.IndMed, false) > -1 ) {
            if ( dstSect != null ) {
                  // actually add this section ,which will replace the other one  
               dstSect.rep(srcSect.getRawLines()) ; 
            } else {
               currentPatientKey.addSect(srcSect) ; 
            }
                                 
         } else {  
                 // for existing sections, copy each named field into the new file,
                 // overwriting the value already there
            for (int j=0 ; j< srcSect.length(); j++) {
               String name = srcSect.namef(j);
               // Blank field names are skipped. A null value leaves the existing destination value
               // untouched.
               String fld = S.isBlank(name) ? null : srcSect.fieldValue(name) ;
               if ( fld != null  ) {
                  dstSect.setField(name, fld) ;
               }
            }
         }

       }
      // Written once, after every section is merged.
      currentPatientKey.write() ;
    }
   
   /** look for flash files from all the devices
    * @param retry if true, we will ask the user to try and enter again
    *              if  false and fails first time, we return
    * @return null if cannot find, or ini success, selected file if success.
    */
   public static File autoFind (boolean retry) {
      
      while ( true) {
         List<File> flashFiles = findFlashFiles() ;
         int size = flashFiles.size()  ;
         // A single card is returned without asking the user.
         if ( size == 1) return flashFiles.get(0) ;
         
         
         if ( size < 1 ) {
            if ( ! retry) return null ;
            // A result of 1 gives up and 0 shows the insert prompt. Any other value rescans
            // straight away.
            int ync = YesOrNoUtil.ync("$YNC.FlashNotFound", "$YNC.FlashNotFound.Retry", 2) ; 
            
            if ( ync == 1 ) {
               return null ;
            }
            if ( ync == 0) {
               JOptionPane.showMessageDialog(null, "Please insert flash card" );
            }
            continue ;
         } 
         if ( size > 1) {
            // With several cards the user picks one, and cancelling returns null.
            SelectFlashFile dSelection = new SelectFlashFile(flashFiles) ;
            dSelection.setVisible(true) ;
            if ( dSelection.getCanceled() ) {
               return null ; 
            }
            else return dSelection.getSelectedFile() ;
         }
         
      }
    }
 


  static List<File> findFlashFiles() {
      List<File> flashFiles = new ArrayList<File>() ;

      for (File f : findCandidateDrives()) {
         // A drive counts only if flash.dat sits at its root.
         File flash = new File(f, "flash.dat"); 
         if ( flash.exists()) flashFiles.add(flash) ; 
      }
      return flashFiles ; 
   }
   
   
   static List<File> findCandidateDrives() {
       File[] drives = File.listRoots();
       List<File> driveList = new ArrayList<File>() ;

       for (int i=0 ; i < drives.length; i++ ) {
          String drive = drives[i].getAbsolutePath() ;
          
          // skip the a:, b: and c: drives
          char letter = Character.toLowerCase( drive.charAt(0));
          // Roots like "C:\" and below are skipped. A root without a drive letter, such as "/", is
          // still checked.
          if (  letter <= 'c'  && drive.length() > 1 && drive.charAt(1) == ':') continue ;
          // freeSpace is called for its side effect. isDriveFound reports on this drive only when
          // it is read right after.
          NmsProxy.freeSpace(drive, null) ; 
          if (NmsProxy.isDriveFound()) {
            driveList.add(new File(drive)) ;
          }
       }
       return driveList ;
   }
   
   

}
