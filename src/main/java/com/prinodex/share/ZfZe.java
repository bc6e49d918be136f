/*
 * Opens a zip archive and finds one entry in it, either by name or by its position in the
 * archive's entry order. It keeps the archive, the entry and the entry's size in public fields.
 * Each constructor normalizes the path separators and checks that the file exists. It then opens
 * the archive through the logger and looks up the entry, so good() is true only when every step
 * succeeded.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZfZe {static   NMLogger logger = NMLogger.getLogger(ZfZe.class );

//==========================================   
public boolean good   () {return _ze != null;}
public boolean nonZero() {return _len    >  0;}
//==========================================   
public final String  _zfile;
public       ZipFile  _zf;
public       ZipEntry _ze;
public       int      _len;
//===========================================
public ZfZe(String zfile, String zname)
  {this(zfile,zname,0);}
public ZfZe(String zfile, String zname, int status)
  {             _zfile = S.normalizePathSeparators(zfile);
   // A missing file returns early, leaving _zf and _ze null, so good() reports false.
   if(!S.fileExists(_zfile,status)) {return;}
   try           {_zf = logger.getLoggedZipFile( new File(_zfile)); }
   catch(Exception e) {if(status==1)S.fatal(e.toString()); return;}
   setZname(zname,status);
} 
public ZfZe(String zfile, int index, int status)
   {ZipFile zf = null;
    _zfile=S.normalizePathSeparators(zfile);
    if(!S.fileExists(_zfile,status)) {return;}
    try   {zf=logger.getLoggedZipFile( new File(_zfile));  }
    catch(Exception e){if(status==1)S.fatal(e.toString()); return;}
    Enumeration<? extends ZipEntry> list=zf.entries(); ZipEntry ze;
    // The index counts entries in the order entries() yields them, so index 2 picks the third
    // entry.
    for(int i=0;list.hasMoreElements(); i++)
      {ze=(ZipEntry)list.nextElement();
       if(i==index) 
         {_zf=zf; _ze=ze; 
          // getSize() returns -1 when the size is unknown, so nonZero() is then false even for a
          // found entry.
          _len=(int)_ze.getSize();
          return; //========== goodZe
         }
     }
   // With status 0 an unmatched index is silent and only good() shows the failure.
   if(status>0) 
     S.fErr(status,Symbol.Err_Unzip_FileNotFound.getText()+_zfile+": "+index);
}
/**
 * Needs _zf already open, since both lookups below read from it.
 */
public void setZname(String zname,int status)
{
  zname = S.slashFwd(zname);
  for(int loop=0;loop<2;++loop)
    {try   {if ((_ze=_zf.getEntry(zname))!=null)_len=(int)_ze.getSize();}
     catch(Exception e)
            {S.debug(e.toString());}
     // A second pass runs only when the first failed and ".." appears after position 0. For
     // example "a/../b.txt" is retried in normalized form, but "../b.txt" is not.
     if(_ze!=null||loop==1||zname.indexOf("..")<=0) break;
     zname = S.fnameNormalize(zname);
  }
   // Last resort: compare every entry name case-insensitively after turning its slashes forward.
   if(_ze==null)
     {Enumeration<? extends ZipEntry> list=_zf.entries();
      while(list.hasMoreElements())
        {ZipEntry ze=(ZipEntry)list.nextElement();
         if(S.slashFwd(ze.getName()).equalsIgnoreCase(zname))
           {_ze=ze; _len=(int)_ze.getSize();
            return; //=========== goodZe
           }
        }
    }
  if(_ze==null) 
    {String msg=Symbol.Err_Unzip_FileNotFound.getText();
     S.fErr(status,msg+_zfile+": "+zname);
    } 
}
} //endclass ZfZe ================================================
