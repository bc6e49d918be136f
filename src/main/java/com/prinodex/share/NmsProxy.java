/*
 * Routes calls to the static methods of Nms and writes each one to a trace log. Every public
 * method except the File overload of acrobat is static synchronized, so they all share the lock on
 * the NmsProxy class object and no two of them run at the same time. Each wrapper logs a "call"
 * line, passes its arguments on unchanged, then logs a second line with the result and, for most
 * methods, the arguments as built by formatArgs. It returns the result unchanged. formatArgs and
 * formatArg turn arguments into short text: strings are quoted, ints and int arrays are written
 * out, and byte arrays and other types are replaced by placeholders.
 */
package com.prinodex.share;

import java.io.File;

public class NmsProxy {
	/**
	 * Shared by every wrapper; each completed call adds two trace lines, one before and one after
	 * the forwarded call.
	 */
	static NMLogger logger = NMLogger.getLogger(NmsProxy.class);

/**
 * This method builds its own argument text instead of using formatArgs, so fname appears without
 * quotes.
 */
public static synchronized int acrobat(String fname, int options) {
	logger.trace("call Nms.acrobat(    String fname,  int options)");
	int value = Nms.acrobat(fname, options);
	// Written only after Nms.acrobat returns, so an exception from it leaves just the first trace
	// line and propagates to the caller.
	logger.trace("acrobat(fname="+fname+","+"options="+options+")="+value);
	return value;
}
public static synchronized void analCancel() {
	logger.trace("call Nms.analCancel()");
	Nms.analCancel();
	logger.trace("return Nms.analCancel()");
}
public static synchronized void tickCount() {
	logger.trace("call Nms.tickCount()");
	Nms.tickCount();
	logger.trace("return Nms.tickCount()");
}
public static synchronized int analRun() {
	logger.trace("call Nms.analRun()");
	int value = Nms.analRun();
	logger.trace("return Nms.analRun()="+value);
	return value;
}
public static synchronized int close() {
	logger.trace("call Nms.close()");
	int value = Nms.close();
	logger.trace("return Nms.close()="+value);
	return value;
}
public static synchronized int erase1() {
	logger.trace("call Nms.erase1()");
	int value = Nms.erase1();
	logger.trace("return Nms.erase1()="+value);
	return value;
}
public static synchronized void eraseClose() {
	logger.trace("call Nms.eraseClose()");
	Nms.eraseClose();
	logger.trace("return Nms.eraseClose()");
}
public static synchronized int exit() {
	logger.trace("call Nms.exit()");
	int value = Nms.exit();
	logger.trace("return Nms.exit()="+value);
	return value;
}
public static synchronized void unlock() {
	logger.trace("call Nms.unlock()");
	Nms.unlock();
	logger.trace("return Nms.unlock()");
}
public static synchronized void date() {
	logger.trace("call Nms.date()");
	Nms.date();
	logger.trace("return Nms.date()");
}
/**
 * No result is returned, so the second line shows only the arguments, e.g. pat "a", flash "b",
 * reprocess 1 log as "a", "b", 1.
 */
public static synchronized void analInit(   String pat, String flash, int reprocess) {
	logger.trace("call Nms.analInit(String pat, String flash, int reprocess)");
	Nms.analInit(pat, flash, reprocess);
	logger.trace("return Nms.analInit("+formatArgs(pat, flash, reprocess)+")");
}
public static synchronized int analStatus(   byte buf[]) {
	logger.trace("call Nms.analStatus(byte buf[])");
	int value = Nms.analStatus(buf);
	logger.trace("return Nms.analStatus(byte buf[])="+value);
	return value;
}
/**
 * The buffer goes to Nms by reference, so any change made there is visible to the caller. The log
 * shows it only as "(byte[])", never its contents.
 */
public static synchronized int bfDecrypt(   byte buf[],  int len) {
	logger.trace("call Nms.bfDecrypt(byte buf[], int len)");
	int value = Nms.bfDecrypt(buf, len);
	logger.trace("return Nms.bfDecrypt("+formatArgs(buf, len)+")="+value);
	return value;
}
public static synchronized int bfEncrypt(   byte buf[],  int len) {
	logger.trace("call Nms.bfEncrypt(byte buf[], int len)");
	int value = Nms.bfEncrypt(buf, len);
	logger.trace("return Nms.bfEncrypt("+formatArgs(buf, len)+")="+value);
	return value;
}
/**
 * The password bytes never reach the log, because formatArg prints every byte[] as "(byte[])"
 * regardless of length.
 */
public static synchronized void bfInit(   byte pwd[],  int len) {
	logger.trace("call Nms.bfInit(   byte pwd[], int len)");
	Nms.bfInit(pwd, len);
	logger.trace("return Nms.bfInit("+formatArgs(pwd, len)+")");
}
public static synchronized void chdir(   String dir) {
	logger.trace("call Nms.chdir(String dir)");
	Nms.chdir(dir);
	logger.trace("return Nms.chdir("+formatArgs(dir)+")");
}
public static synchronized int chmod(   String fname, String mode) {
	logger.trace("call Nms.chmod(String fname, String mode)");
	int value = Nms.chmod(fname, mode);
	logger.trace("return Nms.chmod("+formatArgs(fname, mode)+")="+value);
	return value;
}
/**
 * A File argument matches none of formatArg's specific cases, so it is logged as "(unlogged type)"
 * while the mode string is quoted.
 */
public static synchronized int chmod(   File file, String mode) {
	logger.trace("call Nms.chmod(File file, String mode)");
	int value = Nms.chmod(file, mode);
	logger.trace("return Nms.chmod("+formatArgs(file, mode)+")="+value);
	return value;
}
public static synchronized void dateFormat(   byte date[], byte sep[]) {
	logger.trace("call Nms.dateFormat(byte date[], byte sep[])");
	Nms.dateFormat(date, sep);
	logger.trace("call Nms.dateFormat("+formatArgs(date, sep)+")");
}
public static synchronized int dr180regBits(   String sn, String reg) {
	logger.trace("call Nms.dr180regBits(String sn, String reg)");
	int value = Nms.dr180regBits(sn, reg);
	logger.trace("return Nms.dr180regBits("+formatArgs(sn, reg)+")="+value);
	return value;
}
/**
 * With six arguments the log reads, for example, "f", (byte[]), (byte[]), 10, 20, 1.
 */
public static synchronized int erase360( String fname, byte buf0[], byte buf1[], int bufLen0, int bufLen1, int encrypt) {
	logger.trace("call Nms.erase360( String fname, byte buf0[], byte buf1[], int bufLen0, int bufLen1, int encrypt)");
	int value = Nms.erase360(fname, buf0, buf1, bufLen0, bufLen1, encrypt);
	logger.trace("return Nms.erase360("+formatArgs(fname, buf0, buf1, bufLen0, bufLen1, encrypt)+")="+value);
	return value;
}
public static synchronized int eraseInit(   String fname, byte buf[]) {
	logger.trace("call Nms.eraseInit(String fname, byte buf[])");
	int value = Nms.eraseInit(fname, buf);
	logger.trace("return Nms.eraseInit("+formatArgs(fname, buf)+")="+value);
	return value;
}
public static synchronized int formatDrive(   String title, int drive) {
	logger.trace("call Nms.formatDrive(String title, int drive)");
	int value = Nms.formatDrive(title, drive);
	logger.trace("return Nms.formatDrive("+formatArgs(title, drive)+")="+value);
	return value;
}
public static synchronized void getSingleEvent(   byte buf[], int type) {
	logger.trace("call Nms.getSingleEvent(byte buf[], int type)");
	Nms.getSingleEvent(buf, type);
	logger.trace("return Nms.getSingleEvent("+formatArgs(buf, type)+")");
}
public static synchronized int getTickCount() {
	logger.trace("call Nms.getTickCount()");
	int value = Nms.getTickCount();
	logger.trace("return Nms.getTickCount()="+value);
	return value;
}
public static synchronized void init(   String working, String h4wIni) {
	logger.trace("call Nms.init(String working, String h4wIni)");
	Nms.init(working, h4wIni);
	logger.trace("return Nms.init("+formatArgs(working, h4wIni)+")");
}
/**
 * Logged after Nms.invert returns, so the trace shows the array contents at that point, e.g. {0,
 * 2} prints as [0, 2].
 */
public static synchronized void invert(   int chans[]) {
	logger.trace("call Nms.invert(int chans[])");
	Nms.invert(chans);
	logger.trace("return Nms.invert("+formatArgs(chans)+")");
}
public static synchronized int isFAT(   String drive) {
	logger.trace("call Nms.isFAT(String drive)");
	int value = Nms.isFAT(drive);
	logger.trace("return Nms.isFAT("+formatArgs(drive)+")="+value);
	return value;
}
public static synchronized int magicVortex(   String fields, int options) {
	logger.trace("call Nms.magicVortex(String fields, int options)");
	int value = Nms.magicVortex(fields, options);
	logger.trace("return Nms.magicVortex("+formatArgs(fields, options)+")="+value);
	return value;
}
/**
 * res is formatted after the call, so the log shows whatever values it holds once Nms.open
 * returns.
 */
public static synchronized void open(   String datacard, String pat, int res[]) {
	logger.trace("call Nms.open(String datacard, String pat, int res[])");
	Nms.open(datacard, pat, res);
	logger.trace("return Nms.open("+formatArgs(datacard, pat, res)+")");
}
public static synchronized void procfl(   String opts) {
	logger.trace("call Nms.procfl(String opts)");
	Nms.procfl(opts);
	logger.trace("return Nms.procfl("+formatArgs(opts)+")");
}
public static synchronized int read(   byte buf[],  int offset,  int len) {
	logger.trace("call Nms.read(byte buf[], int offset, int len)");
	int value = Nms.read(buf, offset, len);
	logger.trace("return Nms.read("+formatArgs(buf, offset, len)+")="+value);
	return value;
}
public static synchronized void rgb(   int val[]) {
	logger.trace("call Nms.rgb(int val[])");
	Nms.rgb(val);
	logger.trace("return Nms.rgb("+formatArgs(val)+")");
}
public static synchronized void reg(   String reggie, int network, int regBits) {
	logger.trace("call Nms.reg(String reggie, int network, int regBits)");
	Nms.reg(reggie, network, regBits);
	logger.trace("return Nms.reg("+formatArgs(reggie, network, regBits)+")");
}
public static synchronized int templateOverflow() {
	logger.trace("call Nms.templateOverflow()");
	int value = Nms.templateOverflow();
	logger.trace("return Nms.templateOverflow()="+value);
	return value;
}
public static synchronized int timeFormat(   byte am[], byte pm[], byte sep[]) {
	logger.trace("call Nms.timeFormat(byte am[], byte pm[], byte sep[])");
	int value = Nms.timeFormat(am, pm, sep);
	logger.trace("return Nms.timeFormat("+formatArgs(am, pm, sep)+")="+value);
	return value;
}
/**
 * Overloads unlock() by taking an int handle, and unlike the no-argument version it returns a
 * result.
 */
public static synchronized int unlock(   int fh) {
	logger.trace("call Nms.unlock(int fh)");
	int value = Nms.unlock(fh);
	logger.trace("return Nms.unlock("+formatArgs(fh)+")="+value);
	return value;
}
public static synchronized int getTickXOR() {
	logger.trace("call Nms.getTickXOR()");
	int value = Nms.getTickXOR();
	logger.trace("return Nms.getTickXOR()="+value);
	return value;
}
/**
 * The boolean result goes straight into the string, giving "true" or "false".
 */
public static synchronized boolean isDriveFound() {
	logger.trace("call Nms.isDriveFound()");
	boolean value = Nms.isDriveFound();
	logger.trace("return Nms.isDriveFound()="+value);
	return value;
}
public static synchronized boolean isFATb(   String drive) {
	logger.trace("call Nms.isFATb(String drive)");
	boolean value = Nms.isFATb(drive);
	logger.trace("return Nms.isFATb("+formatArgs(drive)+")="+value);
	return value;
}
public static synchronized void lockFile(   String fname) {
	logger.trace("call Nms.lockFile(String fname)");
	Nms.lockFile(fname);
	logger.trace("return Nms.lockFile("+formatArgs(fname)+")");
}
/**
 * A long[] is not an int[], and its component type long fails the array check in formatArg, so res
 * logs as "(unlogged type)".
 */
public static synchronized void freeSpace(   String drive , long[] res) {
	logger.trace("call Nms.freeSpace(String drive, long res[])");
	Nms.freeSpace(drive, res);
	logger.trace("return Nms.freeSpace("+formatArgs(drive, res)+")");
}
public static synchronized void time(   String o24) {
	logger.trace("call Nms.time(String o24)");
	Nms.time(o24);
	logger.trace("return Nms.time("+formatArgs(o24)+")");
}
public static synchronized int magicVortex1(   String fields, int options) {
	logger.trace("call Nms.magicVortex1(String fields, int options)");
	int value = Nms.magicVortex1(fields, options);
	logger.trace("return Nms.magicVortex1("+formatArgs(fields, options)+")="+value);
	return value;
}
	
