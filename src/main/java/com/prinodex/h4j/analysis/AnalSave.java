/*
 * Saves the results of a finished analysis into the patient's record. run() is the single entry
 * point. In auto mode it stamps status fields and turns the recorder's event file into diary
 * lines; otherwise it only saves strips. It then adds a calibration strip, per-alternate
 * single-event sections, automatic ST strips, a histogram file and an optional spectral run, and
 * finally writes the patient and, when the lead file is good, its skip data. The instance keeps
 * the patient's key and section zero, which the private steps share, while the static steps take
 * the patient as an argument and use no instance state.
 */
package com.prinodex.h4j.analysis;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.BeatFile;
import com.prinodex.h4j.Bsrch;
import com.prinodex.h4j.HolterApplicationModel;
import com.prinodex.h4j.LeadFile;
import com.prinodex.h4j.Opt;
import com.prinodex.h4j.Patient;
import com.prinodex.h4j.STeventFile;
import com.prinodex.h4j.StripFile;
import com.prinodex.share.BackgroundOperation;
import com.prinodex.share.BackgroundProcessOperation;
import com.prinodex.share.Feature;
import com.prinodex.share.Files;
import com.prinodex.share.Key;
import com.prinodex.share.LEout;
import com.prinodex.share.MDate;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.Morph;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Nms;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.Off;
import com.prinodex.share.Parse;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.SectionDict;
import com.prinodex.share.StrList;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AnalSave 
{
	private static NMLogger logger = new NMLogger(AnalSave.class);
	
    /**
     * Key of the patient, fixed at construction; _sect is its section zero, where run-control
     * flags such as AutoStripCalibration are read and status fields are written.
     */
    final Key _key;
    final Sect _sect;
    private Patient currentPatient;
    private boolean isAuto;
    
    /**
     * auto selects the path taken in run(); the key and section zero are taken from the patient
     * once, here.
     */
    public AnalSave(Patient patient, boolean auto){
    	logger.debug("Creating AnalSave on "+patient);
    	
    	this.isAuto = auto;
    	this.currentPatient = patient;
    	
        _key = currentPatient.key();
        _sect = _key.getSectionZero();
    }
    
    
    public void run(){
    	logger.debug("Running");
    	if(isAuto){
            // Auto runs stamp the status date and time, and set DateRecorded only when it is
            // blank, so an existing recording date is kept.
            _sect.setField("StatusDate", MDate.sb());
            _sect.setField("StatusTime", MTimeUtils.sb());
            if(S.isBlank(_sect.fieldValue("DateRecorded"))){
                _sect.setField("DateRecorded", MDate.sb());
            }
            diary();
        }
        else{
            // Manual run: no diary import, only a strip save.
            currentPatient.saveStrips(true);
        }
        
        calSave();
        singleEvents();
        stEvents(currentPatient,_sect);
        currentPatient.getStEventFile().counts();
        // A histogram failure is reported through S.err and does not stop the remaining steps.
        try {
            hist();
        }catch(Exception e){
            S.err(e.toString());
        }
        // Level 0 lets spectral() decide from the options and the Spectral section whether to run
        // and at which level.
        spectral(currentPatient,0);
        LeadFile lead = currentPatient.getLeadFile();
        currentPatient.write();
        // Skip data is written only when the lead file reports good, after the patient has been
        // written.
        if(lead.isGood()){
        	lead.writeSkip();
        }
    }
    
    /**
     * Reads events.dat from the current directory, turns each two-field line into a diary line and
     * saves the result. Returns true only if at least one two-field line was found. A missing or
     * empty file leads to a plain strip save and false. The file is deleted after reading, so a
     * second call sees no events.
     */
    private boolean diary(){
        final String fname = S.buildFileName(HolterApplicationModel.model().ini().curDir(),"events.dat");
        // In debug mode the event file is copied into the patient folder first; a failed copy is
        // only logged.
        if(Feature.DEBUG.isActive()){
			try {
				Files.copyFile(new File(fname),new File(currentPatient.getPatientDir(),"events-debug.dat"));
			} catch (IOException e) {
				logger.error("could not copy debugging file", e);
			}
		};
        final String [] events = S.file2array(fname,true,true);
        
        if(events == null || events.length == 0){
            currentPatient.saveStrips(true);
            return false;
        }
        
        final Key key = currentPatient.key();
        final Sect diarySel = key.getSection("DIARY-SELECTIONS", Key.SST.AllowNullResult);
        final String event = Symbol.Diary_Event.getText();
        
        boolean Result = false;
        String [] diary = null;
        // New diary lines are appended to the patient's existing list, which is then saved in
        // full.
        final List<String> save = currentPatient.getDiaryLines();

        // beg is added to each event offset before it is formatted.
        final int beg = currentPatient.beg()._v;
        S.rm(fname);
        
        
        // Descriptions come first from the Diary-selection field of DIARY-SELECTIONS, then from
        // the lines of the H_Diary section, else an empty array, in which case every event gets
        // the generic text.
        if(diarySel != null){
        	
        	StrList list=diarySel.ff("Diary-selection",Sect.EFieldReturnBehavior.Null);
        	if(list != null){
        		diary = list.toArrayS();
        	}
        	
        }
        
        if(diary==null){
        	diary = key.getSection(SectionDict.H_Diary).getLines(false);
        }
        
        if(diary == null){
        	logger.debug("Diary section was empty");
        	diary=new String[]{};
        }
        
        // At most 18 diary entries are used. The event index is 1-based, so index i in
        // 1..lastDiaryEntry maps to diary[i-1]. Index 0, or an index above the limit, gets
        // the generic diary event text.
        final int lastDiaryEntry = Math.min(diary.length,18) ;
        
        
        for(int i=0; i<events.length; i++){
            final Parse p = new Parse(events[i]);
            // Lines that do not split into exactly two fields are ignored. Example: "600 3" gives
            // off 300 and ind 3, described by diary[2] if at least 3 descriptions exist, and by
            // the generic event text otherwise.
            if(p.cnt() == 2){
                Result = true; /* have event lines */
                final int off = S.atoi(p.get(0))/2;
                final int ind = S.atoi(p.get(1));
                final String desc = ind > 0 && ind <= lastDiaryEntry ?
                        diary[ind-1] : event;
                save.add(Off.toStr(off + beg) + ' ' + desc);
            }
        }
        
        // Strips are saved and the Diary section replaced only when the list is non-empty; because
        // it starts with the existing lines, this can hold even with no new events, and when it is
        // empty no strip save happens here.
        if( save.size() > 0){
            currentPatient.saveStrips(true, save);
            _key.getSection(SectionDict.Diary).rep(save);
        }
        return Result;
    }
    
    
    /**
     * One 14-byte little-endian record: int offset at 0, shorts for the two heart rates at 4 and
     * 6, short RR interval at 8 and int length at 10.
     */
    static class SingleEvent{
        static final int Len = 14;
        int _off;
        short _hr;
        short _hr2;
        short _rrInt;
        int _len;
    }
    
    /**
     * For each alternate in StripFile.Alts, NmsProxy.getSingleEvent is called with the shared
     * buffer and the alternate's label, and the buffer is then parsed into that alternate's
     * section; any parse exception goes to S.fatal.
     */
    private void singleEvents(){
        final byte[] buf = currentPatient.getDCInstance().r0();
        final StripFile.Altern [] alts = StripFile.Alts;
        for(int i = 0; i<alts.length; i++){
            NmsProxy.getSingleEvent(buf,alts[i]._label);
            try{ singleEvent(buf,alts[i]); }
            catch(Exception e){
                S.fatal(e.toString());
            }
        }
    }
    /**
     * Reads records until one has offset zero or 200 have been read, then replaces the alternate's
     * section, created if missing, with one formatted line per record. Lines are written last-read
     * first with pos counting up from 0, so with n records the first one read gets pos n-1. If the
     * very first offset is zero, a single all-zero entry is written so the section still gets one
     * line.
     */
    private void singleEvent(final byte [] buf, final StripFile.Altern alt) throws IOException{
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
        final List<SingleEvent> list= new ArrayList<SingleEvent>();
        final byte [] bytes = new byte[SingleEvent.Len];
        int n = 0;
        while(n < 200){
            final SingleEvent se = new SingleEvent();
            in.read(bytes);
            se._off = S.le2int(bytes, 0);
            if(se._off == 0){
                /* no events: keep a single empty entry */
                if(n == 0){ list.add(new SingleEvent()); }
                break;
            }
            se._hr = S.le2short(bytes, 4);
            se._hr2 = S.le2short(bytes, 6);
            se._rrInt = S.le2short(bytes, 8);
            se._len = S.le2int(bytes, 10);
            list.add(se);
            n++;
        }
        
        final SingleEvent [] ses = list.toArray(new SingleEvent[list.size()]);
        final StrList slist = new StrList();
        final Sect sect = _key.getSection(alt._sect,Key.SST.AddIfMissing);
        for(int i=ses.length-1, pos=0; i> -1; i--,pos++){
            final SingleEvent se = ses[i];
            // Fields: the offset as text, both heart rates, the RR interval through Off.toStr, the
            // length, and the position in reversed order.
            final String buf1 = Format.sprintf("%s %4d %4d %s %8d %4d",
                    new Parameters().add(Off.toStr(se._off))
                    .add(se._hr).add(se._hr2)
                    .add(Off.toStr(se._rrInt)).add(se._len)
                    .add(pos));
            
            slist.add(buf1);
        }
        sect.rep(slist);
	
    }
    
    
    
    /**
     * Builds automatic ST strips from the ST event file and adds them to the strip file. At most
     * StripSaveMaxSt events are read, and each kept event can yield up to five strips (baseline,
     * end, onset, max HR, max deviation), chosen by the autoStripST flags of sect. Section zero is
     * used when sect is null. Strips are sorted by offset and label, adjacent duplicates are
     * dropped, and the rest are added with type 2.
     */
    public static void stEvents(Patient currentPatient,Sect sect) {
		ArrayList<StripFile.Record> rList=new ArrayList<StripFile.Record>();
    	 final STeventFile.R r = currentPatient.getStEventFile().r();
    	// A StripSaveMaxSt of 0 or less makes the loop below run no passes.
    	final int recCnt=Math.min(currentPatient.getStEventFile().recordCount(),currentPatient.sectionZero().intValue("StripSaveMaxSt"));
    	
    	

         if (sect == null) {
        	 		sect=currentPatient.sectionZero();
         }
    
        
        final boolean isDepress = sect.booleanValue("autoStripSTDepression");
        final boolean isElev = sect.booleanValue("autoStripSTElevation");
        final boolean isBase = sect.booleanValue("autoStripSTBaseline");
        final boolean isEnd = sect.booleanValue("autoStripSTEnd");
        final boolean isOnset = sect.booleanValue("autoStripSTOnset");
        final boolean isMaxHr = sect.booleanValue("autoStripSTMaxHR");
        final boolean isMaxDev = sect.booleanValue("autoStripSTDeviation");
        int maxDev;
        	for(int i=0; i<recCnt; i++){
        		// r is fetched once above; get(i) is called on each pass before r's fields are
        		// read.
        		currentPatient.getStEventFile().get(i);
        		final int onset = Off.tenths(r.getOnset());
        		
	            maxDev = r._maxDevSt;
	            // Non-negative deviations need the elevation flag and non-positive ones the
	            // depression flag; a zero deviation meets both tests, so it is kept only when both
	            // flags are on. Example: maxDev 0 with elevation on and depression off meets the
	            // second test and is skipped.
	            if( (maxDev >= 0 && !isElev ) || (maxDev <= 0 && !isDepress ) ){
	                  continue; /* skip elevations, depressions */
	            }
	            
	            
	            // The baseline strip sits 120 seconds before onset and is made only when that
	            // point is not before offset 0.
	            if(isBase && onset - Off.mins(2) >= 0){
	            	stSave(currentPatient,r,rList,72,onset - Off.secs(120)); 
	            }
	           
	            
	            
	            
	            
	            if(isEnd){ 
	            	// The numbers 72 to 76 only choose each strip's text in stSave.
	            	stSave(currentPatient,r,rList,73,Off.tenths(r.getEnd()));
	            }
	            if(isOnset){
	            	stSave(currentPatient,r,rList,74,onset); 
	            }
	            if(isMaxHr){ 
	            	stSave(currentPatient,r,rList,75,Off.tenths(r.getMaxHrTime()));
	            }
	            if(isMaxDev){ 
	            	stSave(currentPatient,r,rList,76,Off.tenths(r.getMaxDevTime()));
	            }
        	}
        	
        	
        	
        	 // Sorting by offset, then label, puts equal strips next to each other for the pass
        	 // below.
        	 StripFile.Record [] rs = rList.toArray(new StripFile.Record[rList.size()]);
             Arrays.sort(rs, new Comparator<StripFile.Record>(){ 
                 public int compare(StripFile.Record rec1, StripFile.Record rec2)
                 {
                 	StripFile.Record a1=rec1;
                 	StripFile.Record a2=rec2;
                 	
                 	int Result = a1._off - a2._off;
                     if(Result == 0){
                         Result = a1._label - a2._label;
                     }
                     return Result;
                 } 
             });             
             
             rList.clear();
             
            
             
             // Keeps the first record of each run with equal offset and label; for example,
             // offsets 100, 100, 250 with equal labels become 100, 250.
             for( int i=0; i<rs.length; ){
             	StripFile.Record strip=rs[i];
             	rList.add(strip);
             	i++;
                 while(i < rs.length && strip._off == rs[i]._off && strip._label == rs[i]._label){
                     i++;
                 }
             }
             
             
             
             rs=rList.toArray(new StripFile.Record[rList.size()]);
             // Added with type 2, the same value stSave puts in _original and _saved.
             currentPatient.getStripFile().add(rs, true,(short)2);
         }
    
    

    /**
     * Runs Bsrch.searchAll and writes SigT._hist row by row as ints to hist.001 in the patient
     * folder; no row lengths are written, so a reader must already know the table's shape.
     */
    public static void hist() throws IOException
    {
        final LEout out =
            new LEout(HolterApplicationModel.model().ini().currentPatientFilePath("hist.001"));
        Bsrch.searchAll();
        for(int i=0; i<SigT._hist.length; i++){
            final int [] row = SigT._hist[i];
            for(int j=0; j<row.length; j++){
                out.writeInt(row[j]);
            }
        }
        out.close();
    }
    /**
     * Returns false, after deleting spec2.001, when neither the spectral nor the RR option is on.
     * At level 1 it returns true without running if spec2.001 holds a good key with Sz24Hr above
     * 0, and otherwise asks the user before running. At other levels, with the spectral option on,
     * the Spectral section's Run flag raises the level to 1 without asking. The process is then
     * started and true is returned.
     */
    public static boolean spectral(Patient currentPatient,int level) {
    	final String fname = HolterApplicationModel.model().ini().currentPatientFilePath("spec2.001");
        final boolean isSpec = Opt.optInstance.isSpec();
        if(!isSpec && !Opt.optInstance.isRR()){
            S.rm(fname);
            return false;
        }
        if(level == 1){
            final Key key = new Key(fname, Key.KST.KnoZip, 1);
            if(key.good() &&
                    key.getSectionZero().intValue("Sz24Hr", Sect.EFieldReturnBehavior.Fake) > 0){
                return true; /* skip */
            }
            if(!YesOrNoUtil.ask("$YN.SpecOkToRun")){ return false; }
        }
        else{
            if(isSpec && currentPatient.getSection("Spectral",
                    Key.SST.AddIfMissing).booleanValue("Run", Sect.EFieldReturnBehavior.Fake)){
                level = 1;
            }
        }
        
        doSpectralRun(currentPatient,level);
        return true;
    }
    
    /**
     * Starts spec.exe from the work directory as a background process with the patient's key,
     * passing "-" plus the level and "-s" plus Nms.getSecArg(); for example, level 1 and an arg of
     * 5 give "-1" and "-s5".
     */
    public static void doSpectralRun(final Patient patient,final int level){
    	int arg = Nms.getSecArg();
        final BackgroundOperation bo = new BackgroundProcessOperation(
        		ApplicationView.getInstance().getTopFrame(),
                patient.key(),
                "Spectral Analysis",
                S.dirWork()+"spec.exe",
                "-"+level,"-s"+arg);
        bo.runNormally();
    }
    
    /**
     * Only when AutoStripCalibration is set, adds one strip at the calibration gain offset with
     * label 92, _original and _saved 9 and the minute file's heart rate there, using type 9.
     */
    private void calSave(){
    	if(!_sect.booleanValue("AutoStripCalibration")){ return; }
    	
    	 final StripFile.Record r = new StripFile.Record();
    	 final StripFile.Record [] arr = new StripFile.Record[1];
    	 final int off = currentPatient.getCalibration()._gainOff;
         r._hr = currentPatient.getMinuteFile().getHeartRateAt(off);
         r._off = off;
         r._label = 92;
         r._original = 9;
         r._saved = 9;
         arr[0] = r;
    	currentPatient.getStripFile().add(arr, true,(short)9);
    	
    }
    
     /**
      * Builds one ST strip and appends it to list. The offset moves to the first non-artifact beat
      * at or after the beat found for off within the same minute, else to the nearest earlier
      * non-artifact beat in that minute, else it stays as given. The text is the patient label at
      * label-1 plus, when stRec is non-null, its channel formatted with the Strip_ST_chan text;
      * the record's own _label is 0.
      */
     static void stSave(final Patient currentPatient, final STeventFile.R stRec,ArrayList<StripFile.Record> list,int label, int off)
    {
        final StripFile.Record r = new StripFile.Record();
        final int off1 = Off.minBoundary(off);
	@SuppressWarnings("unchecked")
	final List<BeatFile.Record> beats= currentPatient.getBeatFile().big();
        boolean found = false;
        String text = currentPatient.label(label-1);
        final String chFmt = Symbol.Strip_ST_chan.getText();
        // Positions the beat file at off; its current record number is where both searches start.
        currentPatient.getBeatFile().beat(off);
       final int recNo = currentPatient.getBeatFile().r()._recNo;
        for(int k=recNo; k<beats.size(); k++){
            // Stops at the first beat outside the requested offset's minute, so the strip never
            // moves out of that minute.
            if(Off.minBoundary(beats.get(k)._off) != off1){
                break;
            }
            if (currentPatient.getTemplFile().getMorph(beats.get(k))
		!= Morph.Artifact) {
		off = beats.get(k)._off;
                found = true;
                break;
            }
        }
        if(!found){
            // The backward search starts one before recNo, since recNo was already tried going
            // forward.
            for(int k=recNo-1; k>-1; k--){
                if(Off.minBoundary(beats.get(k)._off) != off1){
                    break;
                }
                if (currentPatient.getTemplFile().getMorph(beats.get(k))
		    != Morph.Artifact) {
                    off = beats.get(k)._off;
                    break;
                }
            }
        }
        
        if(stRec != null){
            text += Format.sprintf(chFmt,new Parameters().add(stRec.channel2ch()));
        }
        // The heart rate is read at the final, possibly moved, offset.
        r._hr = currentPatient.getMinuteFile().getHeartRateAt(off);
        r._off = off;
        r._label = 0;
        r._original = 2;
        r._saved = 2;
        r.setText(text);
        
        list.add(r);
    }
    
    
    
   
    
}
