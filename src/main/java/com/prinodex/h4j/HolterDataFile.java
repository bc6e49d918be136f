/*
 * Wraps one data file of fixed-length records behind an LEio handle and offers record-based
 * seeking plus typed reads and writes that catch and log I/O errors instead of throwing them.
 * Neither constructor opens the file, so open() must run first. open() checks the file against the
 * flags, opens the handle in "r" or "rw" mode, and lets recalc() derive the byte length and record
 * count. A length that is not a whole number of records closes the file again. close() drops the
 * handle, resets the counters and moves the file's modification time up to the last in-memory
 * update. Open and close errors collect in one static message buffer that all instances share.
 */
package com.prinodex.h4j;

import com.prinodex.share.CP;
import com.prinodex.share.Files;
import com.prinodex.share.LEio;
import com.prinodex.share.NMLogger;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Observable;

// Generic datafile collection class.  Just subclass it with the I/O and buffering
// details you need, and optionally development I/O methods of your own, written
// in terms of HolterDataFile's seek() and read() et. al. You read a file by calling seek(rec)
// and then read(buf) and read(int), etc. The delegation to an inner LEio is completely
// invisible to writers of file I/O code.
// Also note that HolterDataFile extends Observable! You get data update information from
// HolterDatafiles through observing your HolterDataFile. The HolterDataFile notifies observers
// whenever anyone updates _lastUpdateTime.
public abstract class HolterDataFile extends Observable {
  private static NMLogger logger = NMLogger.getLogger( HolterDataFile.class );

  // Open flags
  static final int IsRdWr          = 1;
  /**
   * Each open flag is its own bit, so callers combine them with | and the is...() accessors test
   * them with &.
   */
  static final int IsRequired      = 2;
  static final int IsEmptyFileOK   = 4;
  static final int IsRemoveEmptyFile = 8;
  static final int IsDoNotRemove   = 16;

  // Io flags within class	
  static final int IoErrNeg  = -2;
  /**
   * _lastIo holds one of these codes or IoEof; recValid() returns IoErrNeg for a negative record,
   * IoErrHard when no records are loaded, and IoEof for a record past the end.
   */
  static final int IoErrHard = -1;
  static final int Io0       = 0;
  // Io flags outter
  public static final int IoEof = 1;

  /**
   * Static, so messages from every instance pile up here until clearMsgHack() empties it.
   */
  protected static StringBuffer _msg = new StringBuffer();

  /**
   * With the File constructor this is only the file's name, not its path, so tmpFname() is built
   * from that name.
   */
  final String _baseFname;
  final int _recLen;

  protected LEio          _in;
  /**
   * _length is in bytes; recalc() sets _recCnt to _length / _recLen, rounded down, and _lastRecNo
   * is -1 when no record has been chosen.
   */
  protected int           _length;
  protected int           _recCnt;
  protected int           _lastIo, _lastRecNo;
  protected int           _flags;
  protected boolean       _badLength;

  /**
   * Set from the file's modification time in open(), moved by setLastUpdateTime(), and compared
   * with the file's time in close().
   */
  private long _lastUpdateTime;   
  private File dir;

  public String fname() {
    return getFile().getAbsolutePath();
  }

  public File getFile() {
    return file;
  }

  boolean isRdWr()            { return (_flags & IsRdWr) != 0; }
  boolean isRequired()        { return (_flags & IsRequired) != 0; }
  boolean isEmptyFileOK()     { return (_flags & IsEmptyFileOK) != 0; }
  boolean isRemoveEmptyfile() { return (_flags & IsRemoveEmptyFile) != 0; }
  boolean isNoRm()            { return (_flags & IsDoNotRemove) != 0; }

  int length()    { return _length; }
  int recLen()    { return _recLen; }
  public int recordCount()  { return _recCnt; }
  public boolean hasData()  { return _recCnt > 0; }
  /**
   * Also true for a file that opened with IsEmptyFileOK but holds less than one full record,
   * because _recCnt is then 0.
   */
  boolean fail()     { return !hasData(); }
  boolean badLength() { return _badLength; }
  int lastIo()    { return _lastIo; }
  int lastRecNo()    { return _lastRecNo; }
  int lastRecNo(int rec) { return (_lastRecNo = rec); }
  /**
   * getFilePointer() resets _lastIo before the test, so the result follows that call: with no
   * records it sets IoErrNeg and returns -1, which gives false.
   */
  boolean eof()    { int pos = getFilePointer(); return _lastIo == IoEof || (_lastIo == Io0 && pos >= _length); }

