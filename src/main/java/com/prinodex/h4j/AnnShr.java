/*
 * Loads shared annotation settings for a device: x and y scaling, telemetry channel A or B, ECG
 * percentage, drawing colors, and log labels with their descriptions. init scans medres.jar for
 * ini entries under device/, finds the requested device ini and a share.ini under the same
 * directory, and builds an AnnDev and then an AnnShr from those entries' streams. The constructor
 * reads the sections through the Key superclass and stores the new instance in the static t.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.data.AnnDev;
import com.prinodex.share.HolterLineNumberReader;
import com.prinodex.share.Key;
import com.prinodex.share.NMLogger;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;
import com.prinodex.share.Unzip;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// ---------------------------------------------------------------------------
// AnnShr
//   Shared annotation settings read from a device's share.ini.
// ---------------------------------------------------------------------------
final class AnnShr extends Key{
 static NMLogger logger = NMLogger.getLogger(AnnShr.class);
  //------------------------------------------------------------------------
  static AnnShr t;

  // ---------------------------------------------------------------------------
  // Final Fields
  //
  final int _msX;
  final int _scaleY;
  final int _telem;                    // Telem A or B(0 or 1), 99 if unknown
  final double _ecgPct;                // ECG percentage as a fraction.

  // Color constants.
  final Color _cAtrial;
  final Color _cVent;
  final Color _cNone;  
  final Color _cError;
  final Color _cLabel;
  final Color _cLabelLine;

  final String  [] _logLabel;
  final String[][] _logDesc;
  //------------------------------------------------------------------------
  boolean isTelemA(){return _telem == 0;}
  boolean isTelemB(){return _telem == 1;}

  //------------------------------------------------------------------------
  private AnnShr(InputStream stream, String fname){
    this(HolterLineNumberReader.newReader(stream), fname);
  }
  /**
   * Reads the sections in a fixed order: Settings, Pct, Color, LogLabel, then one Log.<label>
   * section per label. The instance is stored in t before any section is read, so t already refers
   * to it if a later read throws.
   */
  private AnnShr(HolterLineNumberReader lr, String fname) {
    super(lr, fname);
    t = this;
    Sect sect = getSection("Settings");
    _msX = sect.intValue("MsX");
    _scaleY = sect.intValue("ScaleY");
    String telem = sect.fieldValue("Telem");
    if (telem.equalsIgnoreCase("A")) _telem = 0;
    else if(telem.equalsIgnoreCase("B")) _telem = 1;
    else{
      // _telem is final, so every branch must assign it, including this one before S.fatal. Any
      // value other than A or B, in either letter case, gives 99.
      _telem = 99;
      S.fatal("Unknow telem: " + telem);
    }

    sect = getSection("Pct");
    // Ecg is stored as a percentage, so Ecg=75 gives 0.75.
    _ecgPct = sect.doubleValue("Ecg") * 0.01;

    sect = getSection("Color");
    _cAtrial	= sect.color("Atrial");
    _cVent 	= sect.color("Vent");
    _cNone 	= sect.color("None");
    _cError     = sect.color("Error");
    _cLabel     = sect.color("Label");
    _cLabelLine = sect.color("LabelLine");

    // Each label X has its own section Log.X, whose Value list goes into _logDesc at X's index, so
    // _logDesc[i] always describes _logLabel[i].
    _logLabel = getSection("LogLabel").ff("Value").toArrayS();
    _logDesc = new String[_logLabel.length][];
	for(int i = 0;i < _logLabel.length;++i)
      _logDesc[i] = getSection("Log."+_logLabel[i]).ff("Value").toArrayS();
  }
  // ---------------------------------------------------------------------------
  //
  // ---------------------------------------------------------------------------

  /**
   * Looks for the device ini in medres.jar and, if it and the share.ini of
   * the same directory are found, creates the AnnDev and AnnShr objects.
   * 
   * @param devIni device ini name without extension
   * @return true if both were found
   * 
   */
  static boolean init(String devIni) {
    int indDev = -1;
    int indShr = -1;
    // A blank name returns false before _jarFname is set, so nothing has to be reset.
    if(S.isBlank(devIni))
      return false;
    Key._jarFname = S.dirWork() + "medres.jar";
    // Entry names are lowercased below as well, so the match ignores case: "H3" becomes "h3.ini".
    devIni = devIni.toLowerCase() + ".ini";
    try{
      ZipFile zf =logger.getLoggedZipFile(new File(Key._jarFname));
      Enumeration<? extends ZipEntry> zList;
      StrList list = new StrList();
      for(zList = zf.entries(); zList.hasMoreElements();){
        String name = zList.nextElement().getName();
        name = name.toLowerCase();
        // Only .ini entries under device/ are candidates for both the device ini and share.ini.
        if (name.startsWith("device/") && name.endsWith(".ini")){
          list.add(name);
        }
      }
      for(int i = 0; i < list.size(); ++i){
        String dev = list.getS(i);
        // This is a substring match, and the first entry in zip order wins. For "h3.ini", the
        // entry "device/x/h3.ini" matches at index 9, so dir becomes "device/x/".
        int ind = dev.indexOf(devIni);
        if(ind > -1){
          String dir = dev.substring(0, ind);
          indDev = i;
          // share.ini must be in the directory of the device ini
          for(int j = 0; j < list.size(); ++j){
            String shr = list.getS(j);
            // A share.ini is accepted when its name begins with dir, such as "device/x/share.ini".
            // The first such entry in list order is used.
            if (shr.endsWith("share.ini") && shr.regionMatches(0,dir,0,dir.length())) {
              indShr = j;
              break;
            }
          }
          break;
        }
      }
      if(indDev > -1 && indShr > -1){ // found both
        // While AnnDev and AnnShr are built, an existing Unzip holder temporarily points at the
        // jar's ZipFile. Its previous ZipFile is put back afterwards.
        ZipFile ztmp = Unzip._z == null ? null : Unzip._z._zf;
        if (ztmp != null)
          Unzip._z._zf = zf;
        String fn = list.getS(indDev);
        new AnnDev(zf.getInputStream(zf.getEntry(fn)), fn);
        fn = list.getS(indShr);
        new AnnShr(zf.getInputStream(zf.getEntry(fn)), fn);
        if (ztmp != null)
          Unzip._z._zf = ztmp;
      }
      // A failure to close only goes to the debug log and does not change the result.
      try{ 
        zf.close();
      } catch (Exception ex) { S.debug(ex.toString()); }
    } catch (Exception ex) { ex.printStackTrace(System.out); S.fatal(ex.toString()); }
    // The jar path is cleared on every path after the blank check, including after a caught
    // exception.
    Key._jarFname = null;
    return indDev > -1 && indShr > -1;
  }
}
