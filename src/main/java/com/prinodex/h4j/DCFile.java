/*
 * Loads a window of multi-channel samples from a patient's data file through NmsProxy, turns the
 * stored per-channel byte deltas into LeadsRecord sample values, and builds a matching table of
 * beat segments (BM) from the patient's beat and template files so the trace can be drawn in
 * per-beat colors. The constructor opens the file; callers then call get with an offset and
 * length, which does nothing when the window and dirty flag are unchanged, and otherwise reads
 * bytes into _r0 and runs fillR, then fillBm. The decoded records, the BM table, its length and
 * the drawing scratch arrays are static, so every DCFile instance writes into the same buffers.
 * drawPolyline walks that BM table to draw runs of equal color.
 */
package com.prinodex.h4j;

import com.prinodex.share.LEout;
import com.prinodex.share.Morph;
import com.prinodex.share.NMLogger;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.IOException;

public class DCFile extends HolterDataFile
{
  private static final NMLogger logger  = NMLogger.getLogger( DCFile.class );
  static final int GShift4    =  -1;
  static final int GShift2    =   0;
  static final int GShift1    =   1;
  static final int GShiftP5   =   2;
  static final int GShiftP25  =   3;
  static final int YGridTop   =  20;
  /**
   * 30 * 60 gives 1800; the short timeout is 70% of it, truncated to 1260.
   */
  static final int QRSDetectTimeout = 30 * 60;                                                 
  static final int QRSDetectShortTimeout = (int)((double)QRSDetectTimeout * .7);                                                 

  static final int MaxSecs = 4 * 60;                                                 
  /**
   * MaxSecs is 240; a len passed to get must not exceed this array's length, since fillR writes
   * one record per sample. _x0 and _y0 share the same length.
   */
  private static LeadsRecord[] _leadsRecords = new LeadsRecord[Off.secs( MaxSecs  )];
  /**
   * One slot is always left free for the end sentinel that fillBm writes after the last beat.
   */
  private static BM[] _bm = new BM[ 1204 ];
  private static int[] _px = new int[ 10800 ];
  private static int []_py = new int[_px.length];
  private static int []_x0 = new int[_leadsRecords.length]; 
  private static int []_y0 = new int[_leadsRecords.length]; 
  static int[] px( ) {return _px;}
  static int[] py( ) {return _py;}
  static int[] y0( ) {return _y0;}
  public static LeadsRecord[] getLeadsRecords( ) {return _leadsRecords;}
  public static BM[] bm( ) {return _bm;}
  /**
   * Counts the real beat entries in _bm; the entry at index _bmLen is the sentinel.
   */
  private static int _bmLen;
  public static int bmLen( ) {return _bmLen;}
  private boolean _dirty;
  private boolean _oxi;
  /**
   * Three bytes per sample, one per channel, plus room for 128 more samples.
   */
  private byte []_r0 = new byte[(_leadsRecords.length + 2 * 64) * 3];

  /**
   * Every slot is created up front, so decoding and fillBm only overwrite fields and never
   * allocate.
   */
  static
  { 
    for( int i = 0; i < _leadsRecords.length; i++ )
    {
      _leadsRecords[i] = new LeadsRecord();
    }
    for( int i = 0; i < _bm.length; i++ )
    {
      _bm[i] = new BM();
    }
  }
  