  int read(byte[] buf) {
    return read(buf, 0, buf.length);  
  }

  void write(byte[] buf) {
    write(buf, 0, buf.length);  
  }

  String tmpFname() {
    return S.tmpFname(_baseFname);
  }

  void tmpCopyTo() {
    CP.cp(fname(), tmpFname(), CP.Fatal);
  }

  void tmpRm() {
    S.rm(tmpFname());
  }

  HolterDataFile(String fname, int recLen, int flags) {
    _baseFname = fname;    // for tmpFname() purpose
    _recLen = recLen;
    _flags  = flags;
    _in = null;
    // This must be set before close() runs, because close() reads getFile().
    file = new File(fname);
    close();
  }

  protected Patient myPatient;
  protected File file;
  /**
   * Sets up the same empty state that close() leaves, and deletes a zero-length file only when
   * IsRemoveEmptyFile is set.
   */
  HolterDataFile(Patient pat,  File file, int recLen, int flags) {
    myPatient = pat;
    _baseFname = file.getName();
    _recLen = recLen;
    _flags  = flags;
    _in = null;
    _recCnt = _length = 0;
    _lastRecNo = -1;
    this.file = file;
    if (isRemoveEmptyfile() && file.length() == 0) {
      Files.delete(file);
    }
  }

  /**
   * Example with _recCnt 10: rec 10 returns IoEof without a warning, rec -1 returns IoErrNeg and
   * warns, and rec 9 returns Io0 and becomes _lastRecNo.
   */
  int recValid(int rec) {
    int ret = Io0;
    if (fail()) {
      ret = IoErrHard;
      S.warn("File not open: "+fname());
    }
    else if (rec < 0 || rec >= _recCnt) {
      ret = rec < 0? IoErrNeg : IoEof;
      if (rec < 0) {
        S.warn("Not in range: "+fname()+" rec: "+rec+"/"+S.htoa(rec)+
            " recCnt: "+_recCnt+ " recSize: "+_recLen);
      }
    }
    else {
      _lastRecNo = rec;
    }
    _lastIo = ret;
    return ret;
  }

  /**
   * _in is set to null even when close throws; the error is logged and added to _msg.
   */
  void closeIn() {
    if (_in != null) {
      try {
        _in.close();
        logger.debug( "Closed handle " + _in );
      } catch (IOException e) {
        logger.warning( "Error closing handle " + _in, e);
        _msg.append(fname() + " " + e.toString() + "\n");
        e.printStackTrace(System.out);
      }
      _in = null;
    }
  }

  // Ensure we do not have the file locked any more
  void close() {
    long now = System.currentTimeMillis();
    logger.debug( "Closed datafile " + this + " " + this.file + " at "
        +new Date(now) + ".  Last update time now " + new Date(this.file.lastModified()) );
    open = false;
    closeIn();
    _recCnt = _length = 0;
    _lastRecNo = -1;
    File file = getFile();
    // A zero-length file is deleted when flagged; otherwise, if setUpdated() marked the data newer
    // than the file on disk, the file's time is set to that update time.
    if (isRemoveEmptyfile() && file.length() == 0) {
      Files.delete(file);
    } else {
      long fileModTime = file.lastModified();
      long lastUpdateTime = getLastUpdateTime();
      logger.debug( "File " + file + " last modification time "
          +new Date(fileModTime)+ " last changed at " + new Date(lastUpdateTime) );
      if ( fileModTime < lastUpdateTime ) {
        logger.debug( "Data actually updated more recently. Forced file date " + file + " to time " + new Date(now) );
        file.setLastModified( lastUpdateTime );
      }
    }
  }

  public boolean isClosed() {
    return !open;
  }

  protected void setOpen( boolean open ) {
    this.open = open;
  }

  // Copy temp file over permanent
  void tmpCopyFrom() {
    if (!S.fileExists(tmpFname())) {
      return;
    }
    // The handle is closed before the copy so nothing holds the target file, and the file is
    // reopened afterwards to reload the length and counts.
    close();
    CP.cp(tmpFname(), fname(), CP.Fatal);
    tmpRm();
    open();
  }

