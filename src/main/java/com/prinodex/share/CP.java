/*
 * Copies one file to another in buffered chunks, optionally ending at a run of zero bytes and
 * retrying failed reads by skipping ahead in the input. The constructor checks the source and
 * destination, opens both streams and, when a working dialog is available, shows progress. run
 * copies everything in one call, while run1 copies one buffer per call; the static cp and cpSkip
 * helpers build an instance and call run. Both loops share _total, _done, _status and _errMsg,
 * report I/O failures through err, and close the streams once via closeBoth. A failed constructor
 * leaves _done set, so a later run or run1 returns the stored error status at once.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RepaintManager;

public class CP {
    private static final NMLogger logger = NMLogger.getLogger(CP.class);

    /**
     * Starts with two newlines, so in the message built by err the failure note is set off from
     * the exception text by a blank line.
     */
    public static final String FailedStr = "\n\n" + Symbol.Err_CopyFailed.getText();
    public static final String SkipStr   = Symbol.Text_CpSkip.getText();
    public static final OnErr Warn = new OnErr(0);
    public static final OnErr Fatal = new OnErr(1);
    public static final OnErr None = new OnErr(2);
    /**
     * Status codes returned by run, run1 and the cp helpers; 0 means success.
     */
    public static final int ErrNone = 0;
    public static final int ErrSrcNotFound = 1;
    public static final int ErrDstReadOnly = 2;
    public static final int ErrOpen = 3;
    public static final int ErrIoRead = 4;
    public static final int ErrIoWrite = 5;
    public static final int ErrIo = 6;

    /**
     * Level handed to S.fErr, derived from _onErr in the constructor.
     */
    final int _intErr;
    final OnErr _onErr;
    final File  _src;
    final File  _dst;
    /**
     * _in and _out stay null when setup failed before or while opening them.
     */
    final FileInputStream  _in;
    final FileOutputStream _out;
    private JLabel       _label;
    private JDialog      _working;
    /**
     * Bytes written so far; _totalPrev holds the total last shown in the dialog so label2 can
     * limit updates.
     */
    private long        _total;
    private long        _totalPrev;
    private byte[]      _buf;
    private int         _status;
    /**
     * Consecutive failed reads in run1; every successful read resets it to 0.
     */
    private int         _tCnt;
    private String      _errMsg = "";
    private boolean     _done;
    /**
     * Each flag is set just before its stream is closed, so closeBoth never closes a stream twice,
     * even after an earlier close threw.
     */
    private boolean     _inClose;
    private boolean     _outClose;
    /**
     * Has two uses: the number of consecutive zero bytes that ends the copy, and the number of
     * input bytes skipped after a failed read; 0 turns off the zero scan and makes the skip move
     * nothing.
     */
    private int         _skipCnt;
    private int         _tryCnt;

    public long   total() { return _total; }
    public boolean done() { return _done; }
    public String errMsg() { return _errMsg; }
    public void  setDone() { _done = true; }

    public int   getSkipCnt() { return _skipCnt; }
    public int   getTryCnt()  { return _tryCnt; }
    public void  setSkipCnt(int skipCnt) { _skipCnt = skipCnt; }
    public void  setTryCnt(int tryCnt) { _tryCnt = tryCnt; }

    /**
     * The String overloads of cp and cpSkip build File objects directly, without the separator
     * normalization that the String constructor applies.
     */
    @Deprecated
    public static int cp(String src, String dst, OnErr onErr) {
        return cp(new File(src), new File(dst), onErr);
    }

    public static int cp(File src, File dst, OnErr onErr) {
        return cpSkip(src, dst, 0, 0, onErr);
    }

    public static int cpSkip(String src, String dst, int skipCnt, int tryCnt, OnErr onErr) {
        return cpSkip(new File(src), new File(dst), skipCnt, tryCnt, onErr);
    }

    /**
     * The returned code is the instance's _status after run; a setup failure has already set
     * _done, so run returns that setup status at once.
     */
    public static int cpSkip(File src, File dst, int skipCnt, int tryCnt, OnErr onErr) {
        CP copy = new CP(src, dst, onErr);
        copy._skipCnt = skipCnt;
        copy._tryCnt  = tryCnt;
        copy.run();
        return copy._status;
    }

    public CP(String src, String dst, OnErr onErr) {
        this(new File(S.normalizePathSeparators(src)), new File(S.normalizePathSeparators(dst)), onErr);
    }

    /** Opens the input and output files. Error conditions are checked first; if one is found,
     *  no copy is done and the error is reported as specified by onErr.
     * @param src Input file
     * @param dst Output file or directory
     * @param onErr What to do if an error occurs
     */
    public CP(File src, File dst, OnErr onErr) {
        if (logger.isLoggable(Level.FINE)) logger.fine("CP(src="+src+", dst="+dst+")");
        FileInputStream in  = null;
        FileOutputStream out = null;
        // The do/while(false) block lets any failed check break out and skip the remaining checks;
        // _status stays 0 only if every check passes.
        do {
            if (!src.isFile()) {
                if (logger.isLoggable(Level.FINER)) logger.finer("src("+src+") not found");
                _status = ErrSrcNotFound;
                _errMsg = S.fileNotFoundStr(src.getAbsolutePath());
                break;
            }
            // A directory destination gets a file of the source's name inside it, e.g. src
            // /a/b.txt and dst /out give /out/b.txt.
            if (dst.isDirectory()) {
                dst = new File(S.normalizePathSeparators(dst.getAbsolutePath() + "/" + src.getName()));
            }
            if (dst.isFile()) {
                // An existing unwritable destination is removed through Files.delete; only if the
                // file still exists afterwards is the copy refused as read-only.
                if (!dst.canWrite()) {
                    Files.delete(dst);
                    if (dst.isFile()) {
                        if (logger.isLoggable(Level.FINER)) logger.finer("dst("+dst+") read only");
                        _status = ErrDstReadOnly;
                        _errMsg = Symbol.Err_FileReadOnly.getText() + dst.getAbsolutePath();
                        break;
                    }
                }
            } else {
                // A new destination gets its missing parent directories created; the result of
                // mkdirs is not checked here.
                File parent = dst.getParentFile();
                if (parent != null && !parent.isDirectory())
                    parent.mkdirs();
            }
        } while (false);
        if (_status == 0) {
            // Both opens are attempted even if the first one fails; when both fail, _errMsg holds
            // the output error.
            try {
                logger.debug("Opening " + src + " for reading");
                in  = logger.getLoggedInputStream(src);
            } catch (Exception e) {
                _errMsg = e.toString();
                _status = ErrOpen;
                if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER,"Error reading " + src, e);
            }
            try {
                logger.debug("Opening " + dst + " for writing");
                out = S.fos(dst.getPath());
            } catch (Exception e) {
                _errMsg = e.toString();
                _status = ErrOpen;
                if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER,"Error writing " + dst, e);
            }
        }
        _onErr = onErr;
        _src   = src;
        _dst   = dst;
        _in    = in;
        _out   = out;
        // Identity comparison maps None to 0, Fatal to 1 and Warn to 2; only CP constructs OnErr
        // and it makes just these three, so the final branch is reached only for null, which gets
        // 1.
        if (_onErr == None) {
            _intErr = 0;
        } else if (_onErr == Fatal) {
            _intErr = 1;
        } else if (_onErr == Warn) {
            _intErr = 2;
        } else {
            _intErr = 1;
        }
        // On any setup error the instance is marked done and the error reported immediately;
        // otherwise the buffer is allocated and the progress dialog shown.
        if (_status != 0) {
            _done = true;
            S.fErr(_intErr, _errMsg);
        } else {
            _buf = LEio.newbuf();
            testIsWorking();
        }
    }

    /**
     * Fills the working dialog with a "src ->dst" line and a progress label; when S.workingDlg
     * returns null, _label stays null and label1 and label2 skip all display work.
     */
    private void testIsWorking() {
        _working = S.workingDlg();
        if (_status != 0 || _working == null) return;
        JPanel panel = (JPanel)_working.getContentPane().getComponent(0);
        String buf  = _src.getAbsolutePath() + " ->" + _dst.getAbsolutePath();
        _label = S.msg2label(_working);
        panel.add(new JLabel(buf));
        _working.setVisible(false);
        // The width argument comes from the text, e.g. a 30-character line gives max(40, 20) = 40.
        S.centerWinRowCol(_working, 4, Math.max(buf.length()+10, 20));
        _working.setVisible(true);
        Rectangle r = _working.getBounds();
        // paintImmediately draws the panel synchronously, so the dialog content shows before
        // copying begins.
        panel.paintImmediately(0, 0, r.width, r.height);
    }

    /** Iterate input and output until done.
     *  Exceptions will be handled as specified in the constructor.
     * @return status code
     */
    public int run() {
        // A setup failure or an earlier completed run leaves _done set, so the stored status is
        // returned without touching the streams.
        if (_done) {
            logger.debug("Run complete, returnign " + _status);
            return _status;
        }
        logger.debug("Performing file copy");
        int len = 0;
        boolean failed = false;
        int failStatus = 0;
        try {
            copy:
            while (!_done) {
                int tCnt = 0;
                // Retries a failed read: each failure shows the cumulative skip, skips _skipCnt
                // input bytes and tries again until tCnt reaches _tryCnt, then fails with
                // ErrIoRead. With _tryCnt 2 the third failure in a row ends the copy; tCnt starts
                // at 0 for every buffer.
                do {
                    try {
                        len = _in.read(_buf);
                        // A read of 0 or -1 bytes marks the end of input.
                        _done = len < 1;
                        // zeros counts consecutive 0 bytes and resets on any other byte; reaching
                        // _skipCnt ends the copy and keeps only the bytes before the run's last
                        // zero. With _skipCnt 3 and buffer 5,0,0,0,7, the run completes at index
                        // 3, so len becomes 3 and 5,0,0 are written. The count restarts with each
                        // read, so a run split across two reads is counted only from the second
                        // buffer's start.
                        if (_skipCnt > 0) {
                            logger.debug("Skipping " + _skipCnt + " bytes");
                            int zeros = 0;
                            for (int i = 0; i < len; i++) {
                                if (_buf[i] == 0) {
                                    zeros++;
                                    if (zeros >= _skipCnt) {
                                        _done = true;
                                        len = i;
                                        break;
                                    }
                                } else {
                                    zeros = 0;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.FINER, "Exception found while skipping", e);
                        if (tCnt >= _tryCnt) {
                            logger.log(Level.FINE, "Returning IO error");
                            failStatus = err(e.toString(), ErrIoRead);
                            failed = true;
                            break copy;
                        }
                        try {
                            label1(tCnt);
                            _in.skip(_skipCnt);
                        } catch (Exception ee) {
                            logger.log(Level.FINE, "Exception found", ee);
                            S.debug(ee.toString());
                        }
                        tCnt++;
                        continue;
                    }
                    break;
                } while (true);
                try {
                    // Nothing is written for a read that returned 0 or -1.
                    if (len > 0)
                        _out.write(_buf, 0, len);
                } catch (Exception e) {
                    logger.warning("Exception writing bytes", e);
                    failStatus = err(e.toString(), ErrIoWrite);
                    failed = true;
                    break copy;
                }
                _total += len;
                label2();
            }
            if (!failed)
                logger.debug("Finished copying file");
        } catch (Throwable t) {
            try {
                closeBoth();
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING))
                    logger.log(Level.WARNING, "Error closing file", e);
                return err(e.toString(), ErrIo);
            }
            throw t;
        }
        // When err has already run, both streams are closed and the flags make this call do
        // nothing.
        try {
            closeBoth();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.log(Level.WARNING, "Error closing file", e);
            return err(e.toString(), ErrIo);
        }
        if (failed)
            return failStatus;
        _done = true;
        return _status;
    }

    /**
     * Closes input then output; if closing the input throws, the output is left open until a later
     * call.
     */
    private void closeBoth() throws Exception {
        if (_in  != null && !_inClose) {
            _inClose = true;
            logger.debug("Closing input file");
            _in.close();
        }
        if (_out != null && !_outClose) {
            _outClose = true;
            logger.debug("Closing output file");
            _out.close();
        }
    }

    /** Copy a single buffer from input to output.
     *  Exceptions will be returned as a status code.
     * @return status code
     */
    public int run1() {
        // Callers repeat this until done() is true. A failed read stores ErrIoRead; until _tCnt
        // reaches _tryCnt it skips _skipCnt bytes and returns ErrIoRead without ending the copy,
        // so the caller may call again. With _tryCnt 3 the third consecutive failure ends the
        // copy; _tryCnt 0 or 1 ends it at the first.
        if (_done) return _status;
        int len = 0;
        // The do/while(false) lets a successful read break past the return that ends the failure
        // path.
        do {
            try {
                len = _in.read(_buf);
                _status = 0;
                _tCnt = 0;
                _done = len < 1;
                break;
            } catch (Exception e) {
                _errMsg = e.toString();
                _status = ErrIoRead;
                if (++_tCnt >= _tryCnt)
                    return err(e.toString(), ErrIoRead);
                try {
                    label1(_tCnt);
                    _in.skip(_skipCnt);
                } catch (Exception ee) {
                    _errMsg = ee.toString();
                }
            }
            return _status;
        } while (false);
        // The zero check runs only on a read that did not reach end of input.
        if (!_done && _skipCnt > 0)
            len = testDone(_buf, len);
        // Unlike run, the total and dialog are updated before the write, and the streams are
        // closed here once the copy is done.
        if (len > 0) {
            _total += len;
            label2();
            do {
                try {
                    _out.write(_buf, 0, len);
                    break;
                } catch (Exception e) {
                    return err(e.toString(), ErrIoWrite);
                }
            } while (false);
        }
        if (_done) {
            do {
                try { closeBoth(); break; }
                catch (Exception e) { return err(e.toString(), ErrIo); }
            } while (false);
        }
        return _status;
    }

    /**
     * Unlike the scan in run, only zeros at the very start of the buffer count: the first nonzero
     * byte stops the scan. With _skipCnt 2 and buffer 0,0,9 the copy ends with len 1, so one zero
     * is written. Otherwise myTestDone may shorten the length, and a result of 0 also ends the
     * copy.
     */
    private int testDone(byte[] buf, int len) {
        int zeros = 0;
        for (int i = 0; i < len; i++) {
            if (_buf[i] == 0) {
                zeros++;
                if (zeros >= _skipCnt) {
                    _done = true;
                    len = i;
                    break;
                }
            } else {
                break;
            }
        }
        if (!_done) {
            len = myTestDone(buf, len);
            if (len == 0) _done = true;
        }
        return len;
    }

    /**
     * Callback for subclasses to accept or reject items being copied.
     * This implementation returns the length unchanged.
     * @param buf Buffer to test for completion
     * @param len length of buffer
     * @return Length to write to output stream.
     */
    public int myTestDone(byte[] buf, int len) { return len; }

    /**
     * Closes both streams, ignoring errors; when rmOut is true it tries to delete the destination
     * up to 5 times with S.sleep(1000) between attempts, stopping as soon as it is no longer a
     * file.
     */
    public void stop(boolean rmOut) {
        try { closeBoth(); } catch (Exception ee) {}
        if (!rmOut) return;
        for (int i = 0; i < 5; i++) {
            _dst.delete();
            if (!_dst.isFile())
                return;
            S.sleep(1000);
        }
    }

    /**
     * Builds the message from msg, FailedStr and the given code in parentheses, marks the copy
     * done, closes the streams and reports through S.fErr at the _intErr level. The stored and
     * returned status is ErrIoRead on every call; the passed code appears only in the text, e.g. a
     * write failure gives "... (5)" with status 4.
     */
    private int err(String msg, int status) {
        _errMsg = msg + " " + FailedStr + " (" + status + ")";
        _status = ErrIoRead;
        _done = true;
        try { closeBoth(); } catch (Exception ee) {}
        S.fErr(_intErr, _errMsg);
        return _status;
    }

    /**
     * Shows the bytes skipped so far as SkipStr followed by (tryCnt+1)*_skipCnt, e.g. 1024 on the
     * second retry with _skipCnt 512; _errMsg is set even when there is no dialog.
     */
    private void label1(final int tryCnt) {
        do {
            _errMsg = SkipStr + ((tryCnt+1)*_skipCnt);
            if (_label == null) break;
            _label.setText(_errMsg);
            RepaintManager.currentManager(_working).paintDirtyRegions();
        } while (false);
    }

    /**
     * Below 1,000,000 the value is whole thousands by integer division, e.g. 999,999 gives "999K"
     * and 500 gives "0K"; from 1,000,000 up it is millions as a float formatted by S.dtoa, e.g.
     * 2,500,000 becomes 2.5 before formatting.
     */
    public static String total2str(long total) {
        String result;
        if (total < 1000000) {
            result = Long.toString(total/1000) + "K";
        } else {
            float val = total/1000000f;
            result = S.dtoa(val, 2, 5) + "M";
        }
        return result;
    }

    private void label2() {
        do {
            if (_label == null) break;
            // Updates while nothing has been shown yet (_totalPrev 0), then only after more than
            // 250,000 further bytes, e.g. shown at 100,000, next shown once the total passes
            // 350,000.
            if (_totalPrev == 0 || _total - _totalPrev > 250000) {
                _totalPrev = _total;
                _label.setText(total2str(_total));
                RepaintManager.currentManager(_working).paintDirtyRegions();
            }
        } while (false);

    }

    /**
     * The private constructor limits instances to the three constants in CP, which the constructor
     * compares by identity rather than by _enumValue.
     */
    public static final class OnErr {
        final short _enumValue;
        private OnErr(int enumValue) {
            _enumValue = (short)enumValue;
        }
    }
}
