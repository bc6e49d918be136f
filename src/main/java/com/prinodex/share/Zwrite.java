/*
 * Streams a list of files into a zip held in a temporary file under the work directory. Unless the
 * run is cancelled, it copies that zip to the target name. go() either hands this Runnable to a
 * cancel dialog, which it does while _warn is true (the default), or runs the copy directly. The
 * dialog's static instance is shared state: the loop polls it between files and between buffer
 * chunks, and canShut() hides and clears it at the end.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zwrite  implements Runnable
{

static   NMLogger logger = NMLogger.getLogger(Zwrite.class );
			
    final byte[] _buf=LEio.newbuf();
    FileOutputStream _os;
    ZipOutputStream _out;
    boolean         _wasSuccessful, _wasCan, _noCopy,_warn=true;
    String[]        _from,_to ;
    File            _zipFn;
    String          _errMsg="";  File _tmp;
    public boolean wasSuccessful() {return _wasSuccessful ;}
   
    /**
     * A null target list makes each entry take the base name of its source file.
     */
    public Zwrite(String zipFn,StrList from,int compress)
      throws IOException
      {this(zipFn,from.toArrayS(),null,compress);}
   public Zwrite(String zipFn,String[] from,int compress)
     throws IOException
     {this(zipFn,from,null,compress);}
   public Zwrite(String zipFn,StrList from,StrList to,int compress)
    throws IOException
    {this(zipFn,from.toArrayS(),to.toArrayS(),compress);}

     /**
      * When to is non-null it needs at least as many names as from, because entries pair by index.
      */
     public Zwrite(String zipFn,String[] from,String[] to,int compress)
     throws IOException
     {String tmpDir=S.buildFileName(S.dirWork(),"tmp");
      _tmp =File.createTempFile("tmp",null,new File(tmpDir));_tmp.deleteOnExit();
        _zipFn = new File(zipFn);
        _from=from; _to=to;
        // The zip stream is opened here, so the temporary file exists from construction on.
        _out =new ZipOutputStream(new FileOutputStream(_tmp)); 
        // ZipOutputStream accepts levels 0 to 9 or -1 for the default; other values throw
        // IllegalArgumentException.
        _out.setLevel(compress);
     }

     public void go()
      throws IOException
     {if(_warn) {
      new DeprecatedCancelDialog(Symbol.Zip_Title.getText(),this);}
      else      {cancelableRun();}
    }
   public  void run()
    {try   {cancelableRun();}
     catch(Exception e) {canShut(); _errMsg=e.toString(); S.debug(_errMsg);}
    }
   void canShut() 
     {if(DeprecatedCancelDialog.CancelDialogInstance !=null) 
        {DeprecatedCancelDialog.CancelDialogInstance.setVisible(false);
         DeprecatedCancelDialog.CancelDialogInstance.dispose();
         DeprecatedCancelDialog.CancelDialogInstance =null;
        }
     }
   void cancelableRun()
      throws IOException
   {int len; String src,dst; FileInputStream in;
    // The dialog is read once, so a dialog opened later does not affect this run.
    DeprecatedCancelDialog can=DeprecatedCancelDialog.CancelDialogInstance;
    boolean isCan=(can !=null);
    for(int i=0;i<_from.length;++i)
      {if(isCan&&can.shouldCancel()) break;//========================  
       src=_from[i];in=logger.getLoggedInputStream(new File(src));
       // A null _to stores the bare file name, otherwise the matching name from _to becomes the
       // entry name.
       dst= (_to==null)?S.baseFname(src):_to[i];
       ZipEntry ze = new ZipEntry(dst);
    
       _out.putNextEntry(ze);
       if(isCan) {can.setMessage(src+" -> "+dst);  
                  S.sleep(50);
       }
       len=0;
       // read returns -1 at end of file, which ends the loop.
       while((len=in.read(_buf))>0)
         {_out.write(_buf, 0, len);
          // A cancel mid-file leaves a partial entry; the outer check then stops before the next
          // file.
          if(isCan&&can.shouldCancel()) break;
         }          
       _out.closeEntry();
       in.close();
      }
    _out.close();
    // The cancel state is checked again after closing, so a cancel during the last file still
    // counts.
    _wasCan=isCan&&can.shouldCancel();

   if(!_wasCan) 
    { if((!_noCopy)&&_zipFn!=null)
        {_wasSuccessful=
         CP.cp(_tmp,_zipFn,_warn?CP.Warn:CP.None)==0;} 
      else
        _wasSuccessful=true;
    }

   // After a cancel or failed copy, the target file is removed.
   if(!_wasSuccessful&&_zipFn!=null) Files.delete(_zipFn);
   canShut();
   // The temporary zip is kept only when the copy is skipped and the run succeeded.
   if( _noCopy  &&  _wasSuccessful) ;
   else Files.delete(_tmp);
   if(_wasCan)  S.err("$Zip.Can");
  }//end cancelableRun

}
