/*
 * Keeps a file of fixed 487-byte records, each naming a lead record number and holding five
 * 81-byte description lines, and mirrors the first line into the matching record of the patient's
 * lead file. open reads every record through the shared buffer _r and copies its text across. get,
 * put and add read, overwrite and append single records. editSave applies a table edit, rewriting
 * the whole file through a temporary file when rows are deleted or inserted. Outside test mode
 * nothing is opened unless the lead file has data.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.share.CP;
import com.prinodex.share.LEout;
import com.prinodex.share.NMLogger;
import com.prinodex.share.S;

import java.io.IOException;

public class LeadHFile extends HolterDataFile{

    private static final NMLogger logger=NMLogger.getLogger(LeadHFile.class);
    
    static boolean testMode = false;
    
	/**
	 * Record layout on disk: a 2-byte lead number, 5×81 description bytes, then the 80-byte pad,
	 * 2+405+80 = 487 bytes, as passed to the superclass.
	 */
	public static class R{
		int _recNo;
		short _leadRecNo;
		byte[][] _desc=new byte[5][81];
		String d2str(){return S.c2str(_desc[0]);}
		void str2d(String s){S.str2c(s, _desc[0]);}
		// fills the rest of the 487 byte record
		static byte[] _pad=new byte[80];
	}
	
	@Override
    boolean isNoRm(){return Anal._isCalibration;}
	R _r=new R();
	private LeadFile leadFile;
    LeadHFile(Patient p){super(p,p.getPatientFile("leadhdr.001"),487,13);open();}
    @Override
    protected boolean open(){
		this.leadFile = myPatient.getLeadFile();
        	if (testMode)
        		return super.open();
        	else if (!leadFile.hasData())
    		{
    			return false;
    		}
        	else
        	{
        		
        		 boolean Result = super.open();
        		 LeadFile.LeadRecord[] records = leadFile._records;
        		 for (int i=0; i<recordCount(); i++)
        		 {
        			 // get fills the shared _r, whose first description line is copied to the lead
        			 // record it names.
        			 get (i);
        			 records[_r._leadRecNo]._desc=_r.d2str();
        		 }
        		 return Result;
          			
        	}
    }
    /**
     * Returns recValid's non-zero code for an invalid index and -1 if the seek fails; otherwise it
     * returns 0 and leaves the record in _r.
     */
    int get(int recNo){
        int Result=recValid(recNo); if(Result!=0)return Result;
        if(seek(recNo)!=0)return -1; get(_r,recNo);
		return 0;
    }
    private int get(R r, int recNo){
		r._recNo=recNo;
		r._leadRecNo=readShort();
		read(r._desc);
		read(R._pad);
		return 0;
    }
    int put(R r){
		logger.debug("Putting record " + r._recNo);
		// A negative _recNo skips the seek and writes at the current position, which add relies on
		// after moving to end of file.
		if(r._recNo>-1){if(seek(r._recNo)!=0)return -1;}
		writeShort(r._leadRecNo);
		write(r._desc);
		write(R._pad);
		if(!testMode)
		{
			leadFile._records[r._leadRecNo]._desc=r.d2str();
		}
		setUpdated();
		return 0;
    }
    int put( LEout out, R r) throws IOException {
		logger.debug("Putting next record " + r._leadRecNo);
		out.writeShort(r._leadRecNo);
		out.write(r._desc);
		out.write(R._pad);
		if(!testMode)
		{
			leadFile._records[r._leadRecNo]._desc = r.d2str();
		}
		setUpdated();
		return 0;
    }
    int add(R r){r._recNo=-1; if(recordCount()>0)seekEof(); put(r); recalc(); return 0;}
	void editSave(L1E edit)throws IOException{
		L1E.T1 tbl=edit._t1; Object[][] data=tbl._data; boolean add=tbl._add; String desc; boolean del=false; boolean[] dels=new boolean[data.length]; R ne;
		// When the table has an add row, row 0 is the new entry and row i maps to record i-1.
		int beg=add?1:0;
		for(int i=beg;i<data.length;i++){Object[]row=data[i]; desc=((String)row[1]).trim();
			if(tbl.isDel(i)){dels[i]=true; del=true;}
			else{get(i-beg); if(desc.length()>80)desc=desc.substring(0,81); if(!desc.equals(_r.d2str())){_r.str2d(desc); put(_r);}}
		}
		// A new row that is itself marked deleted is dropped; with nothing deleted or added, the
		// in-place updates above are all that is needed.
		if(add&&tbl.isDel(0))add=false; if(!del&&!add){return;}
			ne=null;
			if(add){ne=new R(); ne._leadRecNo=(short)leadFile._cur._recNo; ne.str2d(((String)data[0][1]).trim());}
			if(recordCount()>0)get(recordCount()-1);
			// Records are kept in ascending lead number, so a new record beyond the last one can
			// simply be appended.
			if(!del&&add&&(recordCount()==0||_r._leadRecNo<ne._leadRecNo)){add(ne); return;}
			LEout out=new LEout(tmpFname());
            for(int i=0;i<recordCount();i++){get(i);
				// Insert the new record before the first record with a larger lead number, then
				// step back so that record is written on the next pass; leads 1,3,5 plus 4 give
				// 1,3,4,5.
				if(add&&_r._leadRecNo>ne._leadRecNo){add=false; put(out,ne); i--; continue;}
				if(dels[i+beg]){leadFile._records[_r._leadRecNo]._desc=null;}else put(out,_r);
			}
		  // An empty result removes the file instead of copying it; reopening reloads the lead
		  // descriptions.
		  if(add)put(out,ne); out.close(); close(); if(S.fileLength(tmpFname())<1L){S.rm(fname());} else{ CP.cp(tmpFname(), fname(), CP.Fatal);}tmpRm(); open();
	}
}
