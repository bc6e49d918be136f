/*
 * Exposes routines from the native jnms library as static methods and loads the library once, when
 * the class is initialized, so every native call depends on that load succeeding. Most members are
 * bare native declarations. The Java wrappers convert arguments or results, for example turning
 * byte buffers into strings for MDate and MTimeUtils, or mapping an error code to a symbol
 * message. Static state links some calls: freeSpace sets the flag that isDriveFound reads, and
 * lockFile stores the name and handle that unlock later uses, so lockFile must be called first.
 */
package com.prinodex.share;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.symbol.Symbol;

import java.io.File;

/**
 * Native Methods
 *
 */
public class Nms
{
//********************************************************************************************
//  Vars
//********************************************************************************************
	static NMLogger	logger = NMLogger.getLogger(Nms.class);
	private static String	_lockFname;
	private static int		_lockFh;
	private static boolean	_isDriveFound;

//********************************************************************************************
//  Initialization
//********************************************************************************************
	static
	{
		// Prefer the DLL matching the JVM bit size in the working directory, then the
		// plain one there, then fall back to the library path.
		String[]			dlls = { "jnms" };
		String				bitsize;

		// On a 64-bit JVM this tries jnms64.dll, then jnms.dll, both under S.dirWork(), and only
		// then loadLibrary("jnms"). If the property is unset, the file name contains "null" and
		// the first check fails.
		bitsize = System.getProperty("sun.arch.data.model");
		logger.info("Running on a " + bitsize + " bit JVM");
		for (String dll : dlls)
		{
			File	archSpecificDLLFile = new File(S.dirWork(), dll + bitsize + ".dll");
			File	dllFile = new File(S.dirWork(), dll + ".dll");

			if (archSpecificDLLFile.exists())
				System.load(archSpecificDLLFile.getPath());
			else if(dllFile.exists())
				System.load(dllFile.getPath());
			else
				System.loadLibrary(dll);
		}
	}

//********************************************************************************************
//  Locks
//********************************************************************************************
	private static native int lock(String fname);
	public static native int unlock(int argno);

//********************************************************************************************
//  File systems
//********************************************************************************************
	public static native int chmod(String fname, String fmode);
	public static int chmod(File fname, String fmode)
	{
		// The file is resolved to an absolute path before the native call, so a relative File is
		// taken against the JVM's working directory.
		return chmod(fname.getAbsolutePath(), fmode);
	}
	public static native int isFAT(String drive);
	/**
	 * True only when the native result is exactly 1; any other code reads as false.
	 */
	public static boolean isFATb(String drive)	{return isFAT(drive) == 1;}
	public static native int dr180regBits(String drive, String driveBit);
	public static native int close();

	private static native void freeSpace(String drive, double[] res);
	public static void freeSpace(String drive, long[] res)
	{
		// The native side fills two doubles, which are truncated to long. res may be null, in
		// which case only the found flag changes; otherwise it needs at least two slots.
		double[]	resd = new double[2];
		freeSpace(drive, resd);
		if (res != null)
		{
			res[0] = (long)resd[0];
			res[1] = (long)resd[1];
		}
		// A drive counts as found when either value is positive, so two zeros mark it as missing.
		_isDriveFound = resd[0] > 0 || resd[1] > 0;
	}
	public static native int formatDrive(String drive, int type);

//********************************************************************************************
//  Crypto
//********************************************************************************************
	public static native void chdir(String dir);
	public static native void open(String fname, String mode, int[] argno);
	public static native int read(byte[] result, int no, int argno);
	public static native int templateOverflow();
	public static native void bfInit(byte[] seed, int size);
	public static native int bfEncrypt(byte[] data, int size);
	public static native int bfDecrypt(byte[] data, int size);

//********************************************************************************************
//  Registry
//********************************************************************************************
	public static native void reg(String names, int root, int opt);

//********************************************************************************************
//  Erasure
//********************************************************************************************
	public static native int erase360(String fname, byte[] arg, byte[] chr, int arg1, int arg2, int arg3);
	public static native int eraseInit(String fname, byte[] seed);
	public static native int erase1();
	public static native void eraseClose();

//********************************************************************************************
//  Temporary initialization & date/time
//********************************************************************************************
	public static native void init(String wdir, String eboot);
	public static native int exit();
	public static native int acrobat(String wdir, int arg);
	public static native void dateFormat(byte[] arg, byte[] sep);
	public static void date()
	{
		byte[]	date = new byte[32];
		byte[]	sep = new byte[2];

		dateFormat(date, sep);
		// Only the first separator byte is used, cast to a char.
		MDate.initFromControlPanel(S.c2str(date), (char)sep[0]);
	}

	public static native int timeFormat(byte[] am, byte[] pm, byte[] sep);
	public static void time(String o24)
	{
		byte[]	am = new byte[8];
		byte[]	pm = new byte[8];
		byte[]	sep = new byte[2];
		boolean	is24;

		is24 = timeFormat(am, pm, sep) == 1;
		// A non-null o24 overrides the native 24-hour flag, which is true only when timeFormat
		// returns 1.
		if (o24 != null)
			is24 = S.atob(o24);
		MTimeUtils.initFromControlPanel(S.c2str(am), S.c2str(pm), (char)sep[0], is24);
	}

//********************************************************************************************
//  Other
//********************************************************************************************
	public static int magicVortex1(String fname, int mode)
	{
		int			Result;

		Result = magicVortex(fname, mode);
		if (Result == 0)
			return Result;

		// Need to provide detailed explanation given this result
		String			msg;
		// A non-zero code becomes a message key, so result 3 gives the key Err.MagicVortex.3. If
		// that text is blank, the generic unknown message is used instead. The status text,
		// formatted with the code, is appended before the message goes to S.err, and the code is
		// returned unchanged.
		msg = Symbol.ensureSymbol("Err.MagicVortex." + Result).getText();
		if (S.isBlank(msg))
			msg = Symbol.Err_MagicVortex_Unknown.getText();
		msg += Format.sprintf(Symbol.Err_MagicVortex_Status.getText(), new Parameters().add(Result));
		S.err(msg);

		return Result;
	}

	public static int getSecArg()
	{
		long	time;
		long	seed = 104173L;
		int		arg;

		time = System.currentTimeMillis() / 1000L;
		// XORs a fixed constant with the current time in seconds, so the value changes every
		// second; the cast keeps the low 32 bits.
		arg = (int) (seed ^ time);
		return arg;
	}

	public static native int magicVortex(String fname, int mode);

//********************************************************************************************
//  Analysis
//********************************************************************************************
	public static native int analStatus(byte[] status);
	public static native void rgb(int[] arg0);
	public static native void invert(int[] arg0);
	public static native void analCancel();
	public static native void analInit(String drives, String fname, int screenSize);
	public static native int analRun();
	public static native void tickCount();
	public static native int getTickCount();
	/**
	 * Bitwise complement of the tick count, so 5 becomes -6.
	 */
	public static int getTickXOR()	{return ~getTickCount();}


	public static native void procfl(String fname);

	public static native void getSingleEvent(byte[] arg, int size);

	public static boolean isDriveFound()
	{
		return _isDriveFound;
	}

	public static void lockFile(String fname)
	{
		_lockFname = S.getInWorkDir(fname);
		// A negative handle from the native lock ends the JVM with status 1.
		if ((_lockFh = lock(_lockFname)) < 0)
			System.exit(1);
	}
	public static void unlock()
	{
		// Uses the handle and path stored by lockFile; without that call they are 0 and null.
		unlock(_lockFh);
		S.rm(_lockFname);
	}
}