  /**
   * One beat segment of the current window: _pos is its start relative to the window, _off its
   * absolute sample offset, _len its length in samples and _recNo its beat record number. copy
   * takes every field except _color.
   */
  public static class BM
  {
    public int _pos;
    public int _len;
    public int _recNo;
    public int _off;
    Morph _morph;
    public java.awt.Color _color;
    public void copy( BM bm ) { _pos = bm._pos; _len = bm._len; _recNo = bm._recNo; _off = bm._off; _morph = bm._morph; }
    public int getPos( ) { return _pos; }
    public void setPos(int pos) { this._pos = pos; }
    public int getLen( ) { return _len; }
    public void setLen(int len) { this._len = len; }
    public int getRecNo( ) { return _recNo; }
    public void setRecNo(int recNo) { this._recNo = recNo; }
    public int getOff( ) { return _off; }
    public void setOff(int off) { this._off = off; }
    public Morph getMorph( ) { return _morph; }
    public void setMorph(Morph morph) { this._morph = morph; }
    public Color getColor( ) { return _color; }
    public void setColor(Color color) { this._color = color; }
  }
  public int nChans( ) { return _nChans; }
  /**
   * Reports 2 whenever oximetry data exists, whatever _nChans holds.
   */
  public int nChansSt( ) { return _oxi ? 2 : _nChans; }
  private Off _off = new Off( );
  private Off _len = new Off( 1.0 );
  final Off off( ) { return _off; }
  final Off len( ) { return _len; }
  /**
   * Setting the offset to -1 makes the next get reread, because get's clamped start is never
   * negative. The Off object returned by off() is changed in place.
   */
  void dirty( ) { _off._v = -1; }
  private int _nChans, _nSamps;
  private short[] _tot = new short[3];
  short[] tot( ) { return _tot; }
  void setDirty( ) { _dirty = true; }
  void get( Off o, Off l ) { get( o._v, l._v ); }
  public void get( Off o, int len ) { get( o._v, len ); }
  
  

  /**
   * Opens at once; if open fails, the channel and sample counts stay zero.
   */
  public DCFile( Patient pp )
  {
    super( pp, pp.getPatientFile( "datacard.dat" ), 1, 18 );
    open( );
  } 



  protected boolean open( )
  {
    // All file work runs under the patient's key lock, the same lock get holds while reading. The
    // base open is only used as a check and closed right away; NmsProxy.open then fills flen with
    // the channel count and the sample count.
    synchronized( myPatient.key() )
    {
      logger.debug( "Have lock on " + myPatient.key() );
      int[] flen = new int[2];
      logger.debug( "File " + file + " is length " + file.length() + " modified on " + file.lastModified() );
      if( !super.open() )
      {
        return false;
      }
      super.close( );
      NmsProxy.open( fname(), myPatient.fname(), flen );
      setOpen( true );
      _nChans = flen[0];
      _nSamps = flen[1];
      {
        final Sect sectionZero = myPatient.sectionZero();
        // The OneChannel setting in section zero overrides the channel count reported by the file.
        if( sectionZero.booleanValue( "OneChannel", Sect.EFieldReturnBehavior.Fake ) )
        {
          _nChans = 1;
        }
      }
      _oxi = myPatient.getOxiFile( ).hasData( );
      // Forces the next get to read even if it asks for the same window as before.
      _dirty = true;
      // Keeps the shared cursor at least 10 samples before the end of this file.
      Off._cur._v = Math.min( _nSamps - 10, Off._cur._v );
      _lastRecNo = 0;
      return true;
    }
  }

  void close( )
  {
    NmsProxy.close( );
    super.close( );
  }
  
  
  void get( int off, int len )
  {
    // Clamps the start so the window fits: with 1000 samples, len 200 and off 900 the start
    // becomes 800; a len above the sample count gives 0.
    final int samp = Math.max( 0, Math.min( off, _nSamps - len ) );
    if( !_dirty && _off._v == samp && _len._v == len )
    {
      return;
    }
    _dirty = false;
    // New Off objects replace the old ones, so Off references taken from off() or len() earlier
    // keep their old values.
    _len = new Off( len );
    _off = new Off( samp );
    synchronized( myPatient.key() )
    {
      logger.debug( "Have lock on " + myPatient.key() );
          NmsProxy.read( _r0, samp, len );
    }
    fillR( );
    fillBm( );
  } 
  
