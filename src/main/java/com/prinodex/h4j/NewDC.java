package com.prinodex.h4j;

import com.prinodex.share.Morph;
import com.prinodex.share.NMLogger;
import com.prinodex.share.NmsProxy;

import java.util.ArrayList;
import java.util.List;

/** a recording for Hours or days amount of time 
 *  converted from the datakey column. 
 */
public class NewDC
{

   static NMLogger         logger    = NMLogger.getLogger(NewDC.class);

   int len, offset;
   DCFile.LeadsRecord[] leadsRecords;
   private DCFile.BM[]  bms;
   private Patient      myPatient;

   /**
    * Reads len samples starting at offset and builds beat markers for that range.
    */
   public NewDC(Patient patient, int offset, int len)
   {
      this.myPatient = patient;
      load(offset, len);
   }


   private void load(final int offset, final int len)
   {
      logger.trace("entering load(" + offset + ", " + len + ")");
      this.len    = len;
      this.offset = offset;

      // Three bytes per sample, one for each channel. For example, len 100 needs 300 bytes.
      byte[] leadData = new byte[len * 3]; // (x,y,z) for len
      // The read holds the patient key's lock, so it cannot interleave with other code
      // synchronising on the same key.
      synchronized (myPatient.key())
      {
         logger.debug("have lock on " + myPatient.key()); 
         NmsProxy.read(leadData, offset, len);
      }

      leadsRecords = new DCFile.LeadsRecord[len];
      
      fillR(leadData) ;  // fill in leadsRecords
      
      fillBMs() ;
   }


   /** fill bms with the beats in this range, starting at location 0,
    *  followed by one end marker at pos len.
    */
   private void fillBMs()
   {
   //              find the first beat in the range of the selected file(pat range)
      int rec = myPatient.getBeatFile().beat(offset);
      
   // key location for next beat that is not in this range       
      int end = offset + len ;
      BeatFile.Record r = myPatient.getBeatFile().r() ; 
      
      DCFile.BM[] bmArr = new DCFile.BM[len];
      List<DCFile.BM> bmlist = new ArrayList<DCFile.BM>() ; 
      int bmCount = 0 ;

      // With no beat at offset, bms stays null.
      if (rec < 0 )
      {
         return ;
      }

      // a beat past the range is moved to the start of the range
      if ( r._off >= end )  
      {
         // A record past the range is reset to offset, so the first marker starts at the range
         // start.
         r._off = offset ;
         
      }      
            // beats should all be in this range. 
      while (r._off < end && bmCount < bmArr.length-1)  {
         // scale offset found in recordFile into an offset in leadsRecord .
        
         DCFile.BM bm = new DCFile.BM() ;
         bmlist.add(bm) ;
         bmArr[bmCount] = bm;
         // The position is relative to the range start. Beats before offset are clamped to 0.
         bm._pos = Math.max(0, r._off - offset);
         bm._off = r._off; 
         bm._recNo = rec ;
         bm._morph = myPatient.getTemplFile().getMorph(r) ;
         
         bm._color = bm._morph.color() ;
         // A T wave takes the colour of the previous marker. For the first marker it uses
         // prevNotTwave.
         if (bm._morph == Morph.Twave ) {
               // use previous non-twave as the color. 
            bm._color = bmCount > 0 
                  ? bmArr[bmCount-1]._color 
                  : myPatient.getBeatFile().prevNotTwave(rec-1) ;
         }
         else if (TemplFile.pause(r._templateNo)) {
            bm._color = myPatient.cPause() ;
         }
         
         ++bmCount;

         if (myPatient.getBeatFile().get(++rec) != 0) {
            break ; 
         }

         
      }
      // The first marker always starts at 0, matching the layout stated above.
      bmArr[0]._pos = 0 ; 
// create an additional 1 bm to use when calculating the width of the last bm 
// since every bm needs the pos of the next      
      bmArr[bmCount] = new DCFile.BM() ; 
      bmlist.add(bmArr[bmCount]); 
      bmArr[bmCount]._morph = null ; 
      bmArr[bmCount]._color = null ; 
      bmArr[bmCount]._len = Math.max(1, r._off - offset - bmArr[bmCount-1]._pos ) ;
      // The end marker sits at len, so the last real marker spans to the end of the range.
      bmArr[bmCount]._pos = len ; 
      
      for (int i=0; i < bmCount; i++) {
         // Each length is the gap to the next position, at least 1. For example, positions 0, 40
         // and an end of 100 give lengths 40 and 60.
         bmArr[i]._len = Math.max(1, bmArr[i+1]._pos-bmArr[i]._pos) ;
      }

      // bmlist holds the same objects as bmArr plus the end marker, bmCount+1 entries in all.
      bms = bmlist.toArray(new DCFile.BM[bmlist.size()]) ;
   }


   public DCFile.LeadsRecord[] getLeadsRecords()
   {
      return leadsRecords;
   }


   /** decode the delta-encoded lead bytes into running sums per channel
    */
   private void fillR(byte[] leadData)
   {
      short sum0 = 0, sum1 = 0, sum2 = 0;
      int idx = 0;
      int rec = 0;
      int total = len * 3 ; 
      for (; idx < total;)
      {
         leadsRecords[rec] = new DCFile.LeadsRecord();
         
         leadsRecords[rec]._chans[0] = sum0 += leadData[idx++];
         leadsRecords[rec]._chans[1] = sum1 += leadData[idx++];
         leadsRecords[rec]._chans[2] = sum2 += leadData[idx++];
         rec++;
      }
   }


   public DCFile.BM[] getBms()
   {
      return bms;
   }


   public int getLen()
   {
      return len;
   }


   public int getOffset()
   {
      return offset;
   }
}
