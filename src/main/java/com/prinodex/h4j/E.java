/*
 * Shared constants and small helpers: data file names, label texts read from Symbol, numeric
 * limits, a table of Dialog and Monospaced fonts with named aliases, and conversions between
 * offsets, milliseconds, time strings and clamped ranges. Helpers that format times add the offset
 * to the current patient's beg value.
 */
package com.prinodex.h4j;

import com.prinodex.share.H;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.Font;

public final class E
{
    private static final String MONOSPACED_FONT = "Monospaced"; //$NON-NLS-1$
    private static final String DIALOG_FONT = "Dialog";         //$NON-NLS-1$
    
    public static final String Stars = "***";
    public static final String ClericFn   = "cleric.dat";
    public static final String DataCardFn = "datacard.dat";
    public static final String DlgBorder = "Field = 0 +1.5 e 2.2 Border - -";
    public static final String EventsFn = "events.dat";
    public static final String HistFn   = "hist.001";
    public static final String SpecFn   = "spec2.001";
    public static final String FlashFn  = "flash.dat";
    static final String PrintRaw = "printraw.exe";
    static final String SecsLabel = "PageExpand.Seconds";
    /**
     * These label texts are read from Symbol once, when E is first loaded, and do not change
     * later.
     */
    static final String I_NewPat = Symbol.Patient_List_New.getText();
    static final String I_FlashFound = Symbol.Patient_List_FlashFound.getText();
    static final String I_BackFull = Symbol.Patient_List_Back_Full.getText();
    static final String I_BackRep = Symbol.Patient_List_Back_Rep.getText();
    public static final String[] Secs = Symbol.PageExpand_Seconds.getTextList().toArrayS();
    static final String Ms = Symbol.Unit_ms.getText();
    static final String Beats = Symbol.Unit_beats.getText();
    public static final String PageTextBeats = Symbol.Page_Text_Beats.getText();
    static final String Print_Date = Symbol.Print_Date.getText();
    static final String Print_Of = Symbol.Print_Of.getText();
    static final String Print_Page = Symbol.Print_Page.getText();

    /**
     * Evaluated once at class load from S.fileExists on a fixed path.
     */
    final static boolean IsSB = S.fileExists( "c:/dev/.sb1" );

    /**
     * A decimal megabyte (1,000,000), not 1,048,576.
     */
    static final int MB = 1000 * 1000;
    static final int InsertDelta = 36;
    /**
     * StCursorMin and StCursorMax are the bounds stCursor passes to S.range.
     */
    static final int StCursorMax = 45;
    static final int StCursorMin = -34;
    static final int StCursorDelta = 5;
    /**
     * GainMin and GainMax are the bounds gain passes to S.range.
     */
    static final int GainMin = 20;
    static final int GainMax = 511;
    static final int BinMax = 16;

    public final static int SingleEventMax = 200;// 0..200 inclusive
    
    public static final Font Font8 = new Font(DIALOG_FONT, Font.PLAIN, 8);
    public static final Font Font9 = new Font(DIALOG_FONT, Font.BOLD,   9);
    public static final Font Font10 = new Font(DIALOG_FONT, Font.PLAIN, 10);
    public static final Font Font10Bold = new Font(DIALOG_FONT, Font.BOLD, 10);
    public static final Font Font11 = new Font(DIALOG_FONT, Font.PLAIN, 11);
    public static final Font Font12 = new Font(DIALOG_FONT, Font.PLAIN, 12);
    public static final Font Font14Bold = new Font(DIALOG_FONT, Font.BOLD, 14);
    public static final Font Font15Bold = new Font(DIALOG_FONT, Font.BOLD, 15);
    public static final Font Font17Bold = new Font(DIALOG_FONT, Font.BOLD, 17);
    public static final Font Font20 = new Font(DIALOG_FONT, Font.PLAIN, 20);
    public static final Font Font20Bold = new Font(DIALOG_FONT, Font.BOLD, 20);
    public static final Font Font30Bold = new Font(DIALOG_FONT, Font.BOLD, 30);
    public static final Font Font40Bold = new Font(DIALOG_FONT, Font.BOLD, 40);
    public static final Font Font50Bold = new Font(DIALOG_FONT, Font.BOLD, 50);

    public static final Font FontF12 = new Font(MONOSPACED_FONT, Font.PLAIN, 12);
    public static final Font FontF11Bold = new Font(MONOSPACED_FONT, Font.BOLD, 11);
    public static final Font FontF10Bold = new Font(MONOSPACED_FONT, Font.BOLD, 10);

    /**
     * Each alias refers to the same Font instance as the constant it names, so all the aliases
     * share one object per size.
     */
    public static final Font FontSideSmall1024 = Font12;
    public static final Font FontSideSmall = Font15Bold;
    public static final Font FontSideMed = Font17Bold;
    public static final Font FontSideLg = Font20Bold;
    public static final Font FontFixedSmall = FontF10Bold;
    public static final Font FontFixedMed = FontF11Bold;
    public static final Font FontFixed = FontF12;
    public static final Font FontManySmall = Font10Bold;
    public static final Font FontMany = Font14Bold;
    public static final Font FontMany12 = Font20;
    public static final Font FontBig = Font20;
    
    public static final Font FontSmall = Font8;
    public static final Font FontRR = Font10;
    public static final Font FontLabel = Font20Bold;
    public static final Font FontLabelSmall = Font14Bold;
    public static final Font FontTime = FontBig;
    public static final Font FontL12 = Font40Bold;

    /**
    Convert st val (0..255) to "standard", H4j value (0..3200)
    */
    public static int stConvert( int val )
    {
        // Values for which H.isArt is true map to 32768. Others are multiplied by 12.5 and
        // truncated, so 8 gives 100 and 255 gives 3187.
        return H.isArt( val ) ? 32768 : val*100/8;
    }

    public static String hr2a( int hr )
    {
        // Uses a literal "***", the same text as Stars.
        return H.isArtHr( hr ) ? "***" : S.ltoa( hr );
    }

    // Time conversions
    public static int off2ms( int off )
    {
        // 180 offset units convert to 1000 ms, and adding 90 before dividing rounds to the nearest
        // millisecond: an offset of 1 gives 1090 / 180 = 6. The int product overflows once the
        // offset exceeds 2,147,483.
        return (off * 1000 + 90) / 180;
    }
    
    static String off2msS( int off )
    {
        return S.ltoa( off2ms( off ) );
    }
    
    static String barTime( int off )
    {
        // Negative offsets are treated as 0 and then shifted by the patient's beg value before
        // formatting with Bar.timeFmt.
        return Off.toStr( Math.max( off, 0 ) + ApplicationModelWithPatient.model().getCurrentPatient().beg()._v, Bar.timeFmt() );
    }

    public static String dhms( int off )
    {
        // Works like barTime but always formats with code 15.
        return Off.toStr( Math.max( off, 0 ) + ApplicationModelWithPatient.model().getCurrentPatient().beg()._v, 15 );
    }
    
    static int stCursor( int off )
    {
        return S.range( StCursorMin, StCursorMax, off);
    }
    static int gain( int val )
    {
        return S.range( GainMin, GainMax, val);
    }

}