  public boolean hasData( ) { return _lastRecNo > -1; }
  public byte[] r0( ) { return _r0; }
  // Raw bytes are per-channel deltas; accumulate them into sample values
  private void fillR( )
  {
    // Channels are interleaved one byte each per sample, and each channel's running short sum
    // starts from zero at the window start. Bytes are signed, so one step lies in -128..127; bytes
    // 5, -2, 4 on one channel give samples 5, 3, 7.
    short cur0 = 0, cur1 = 0, cur2 = 0;

    final int len = _len._v;
    {
      for( int i = 0, byteIdx = 0, totalBytes = len * 3; byteIdx < totalBytes; i++ )
      {
        _leadsRecords[i]._chans[0] = ( cur0 += _r0[byteIdx++] );
        _leadsRecords[i]._chans[1] = ( cur1 += _r0[byteIdx++] );
        _leadsRecords[i]._chans[2] = ( cur2 += _r0[byteIdx++] );
      }
    }
  }




  /**
   * Walks _r0 from the last sample back to the first, summing each channel's deltas; whenever the
   * index after a sample is a multiple of 8 each total moves one step toward zero, and a zero
   * total becomes 1. Each final total is then subtracted from every sample of its channel, so this
   * must run after fillR has filled the records.
   */
  public void normalize( )
  {
    short[] tot = new short[3];
    final int len = _len._v;
    final int PosZeroFactor = 8;
    int ii = 0;
    {
      for( int i = len * 3 - 1; i > -1; )
      {
        tot[2] += _r0[i--];
        tot[1] += _r0[i--];
        tot[0] += _r0[i--];
        if( i % PosZeroFactor == 0 ) // pull the running totals one step toward zero
        {
          tot[2] += tot[2] > 0 ? -1 : 1;
          tot[1] += tot[1] > 0 ? -1 : 1;
          tot[0] += tot[0] > 0 ? -1 : 1;
        }
        ii++;
      }
    }
    // With oximetry data, channel 2 is left unshifted.
    if( _oxi )
    {
      tot[2] = 0;
    }
    if( tot[0] != 0 || tot[1] != 0 || tot[2] != 0 )
    {
      for( int i = 0; i < len; i++ )
      {
        LeadsRecord r = _leadsRecords[i];
        r._chans[0] -= tot[0];
        r._chans[1] -= tot[1];
        r._chans[2] -= tot[2];
      }
    }
  }

  /**
   * Asks the beat file for the beat at the window start, then walks beat records forward while
   * they start inside the window, filling one BM per beat. It closes the table with a sentinel at
   * index _bmLen whose _pos is the window length, so each entry's length is the distance to the
   * next start.
   */
  private void fillBm( )
  {

    int rec = myPatient.getBeatFile().beat( _off );
    int end = _off._v + _len._v;
    BeatFile.Record r = myPatient.getBeatFile().r( );
    _bmLen = 0;
    
    // A negative record number leaves the table empty, with _bmLen 0.
    if( rec < 0)
    {
     return; 
    }
    // A first beat at or past the window end is moved to the window start, in the beat file's own
    // record. The loop below therefore runs at least once for a positive length, so _bm[_bmLen -
    // 1] exists afterwards.
    if( r._off >= end )
    {
      r._off = _off._v;
    }


    // The bound _bm.length - 1 keeps the last slot for the sentinel.
    while( r._off < end && _bmLen < _bm.length - 1 )
    {
      BM bm = _bm[_bmLen];
      bm._pos = Math.max( 0, r._off - _off._v );
      bm._off = r._off;
      bm._recNo = rec;
      bm._morph = myPatient.getTemplFile().getMorph( r );
      bm._color = bm._morph.color( );
      // A T wave takes the color of the previous entry in this window, or of the nearest earlier
      // beat that is not a T wave when it comes first.
      if( bm._morph == Morph.Twave )
      {
        bm._color = ( _bmLen > 0 ) ? _bm[_bmLen - 1]._color : myPatient.getBeatFile().prevNotTwave( rec - 1 );
      }
      else if( TemplFile.pause( r._templateNo ) )
      {
        bm._color = myPatient.cPause( );
      }
      _bmLen++;
      // A non-zero return from get for the next record ends the walk.
      if( myPatient.getBeatFile().get( ++rec ) != 0 )
      {
        break;
      }
    }
    
    // Recalculate lengths of _bm
    _bm[0]._pos = 0;
    // The sentinel gets no morph and a null color; that null color ends the last run in
    // drawPolyline.
    _bm[_bmLen]._morph = null;
    _bm[_bmLen]._color = null;
    _bm[_bmLen]._len = Math.max( 1, r._off - _off._v - _bm[_bmLen -1]._pos );
    _bm[_bmLen]._pos = _len._v;
    
  
    // Example: starts 0, 120 and 300 with window length 400 give lengths 120, 180 and 100; equal
    // starts still get length 1.
    for( int i = 0; i < _bmLen; i++ )
    {
      _bm[i]._len = Math.max( 1, _bm[i+1]._pos - _bm[i]._pos );
    }
    
  }

