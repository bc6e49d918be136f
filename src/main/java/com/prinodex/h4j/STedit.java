/*
 * Dialog for viewing and editing one ST event record of the current patient. A row of -1 means a
 * new record. Otherwise load() fills the text fields from the stored record, converting the scaled
 * deviations to two-decimal values and the times to displayed offsets. valid() parses the fields,
 * rejects times outside the recording or out of order, converts everything back, and then either
 * replaces the row or appends a new record.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.MDialog;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

class STedit extends MDialog
{
    /**
     * Each control name is this prefix plus a field name, for example "Sedi.onset".
     */
    static final String Prefix = "Sedi.";

    static final String F_ch           = "ch";
    static final String F_onset        = "onset";
    static final String F_end          = "end";
    static final String F_duration     = "duration";
    static final String F_maxHrTime    = "maxHrTime";
    static final String F_maxHr        = "maxHr";
    
    static final String F_maxDevTime   = "maxDevTime";
    static final String F_maxDevHr     = "maxDevHr";
    static final String F_maxDevStDev  = "maxDevStDev";
    static final String F_maxDevIso    = "maxDevIso";
    static final String F_maxDevSlope  = "maxDevSlope";
    static final String F_integral     = "integral" ;

    final int     _row;
    final IntervalTablesDialog   _hour1;
    
    STedit(int row, IntervalTablesDialog hour1)
    {
        _row = row;
        _hour1 = hour1;

        defaultPanel("$app/stedit.ini");

        if (_row > -1) load();
        setVisible(true);
    }

    void load()
    {
        STeventFile.R r = ApplicationModelWithPatient.model().getCurrentPatient().getStEventFile().r();
        ApplicationModelWithPatient.model().getCurrentPatient().getStEventFile().get(_row);

        // Stored deviations are scaled by 8: 13 gives 162.5, which is floored to 162 and becomes
        // 1.62.
        double maxDevSt    = 100.0 * r._maxDevSt  / 8.0 ;
        double maxDevIso   = 100.0 * r._maxDevIso / 8.0 ;
        // The integral loses its sign: -13 and 13 both show as 1.62.
        double integral    = Math.floor (100.0 * Math.abs(r._eventInt) / 8.0) / 100.0 ;

        // Rounding is toward zero: -13 gives -162.5, which is ceiled to -162 and becomes -1.62.
        maxDevSt  = maxDevSt  < 0.0 ? Math.ceil (maxDevSt ) / 100.0 : Math.floor (maxDevSt ) / 100.0;
        maxDevIso = maxDevIso < 0.0 ? Math.ceil (maxDevIso) / 100.0 : Math.floor (maxDevIso) / 100.0;

        int onset = Off.tenths(r.getOnset());
        int end = Off.tenths(r.getEnd());
        // A record whose end precedes its onset shows a duration of 0.
        int dur = Math.max(0, end - onset);
        
        int maxDevTime = Off.tenths(r.getMaxDevTime());

        _res.findTextControl(Prefix + F_ch).setText(""+ r.channel2ch());

        _res.findTextControl(Prefix + F_onset).setText(Off.toStrRel(onset, 14));
        _res.findTextControl(Prefix + F_end).setText(Off.toStrRel(end, 14));
        _res.findTextControl(Prefix + F_duration).setText(Off.toStr(dur, 6));
        _res.findTextControl(Prefix + F_maxHr).setText(""+ r._maxHr);
        
        _res.findTextControl(Prefix + F_maxDevTime).setText(Off.toStrRel(maxDevTime, 14));
        _res.findTextControl(Prefix + F_maxDevHr).setText(""+ r._maxDevHr);
        _res.findTextControl(Prefix + F_maxDevStDev).setText("" + S.dtoa(maxDevSt, 2));
        _res.findTextControl(Prefix + F_maxDevIso).setText(""+ S.dtoa(maxDevIso, 2));
        
        _res.findTextControl(Prefix + F_maxDevSlope).setText(""+ r.slope2ch());

        _res.findTextControl(Prefix + F_integral).setText("" + S.dtoa(integral, 2));
    }

    @Override
    public boolean valid()
    {
        Patient currentPatient = ApplicationModelWithPatient.model().getCurrentPatient();
        STeventFile.R r = currentPatient.getStEventFile().r();
        // Times are stored relative to the patient's start, divided by this value.
        int tenth = Off.tenths(1);

        int obeg = currentPatient.beg()._v;
        int oend = currentPatient.end()._v;

        String sonset = _res.findTextControl(Prefix + F_onset).getText();
        String send = _res.findTextControl(Prefix + F_end).getText();
        String smaxD = _res.findTextControl(Prefix + F_maxDevTime).getText();
        
        int onset = Off.str2off(sonset);
        int end = Off.str2off(send);
        int maxDevTime = Off.str2off(smaxD);
        double maxDevSt = S.atod(_res.findTextControl(Prefix + F_maxDevStDev).getText());
        double maxDevIso = S.atod(_res.findTextControl(Prefix + F_maxDevIso).getText());
        double integral = S.atod(_res.findTextControl(Prefix + F_integral).getText());
        
        // A space is appended so that an empty field yields ' ' instead of failing at charAt(0).
        char chan = (_res.findTextControl(Prefix + F_ch).getText() + " ").charAt(0);
        char slope = (_res.findTextControl(Prefix + F_maxDevSlope).getText() + " ").charAt(0);

        String buf;

        // Onset and end must lie within the recording, the maximum-deviation time must lie between
        // them, and onset must be strictly before end; for example, onset equal to end is
        // rejected.
        if (onset < obeg ||
            onset > oend ||
            end   < obeg ||
            end   > oend ||
              maxDevTime < onset
              || maxDevTime > end
              || onset >= end)
        {
            buf = Format.sprintf( Symbol.Err_StEvent_Ranges.getText(),
                new Parameters().add(Off.toStr(obeg, 14)).add(Off.toStr(oend, 14))
                .add("\n"+ sonset + "\n" + smaxD + "\n" + send) );
                
            S.err(buf);
            return false;
        }

        r._maxHr	= (short) S.atoi(_res.findTextControl(Prefix + F_maxHr).getText());
        r._maxDevHr	= (short) S.atoi(_res.findTextControl(Prefix + F_maxDevHr).getText());
        
        // Example: with obeg 1000 and tenth 10, an onset of 1250 is stored as 25.
        r.setOnset((onset - obeg) / tenth);
        r.setEnd((end - obeg) / tenth);
        r.setMaxDevTime((maxDevTime - obeg) / tenth);
        // The inverse of load(): times 8, rounded to the nearest whole, e.g. 1.62 gives 12.96,
        // stored as 13.
        r._maxDevSt	= (short) Math.round(maxDevSt * 8.0);
        r._maxDevIso	= (short) Math.round(maxDevIso * 8.0);
        r._eventInt	= (short) Math.round(integral * 8.0);

        r._maxDevSlope	= STeventFile.ch2slope(slope);
        r._channel	= STeventFile.ch2channel(currentPatient, chan);

        if (_row > -1)
        {
            currentPatient.getStEventFile().put(_row, r);
        }
        else
        {
            // hackStEmpty() is called on the interval tables only when the event file has no
            // records yet, before the first add.
            if (currentPatient.getStEventFile().recordCount() < 1) _hour1.hackStEmpty();

            currentPatient.getStEventFile().add(r);
        }

        return true;
    }
    
}
