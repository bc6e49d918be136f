package com.prinodex.share;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.symbol.Symbol;

import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Static helpers for reading and extracting zip entries. The open archive context and the copy
 * buffer are static, so every caller shares one context.
 */
public final class Unzip {

    static NMLogger logger = NMLogger.getLogger(Unzip.class);
    /**
     * Option values. Ufatal, UshowErr and UlistOnly are separate bits and can be combined with |;
     * u(zfile, dir, uopt) tests each bit with &.
     */
    public final static int Unull = 0;
    public final static int Ufatal = 1;
    public final static int UshowErr = 2;
    public final static int UlistOnly = 4;
    public final static int BufSz = 1024;

    /**
     * Set by newz and cleared by close(null). lr, bis, buf and u read _z._zf and _z._ze straight
     * after calling newz.
     */
    public static ZfZe _z;                                  // current context
    /**
     * Copy buffer shared by unzip and unz, filled BufSz bytes per read.
     */
    public static byte[] _buf = new byte[BufSz];

    // more convenient method of uncompressing the whole file
    public static boolean unzip(File zipFile, File dir) throws IOException {
        // A missing input or target directory throws RuntimeException instead of returning false.
        if (!zipFile.exists()) {
            throw new RuntimeException(zipFile + " does not exist");
        }
        if (!dir.isDirectory()) {
            throw new RuntimeException(dir + " is not a directory");
        }
        ZipFile zf = logger.getLoggedZipFile(zipFile);
        Enumeration en = zf.entries();
        while (en.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) en.nextElement();
            File target = new File(dir, entry.getName());
            // Entries whose names resolve outside dir, such as "../x", are skipped with a warning
            // instead of being written.
            if (!isWithin(dir, target)) {
                S.warn("Unzip.unzip bad entry: " + entry.getName());
                continue;
            }
            // Failures on single entries are only logged, and the method still returns true.
            unzip(zf, entry, target);
        }
        zf.close();
        return true;
    }

    /**
     * Unzip a zip file entry into a target. If the zip entry is a file,
     * a file of that name is created and the contents from the zip entry
     * are copied into that file. If the zip entry is a directory, just
     * create the directory. Failures are logged as warnings.
     * 
     * @param zf the zip file
     * @param ze the entry to extract
     * @param target the file or directory to create
     * @return true on success, false on an I/O error
     */
    private static boolean unzip(ZipFile zf, ZipEntry ze, File target) {
        int len;
        FileOutputStream fos;
        InputStream istr;

        try {
            if (ze.isDirectory()) {
                target.mkdirs();
                return true;
            }

            istr = zf.getInputStream(ze);
            fos = null;

            // Parent directories are created here, so a file entry may come before its
            // directory entry.
            target.getParentFile().mkdirs();
            fos = new FileOutputStream(target);

            len = 0;

            while (((len = istr.read(_buf)) > 0)) {
                fos.write(_buf, 0, len);
            }

            fos.close();
            return true;
        } catch (IOException e) {
            S.warn("Unzip.unz bad: " + target + "\n" + ze.getName() + "\n" + e.toString());
            return false;
        }
    }

    // true if target resolves to dir or a location below it
    private static boolean isWithin(File dir, File target) {
        try {
            String base = dir.getCanonicalPath();
            String path = target.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    // Extracts a single entry to oname, creating the parent directory or
    // removing an existing file when the output cannot be opened at first.
    //
    public static boolean unz(ZipFile zf, ZipEntry ze, String oname) {
        FileOutputStream fos;
        InputStream istr;
        int len;

        try {
            if (ze.isDirectory()) {
                S.mkdir(oname);
                return true;
            }

            istr = zf.getInputStream(ze);
            fos = null;

            try {
                // The first open can fail because the parent directory is missing or an existing
                // file is in the way. After the parent is created or the file removed, an
                // exception from the second open goes to the outer catch.
                fos = new FileOutputStream(oname);
            } catch (Exception e) {
                String parent = new File(oname).getParent();
                if (S.isDir(parent)) {
                    S.rm(oname);
                } else {
                    S.mkdir(parent);
                }
                fos = new FileOutputStream(oname);
            }

            len = 0;

            while (((len = istr.read(_buf)) > 0)) {
                fos.write(_buf, 0, len);
            }

            fos.close();
            return true;
        } catch (Exception e) {
            S.warn("Unzip.unz bad: " + oname + "\n" + ze.getName() + "\n" + e.toString());
            return false;
        }
    }

    /**
     * Reuses the current context when zname (normalized, case-insensitive) equals the stored
     * _zfile, or when zfile names the same File. Otherwise the old archive is closed first and a
     * new ZfZe is opened.
     */
    public static void newz(String zfile, String zname, int status) {
        boolean newZ = true;
        boolean equals;

        if (_z != null) {
            equals = (S.normalizePathSeparators(zname).equalsIgnoreCase(_z._zfile));
            if (!equals) {
                File f1 = new File(S.normalizePathSeparators(zfile));
                File f2 = new File(_z._zfile);
                equals = f1.equals(f2);
            }
            if (equals) { //reuse ZfZe context object
                newZ = false;
                _z.setZname(zname, status);
            } else {
                close(null);
            }
        }

        if (newZ) {
            _z = new ZfZe(zfile, zname, status);
        }
    }

    //  if zf == null, closes current ZipFile and clears the context
    public static void close(ZipFile zf) {

        // With null, this closes the context's archive and drops _z so the next newz starts fresh.
        // A non-null zf is closed and _z is left as it is.
        if (zf == null) {
            if (_z == null) {
                return;
            }
            if (_z._zf == null) {
                return;
            }
            zf = _z._zf;
            _z = null;
        }

        try {
            zf.close();
        } catch (Exception e) {
            S.warn("Unzip.close: " + e.toString());
        }
    }

    // lr(zfile, zname, status) ********************************************************
    // POST: in as open Reader else null
    //
    public static HolterLineNumberReader lr(String zfile, String zname, int status) {
        HolterLineNumberReader Result = null;
        InputStream is;

        newz(zfile, zname, status);

        // With no entry in the context, the caller gets null.
        if (_z._ze == null) {
            return null;
        }
        // An IOException here is swallowed, and null is returned.
        try {
            is = _z._zf.getInputStream(_z._ze);
            Result = HolterLineNumberReader.newReader(is);
        } catch (IOException e) {
        }

        return Result;
    }

    public static BufferedInputStream bis(String zfile, String zname, int status) {
        BufferedInputStream Result = null;
        InputStream is;

        newz(zfile, zname, status);

        if (_z._ze == null) {
            return null;
        }

        try {
            is = _z._zf.getInputStream(_z._ze);
            Result = new BufferedInputStream(is, 32 * 1024);
        } catch (IOException e) {
        }

        return Result;
    }

    public static byte[] buf(String zfile, String zname, int status) {
        byte[] Result;
        BufferedInputStream bis = bis(zfile, zname, status);
        if (bis == null) {
            return null;
        }

        // The array is sized from the entry length held in the context.
        Result = new byte[_z._len];

        try {
            bis.read(Result);
            bis.close();
        } catch (IOException e) {
            // Only a status exactly equal to Ufatal calls fatal; a combination such as
            // Ufatal|UshowErr does not.
            if (status == Ufatal) {
                S.fatal(zname + e.toString());
            }
        }

        return Result;
    }

    // Extracts the entry zname of zfile to oname
    //
    public static boolean u(String zfile, String zname, String oname, int status) {
        boolean Result;

        zfile = S.normalizePathSeparators(zfile);
        zname = S.normalizePathSeparators(zname);
        oname = S.normalizePathSeparators(oname);

        newz(zfile, zname, status);

        if (_z._ze == null) {
            return false;
        }

        // Errors are reported only for a positive status; Unull (0) fails silently.
        if (!(Result = unz(_z._zf, _z._ze, oname)) && status > Unull) {
            S.fErr(status, Symbol.Err_Unzip_Read.getText() + zfile + ": " + zname + ", : " + oname);
        }

        return Result;
    }

    // Extracts all entries of zfile under dir, or only lists them if UlistOnly is set or dir is null.
    // POST: the entries of the zip file, or null if it is missing or can't be opened
    public static ZipEntry[] u(String zfile, String dir, int uopt) {
        ZipFile zf;
        ZipEntry ze;
        Enumeration list;
        ArrayList array;
        boolean listOnly;
        // A null dir forces list-only mode, so nothing is extracted.
        listOnly = (uopt & Unzip.UlistOnly) != 0 || dir == null;

        zfile = S.normalizePathSeparators(zfile);
        // The Ufatal bit is passed to fileExists as 1, its absence as 0.
        if (!S.fileExists(zfile, (uopt & Unzip.Ufatal) != 0 ? 1 : 0)) {
            if ((uopt & Unzip.UshowErr) != 0) {
                S.err(Symbol.Err_FileNotFound.getText() + zfile);
            }
            return null;
        }

        try {
            zf = logger.getLoggedZipFile(new File(zfile));
        } catch (Exception e) {
            if ((uopt & Unzip.Ufatal) != 0) {
                S.fatal(e.toString());
            }
            if ((uopt & Unzip.UshowErr) != 0) {
                S.err(e.toString());
            }
            return null;
        }

        list = zf.entries();
        array = new ArrayList();

        int ia = 0;
        while (list.hasMoreElements()) {
            ze = (ZipEntry) list.nextElement();
            array.add(ze);
            if (!listOnly) {
                String src = S.normalizePathSeparators(ze.getName());
                String dst = S.buildFileName(dir, src);
                File f = new File(dst);
                if (!isWithin(new File(dir), f)) {
                    S.warn("Unzip.u bad entry: " + ze.getName());
                } else if (f.isDirectory()) {
                    f.getParentFile().mkdirs();
                } else {
                    unz(zf, ze, dst);
                }
            }
            ia++;
        }

        close(zf);

        // Every entry is returned, including those skipped by isWithin or that failed in unz.
        return (ZipEntry[]) array.toArray(new ZipEntry[array.size()]);
    }

    // uOk(ze, title) ***************************************************************************
    public static void uOk(ZipEntry[] ze, String title) {
        String[] dt;
        GregorianCalendar cal;
        // Columns: name left-aligned in 40, dt[0] in 10, dt[1] in 8, size in 8 digits.
        String fmt = "%-40s %10s %8s %8d";
        String[] argv = new String[ze.length];
        JLabel head = new JLabel(Symbol.Text_Unzip_Ok_Heading.getText());
        JList list;
        JScrollPane sp;
        Object obj[];
        String[] options;
        Font font = new Font("monospaced", Font.PLAIN, 12);

        // The busy state covers only the formatting, and is cleared before the modal dialog opens.
        S.working(true);

        for (int ia = 0; ia < ze.length; ++ia) {
            cal = new GregorianCalendar();
            cal.setTime(new Date(ze[ia].getTime()));
            dt = DT.iso(cal);
            argv[ia] = Format.sprintf(fmt, new Parameters()
                .add(ze[ia].getName())
                .add(dt[0])
                .add(dt[1])
                .add(ze[ia].getSize()));
        }

        list = new JList(argv);
        sp = new JScrollPane(list);
        obj = new Object[]{head, sp};
        options = new String[]{ButtonPanelUtility.TextOk.getText()};

        head.setFont(font);
        list.setFont(font);

        S.working(false);

        JOptionPane.showOptionDialog(null, obj, title,
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, options, options[0]);
    }

    /**
     * Remove zipped up entries from a location.
     * 
     * @param dst the destination of the files
     * @param ze the zipped up files
     * @param removeDirs if true then empty directories are removed
     */
    public static void rm(String dst, ZipEntry[] ze, boolean removeDirs) {
        int ia, pos;
        StrList dirs = new StrList();
        String prev = null;

        for (ia = 0; ia < ze.length; ++ia) {
            String fname = ze[ia].getName();
            // Same containment check as extraction, so names that reach outside dst are neither
            // deleted nor tracked.
            if (!isWithin(new File(dst), new File(dst + "/" + fname))) {
                continue;
            }
            S.rm(dst + "/" + fname);
            // Records the directory part of the entry name, e.g. "a/b/c.txt" adds "a/b". Only
            // consecutive duplicates are skipped through prev.
            if (removeDirs && ((pos = fname.lastIndexOf('/')) > 0 || (pos = fname.lastIndexOf('\\')) > 0)) {
                String dir = fname.substring(0, pos);
                if (prev == null || !prev.equals(dir)) {
                    dirs.add(dir);
                    prev = dir;
                }
            }
        }

        // Each pass tries to remove every listed directory, then shortens it by one component:
        // "a/b" becomes "a", then "a" is dropped. Deeper levels go first, so parents can empty
        // out.
        while (dirs.size() > 0) {
            for (ia = 0; ia < dirs.size(); ++ia) {
                String dir = dirs.getS(ia);
                S.rmdir(S.buildFileName(dst, dir), 2);

                if ((pos = dir.lastIndexOf('/')) > 0 || (pos = dir.lastIndexOf('\\')) > 0) {
                    dirs.set(ia, dir.substring(0, pos));
                } else {
                    dirs.remove(ia--);
                }
            }
        }
    }
}