 public static class LeadsRecord
  {
    public short[] _chans;
    public LeadsRecord( )
    {
      _chans = new short[3];
    }
  }
 /**
  * Draws one polyline for each run of consecutive beats sharing the same Color object, compared by
  * reference, reading the static _bm and _bmLen rather than the bm and tot arguments. Each run but
  * the last gets one extra point so it joins the next run. Example: red at 0 and 100, blue at 250,
  * sentinel at 400 give a red line over points 0..250 and a blue line over 250..399.
  */
 public static void drawPolyline( java.awt.Graphics2D g, int []px, int[] py, int tot, BM[] bm )
 {
    final boolean isStroke = Graph.Solidx != null;
    if( isStroke )
    {
      g.setStroke( Graph.Solidx );
    }
   
   {
     int last = 0;
     for( int i = 0; i < _bmLen; i++ )
     {
       // last is the index of the first entry in the run being collected.
       BM b = _bm[last];
       int pos = b._pos;
       
       if( _bm[i+1]._color != b._color )
       {
         last =  i + 1;
         int ll = 0;
         if( ( ll = _bm[i+1]._pos - pos ) >= 1 )
         {
          if( i < _bmLen - 1 )
          {
            ll++;
          }
           // The points are copied to the start of _x0 and _y0 because Graphics.drawPolyline reads
           // from index 0.
           System.arraycopy( px, pos, _x0, 0, ll );
           System.arraycopy( py, pos, _y0, 0, ll );
           g.setColor( b._color );
           g.drawPolyline( _x0, _y0, ll );
         }
       }
     }
   }
    // The stroke goes back to Graph.Solid, not to the stroke that was set before.
    if( isStroke )
    {
      g.setStroke( Graph.Solid );
    }
 }
    
 /**
  * A negative length selects points before pos: pos 50 with len -80 becomes pos 0 with len 80.
  * Both are then clamped to fit px.
  */
 public static void drawPolyDrag( java.awt.Graphics g, int[] px, int[] py, int pos, int len )
 {
   if( len < 0 )
   {
     pos = Math.max( 0, pos + len );
     len = -len;
   }
   pos = Math.min( pos, px.length - 1 );
   len = Math.min( len, px.length - pos);
   System.arraycopy( px, pos, _x0, 0, len);
   System.arraycopy( py, pos, _y0, 0, len);
   g.drawPolyline( _x0, _y0, len);
 }

  /**
   * Forces three channels. Only when hasData is false does it write 1536 records of 76 bytes each
   * under this file's name, with -56 as the first byte of each record and zero for the rest. Write
   * failures go to S.err and are not thrown.
   */
  void fakeXML( )
  {
    _nChans = 3;
    if( hasData( ) )
    {
      return;
    }
    try
    {
      LEout out = new LEout( fname( ) );
      byte[] zz = new byte[1 * (3 * 24 + 4 )];
      zz[0] = (byte)-56;
      for( int i = 0; i < 512 * 3; i++ )
      {
        out.write( zz );
      }
      out.close( );
    }
    catch( IOException ex )
    {
      S.err( ex.toString( ) );
    }
  }
}