	/**
	 * Varargs boxing turns int arguments into Integer before formatting. A call with no arguments
	 * returns an empty string, and ("x", 5) gives "x", 5.
	 */
	private static String formatArgs(Object ... args) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (Object o : args) {
			if (!first)	sb.append(", ");
			formatArg(o, sb);
			first = false;
		}
		return sb.toString();
	}

	/**
	 * The null check comes first so getClass is never called on null. Strings are wrapped in
	 * quotes with no escaping of quote characters inside them.
	 */
	private static void formatArg(Object o, StringBuffer sb) {
		if (o == null)						sb.append("null");
		else if (o instanceof String)		{ sb.append('"'); sb.append((String) o); sb.append('"'); }
		else if (o instanceof Integer)		sb.append((Integer) o);
		else if (o instanceof byte[])		sb.append("(byte[])");
		else if (o instanceof int[]) {
			sb.append("[");
			boolean f = true;
			for (int part : (int[])o) {
				if (!f)	sb.append(", ");
				f = false;
				// Each int is boxed to Integer here, so it takes the Integer branch on the
				// recursive call.
				formatArg(part, sb);
			}
			sb.append("]");
		}
		// Handle Object arrays
		else if (o.getClass().isArray() && o.getClass().getComponentType().isInstance(Object.class) ) {
			// Each element goes back through formatArg, so nested nulls, strings and arrays follow
			// the same rules.
			sb.append("[");
			boolean f = true;
			for (Object part : (Object[])o) {
				if (!f)	sb.append(", ");
				f = false;
				formatArg(part, sb);
			}
			sb.append("]");
		}
		else if (o instanceof Object)		sb.append("(unlogged type)");		
	}

	// NOT-DO-LOGGING functions
    public static void acrobat(File pdf, int options) { acrobat(pdf.getPath(), options); }
	
}