  /**
   * Nothing checks the range here; the byte offset is rec * _recLen, for example record 3 with
   * 128-byte records seeks to 384.
   */
  protected int seek(int rec) {
    _lastRecNo = rec;
    return seekPos(rec*_recLen);
  }

  /**
   * Places the pointer at the recorded length, so the next write appends.
   */
  protected int seekEof() {
    return seekPos(_length);
  }

  /**
   * Returns 0 on success or -1 on any exception, including when _in is null because the file is
   * not open.
   */
  protected int seekPos(int pos) {
    try {
      _in.seek(pos);
    }
    catch (Exception e) {
      logger.error( "Error seeking position in " + getFile(), e );
      S.debug(e.toString() + " " + pos);
      e.printStackTrace(System.out);
      return -1;
    }
    return 0;
  }

  private boolean open;
  protected boolean open() {
    logger.debug( "Opening datafile " + this + " " + this.getClass().getSimpleName() + "(\"" + getFile() + "\")" );

    File file = getFile();

    _badLength = false;
    setOpen( true );
    // When empty files are not allowed, a missing or zero-length file fails, but a message is
    // added only when IsRequired is set.
    if (!isEmptyFileOK() && (!file.exists() || file.length() == 0)) {
      if (isRequired()) {
        _msg.append(Symbol.Err_FileNotFound.getText()+file+"\n");
      }
      return false;
    }
    if (isRdWr()) {
      file.setWritable(true);
    }
    try {
      // This is the starting update time that close() later compares with the file's own time.
      _lastUpdateTime = file.lastModified();
      _in = new LEio(file, isRdWr()? "rw" : "r");
      logger.debug( "Opened handle " + _in );
      recalc();
      // Example: 1000 bytes with 128-byte records leaves 104 over, so the file is flagged as a bad
      // length, reported and closed again.
      if (_length % _recLen == 0) {
        return true;
      }
      _badLength = true;
      _msg.append(Symbol.Err_FileBadLen.getText()+file+" ("+_length+"/"+_recLen+")\n");
      close();
    }
    catch (IOException e) {
      _in = null;
      _msg.append(file + " " + e.toString()+"\n");
    }
    return false;
  }

  /**
   * Truncates or extends the file to whole records, for example 5 records of 128 bytes gives 640
   * bytes, and recalc() then refreshes the counts.
   */
  void setRecCnt(int cnt) {
    setLength(cnt*_recLen);
  }

  public void setLength(int len) {
    try {
      _in.setLength(len);
      recalc();
    }
    catch (Exception e) {
      S.debug(e.toString());
      e.printStackTrace(System.out);
    }
  }

  void recalc() {
    try {
      // The length is cast to int, and any bytes after the last full record do not count towards
      // _recCnt.
      _length = (int) _in.length();
      _recCnt = _length / _recLen;
    }
    catch (Exception e) {
      S.debug(e.toString());
      e.printStackTrace(System.out);
    }
  }

  /**
   * This is the record that ends at the pointer: after reading record 2 of 128 bytes the pointer
   * is 384, and 384/128-1 gives 2; it returns -1 when the pointer could not be read.
   */
  int recNo() {
    int pos = getFilePointer();
    return _lastIo == Io0 ? Math.max(0, pos/_recLen-1) : -1;
  }

  int getFilePointer() {
    int n = -1;
    _lastIo = IoErrNeg;
    // When there are no records, the handle is not touched at all.
    if (!hasData()) return n;
    try {
      n = (int) _in.getFilePointer();
      _lastIo = Io0;
    }
    catch (IOException e) {
      if (e instanceof EOFException) {
        _lastIo = IoEof;
      }
      else {
        _lastIo = IoErrHard;
        S.debug(e.toString());
        e.printStackTrace(System.out);
      }
    }
    return n;
  }

  // C structure still has embedded zero character
  String readCstr(int len) {
    // Asks for exactly len bytes so the pointer moves by the whole field width, wherever the zero
    // byte falls.
    byte[] buf = LEio.newbuf();
    read(buf, 0, len);
    return S.c2str(buf, 0, len);
  }

   /**
    * Each typed read returns 0 after logging the position when LEio throws.
    */
   byte readByte() {
    byte ret = 0;
    try {
      ret = _in.readByte();
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }
    return ret;
  }

   /**
    * Reads the 16 bits as unsigned and then casts them, so 0xFFFF comes back as -1.
    */
   short readShort() {
    int ret = 0;
    try {
      ret = _in.readUnsignedShort();
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }
    return (short) ret;
  }
   int readInt() {
    int ret = 0;
    try {
      ret = _in.readInt();
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }
    return ret;
  }

   long readLong() {
    long ret = 0;
    try {
      ret = _in.readLong();
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }
    return ret;
  }

   double readDouble() {
    double ret = 0;
    try {
      ret = _in.readDouble();
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }
    return ret;
  }

  /**
   * Returns the count LEio reports, or -1 when there are no records or the read throws.
   */
  int read(byte[] buf, int offset, int len) {
    int ret = -1;
    if (!hasData()) return ret;
    try {
      ret = _in.read(buf, offset, len);
    }
    catch (Exception e) {
      S.debug("read: fpos "+getFilePointer()+", "+offset+" " +len+" "+e.toString());
    }
    return ret;
  }

  /**
   * The array reads fill the whole buffer from the current position and do nothing when the file
   * holds no records.
   */
  int read(short[] buf) {
    int ret = -1;
    if (!hasData()) return ret;
    try {
      _in.read(buf);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
      return 0;
    }
    return (short) ret;
  }

  int read(int[] buf) {
    int ret = -1;
    if (!hasData()) return ret;
    try {
      _in.read(buf);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
      return 0;
    }
    return (short) ret;
  }

  int read(byte[][] buf) {
    int ret = -1;
    if (!hasData()) return ret;
    try {
      _in.read(buf);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
      return 0;
    }
    return (short) ret;
  }

  int read(short[][] buf) {
    int ret = -1;
    if (!hasData()) return ret;
    try {
      _in.read(buf);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
      return 0;
    }
    return (short) ret;
  }

  int read(short[][][] buf) {
    int ret = -1;
    if (!hasData()) return ret;
    try {
      _in.read(buf);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }
    return (short) ret;
  }

  /**
   * Writes do not call recalc(), so _length and _recCnt stay old until setLength(), setRecCnt() or
   * a reopen.
   */
  void write(int c) {
    try {
      _in.write(c);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }    
  }

  void writeShort(short c) {
    try {
      _in.writeShort(c);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }    
  }

  void writeInt(int c) {
    try {
      _in.writeInt(c);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }    
  }

  void writeLong(long c) {
    try {
      _in.writeLong(c);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }    
  }

  void writeDouble(double c) {
    try {
      _in.writeDouble(c);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }    
  }

  void write(byte[] buf, int offset, int len) {
    try {
      _in.write(buf, offset, len);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }    
  }

  void write(short[] buf) {
    try {
      _in.write(buf);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }    
  }

  void write(int[] buf) {
    try {
      _in.write(buf);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }    
  }

  void write(byte[][] buf) {
    try {
      _in.write(buf);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }    
  }

  void write(short[][] buf) {
    try {
      _in.write(buf);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }    
  }

  void write(short[][][] buf) {
    try {
      _in.write(buf);
    }
    catch (IOException e) {
      S.debug(getFilePointer()+"");
      e.printStackTrace(System.out);
    }    
  }

  // C structure still has embedded zero character
  void writeCstr(String s, int len) {
    // Fixed-width field: at most len-1 characters, then zeros up to len. For example "ABCDE" with
    // len 4 writes ABC and one zero, and null writes len zeros.
    int i = 0;
    int m = 0;
    if (s != null) {
      m = len-1;
      m = m < s.length()? m : s.length();
      for (i = 0; i < m; i++) {
        write(s.charAt(i));
      }
    }
    for (; i < len; i++) {
      write(0);
    }
  }

  // C structure still has embedded zero character
  void writeCstr(String s) {
    if (s != null) {
      write(s.getBytes());
    }
    write(0);
  }
  
  public long getLastUpdateTime() {
    return _lastUpdateTime;
  }

  public void setUpdated() {
    setLastUpdateTime( System.currentTimeMillis() );
  }

  /**
   * Marks the Observable as changed and notifies every registered observer at once on the caller's
   * thread.
   */
  public void setLastUpdateTime( long lastUpdateTime ) {
    _lastUpdateTime = lastUpdateTime;
    setChanged();
    notifyObservers();
  }

  protected void dataChanged() {
    setUpdated();
  }

  /**
   * Clears the shared buffer for every instance at once.
   */
  public static void clearMsgHack() {
    _msg.delete(0, _msg.length());
  }

  public static StringBuffer getMsgHack() {
    return _msg;
  }

}
