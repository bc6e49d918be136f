/*
 * Bundles diagnostic files from the working directory `dir` into a timestamped zip, or a plain
 * folder, under `debug-bundles`, then deletes the transient ones. `captureFiles` builds two lists:
 * everything in both is bundled, but only `filesToDelete` is removed afterwards. In zip mode,
 * `saveFiles` names each entry relative to the parent of `dir`, and `recordSystemInfo` adds system
 * properties, free space, build info and release properties. Copy failures are collected in an
 * in-memory stream that `saveBundleErrors` writes last as `bundle-generation-errors.txt` and then
 * closes, so that stream serves the first zip capture of an instance.
 */
package com.prinodex.cli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RuntimeFilesManager {
	static final Logger logger = Logger.getLogger(RuntimeFilesManager.class.getCanonicalName());
	/**
	 * Base directory; `log`, `set` and the standard file names are resolved against it.
	 */
	File dir;
	/**
	 * Chooses between a zip archive (the default) and a plain copy into a timestamped folder.
	 */
	boolean useZipFiles = true;
	
	/**
	 * Accumulates stack traces from failed copies and naming errors so they can be written into
	 * the zip itself.
	 */
	private ByteArrayOutputStream bundleErrorStream;
	private PrintStream bundleErrorPrintStream;

	public RuntimeFilesManager(File dir){
		this.dir = dir;
		bundleErrorStream = new ByteArrayOutputStream();
		bundleErrorPrintStream = new PrintStream(bundleErrorStream);
	}
	
	/**
	 * Folder mode copies flat by file name only, so two files with the same name from different
	 * directories land on the same target and the later one overwrites the earlier.
	 */
	private static void saveFiles(File targetDir, Collection<File> files) throws IOException{
		for (File f : files){
			File source = f;
			File target = new File(targetDir, f.getName());
			copy(source,target);
		}
	}

	private void saveFiles(ZipOutputStream zos, File dir, Collection<File> files) throws IOException {
		// For `dir` `.`, the absolute file is `/cwd/.`, whose parent is `/cwd`, so entries read
		// like `log/a.log`.
		File relativeDir = dir.getAbsoluteFile().getParentFile();
		// the same file may be listed twice; a zip cannot hold duplicate entries
		Set<String> savedNames = new HashSet<String>();
		for (File f : files) {
			logger.finer("Bundling file " + f);
			String nameInZipFile = getNameInZip(relativeDir, f);
			// `Set.add` returns false for a name already written, so the second occurrence is
			// skipped before `putNextEntry` could reject it.
			if (!savedNames.add(nameInZipFile)) {
				continue;
			}
			zos.putNextEntry(new ZipEntry(nameInZipFile));
			File source = f;
			// If copying fails, the entry already opened keeps whatever bytes were written, the
			// error is logged and recorded, and the loop goes on with the next file.
			try {
				logger.finer("Copying from " + f + " stream to zip file");
				copy(source, zos);
			} catch (Exception e) {
				LogRecord lr = new LogRecord(Level.SEVERE, "Error bundling file " + f + " to " + nameInZipFile);
				lr.setThrown(e);
				logger.log(lr);
				bundleErrorPrintStream.append("Error copying from " + source + " to " + nameInZipFile);
				e.printStackTrace(bundleErrorPrintStream);
			}
		}
	}
	/**
	 * Must run after every file entry and before `zos.close`; closing the `PrintStream` flushes it
	 * into the byte buffer, and an empty buffer adds no entry.
	 */
	private void saveBundleErrors(ZipOutputStream zos) throws IOException {
		bundleErrorPrintStream.close();
		byte[] bytes = bundleErrorStream.toByteArray();
		if(bytes.length > 0){
			logger.finer("Saving bundle generation errors");
			zos.putNextEntry(new ZipEntry("bundle-generation-errors.txt"));
			zos.write(bytes);
		}
	}
	/**
	 * Static, so fallback names stay distinct across instances: `file-0.txt`, `file-1.txt`, and so
	 * on.
	 */
	static int filenameFailureCounter = 0;
	/**
	 * Any failure in path resolution, including I/O errors from canonicalisation, falls back to a
	 * generated name instead of aborting the bundle.
	 */
	private String getNameInZip(File dir, File f){
		try{
			return getNameInZipInternal(dir, f);
		}catch (Throwable e) {
			e.printStackTrace(bundleErrorPrintStream);
			return "name-error/file-" + filenameFailureCounter++ + ".txt";
		}
	}
	private static String getNameInZipInternal(File dir, File f) throws IOException {
		// Canonical paths resolve `..` and symbolic links, so the prefix test compares real
		// locations.
		final String absolutePath = f.getCanonicalPath();
		dir = dir.getCanonicalFile();
		String prefix = dir.getAbsolutePath();
		// The `+ 1` skips the separator after the prefix: with prefix `/work` and path
		// `/work/app/log/a.log`, the result is `app/log/a.log`.
		int len = prefix.length() + 1;
		if(absolutePath.startsWith(prefix)){
			return absolutePath.substring(len).replace('\\', '/');
		}else{
			File[] roots = File.listRoots();
			// Roots are compared in lower case, so on Windows `c:\` and `C:\` match alike.
			for (File root : roots) {
				String rootPath = root.getAbsolutePath().toLowerCase();
				if(absolutePath.toLowerCase().startsWith(rootPath)){
					return absolutePath.substring(rootPath.length() + 1).replace('\\', '/');
				}
			}
		}
		// A UNC path `\\server\share\f` becomes `network-path/server/share/f`.
		if(absolutePath.startsWith("\\\\")){
			return "network-path" + absolutePath.substring(1).replace('\\', '/');
		}
		// Strips a drive letter, so `D:\x\y` becomes `/x/y`.
		Pattern p = Pattern.compile("[A-Za-z]:(.*)");
		Matcher m = p.matcher(absolutePath);
		if(m.matches()){
			return m.group(1).replace('\\', '/');
		}
		return absolutePath.replace('\\', '/');
		
	}
	
	
	public File captureFiles() throws IOException {
		return captureFiles(new ArrayList<File>());
	}
	public File captureFiles(File ... crashFiles) throws IOException{
		// Copies the varargs array into a fresh list so `captureFiles(List)` can treat caller
		// files like the rest.
		List<File> files = addFiles(new ArrayList<File>(crashFiles.length), crashFiles);
		return captureFiles(files);
	}

	private File captureFiles(List<File> captureFiles) throws IOException {
		File result = null;
		// The second-resolution timestamp names the zip or folder, so captures in the same second
		// share a name.
		String dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date());

		File outputdir = new File(dir, "debug-bundles");
		List<File> filesToDelete = new ArrayList<File>();
		List<File> filesToSave = new ArrayList<File>();

		if (!outputdir.isDirectory()) {
			outputdir.mkdirs();
		}

		filesToSave.addAll(captureFiles);
		// Files under `log` and `hs_err_pid` files in `dir` are bundled and then deleted;
		// `getFilesFrom(".", ...)` resolves to `dir` itself.
		addFiles(filesToDelete, getFilesFrom("log"));
		addFiles(filesToDelete, getFilesFrom(".", "hs_err_pid"));
		// Files under `set` are only bundled, never deleted.
		addFiles(filesToSave, getFilesFrom("set"));
		getStandardFiles(filesToSave, filesToDelete);

		// files that get deleted afterwards are bundled as well
		filesToSave.addAll(filesToDelete);

		if (useZipFiles) {
			result = new File(outputdir, "LXDBundle_" + dateFormat + ".zip");
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(result));
			saveFiles(zos, dir, filesToSave);
			recordSystemInfo(zos);
			saveBundleErrors(zos);
			zos.close();
		} else {
			result = new File(outputdir, dateFormat);
			result.mkdirs();
			saveFiles(result, filesToSave);
		}
		// Deletion happens only after the bundle is fully written, so nothing is removed before it
		// has been copied; failed deletes go unreported.
		for(File f : filesToDelete){
			//noinspection ResultOfMethodCallIgnored
			f.delete();
		}
		return result;
	}

	private void recordSystemInfo(ZipOutputStream zos) {
		// Each part has its own `try`, so a failure in one still lets the rest be added.
		try{
			saveSystemProperties(zos);
		}catch(Throwable e){
			e.printStackTrace();
		}
		try{
			saveFreespace(zos);
		}catch(Throwable e){
			e.printStackTrace();
		}
		try{
			saveBuildInfo(zos);
		}catch(Throwable e){
			e.printStackTrace();
		}
		try{
			saveReleaseProperties(zos);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	private void saveReleaseProperties(ZipOutputStream zos) throws IOException {
		logger.finer("Saivng release.properties");
		File f = new File("release.properties");
		if (f.exists()) {
			zos.putNextEntry(new ZipEntry("release.properties"));
			copy(f, zos);
		}
	}

	private void saveBuildInfo(ZipOutputStream zos) throws IOException {
		final String name = "com.prinodex.share.BuildInfo";
		try {
			// The class is looked up by name, and its resource is resolved next to that class's
			// package; a missing class prints a trace, and a missing resource adds no entry.
			Class<?> clazz = Class.forName(name);
			logger.finer("Saivng build-info.properties");
			InputStream in = clazz.getResourceAsStream("build-info.properties");
			if (null != in) {
				zos.putNextEntry(new ZipEntry("buildinfo.properties"));
				copy(in, zos);
				in.close();
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void saveFreespace(ZipOutputStream zos) {
		logger.finer("Saivng freespace.properties");
		try {
			zos.putNextEntry(new ZipEntry("freespace.properties"));
			Properties p = new Properties();
			// This reports free heap in the running JVM only, not system memory.
			p.put("free.memory", "" + Runtime.getRuntime().freeMemory());
			int i = -1;
			// `i` starts at -1 so the first root is `filesystem.0`, numbered in `listRoots` order.
			for (File f : File.listRoots()) {
				i++;
				p.put("filesystem." + i + ".path", "" + f.getAbsolutePath());
				p.put("filesystem." + i + ".size", "" + f.getTotalSpace());
				p.put("filesystem." + i + ".free", "" + f.getFreeSpace());
			}
			p.store(zos, "Free space information");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveSystemProperties(ZipOutputStream zos) throws IOException {
		logger.finer("Saivng system.properties");
		zos.putNextEntry(new ZipEntry("system.properties"));
		Properties sprops = System.getProperties();
		// Writes every JVM system property, with a timestamp in the header comment.
		sprops.store(zos, "System Properties as of " + new Date());
	}

	private void getStandardFiles(List<File> filesToSave, List<File> filesToDelete) {
		// These working files are bundled and then deleted; `saveCand` files are only bundled;
		// names that do not exist are skipped.
		String[] delCand = new String[]{
				"error.txt", "warning.txt", "output.txt", "debnms.txt", 
				"holter-stdout.txt", "holter-stderr.txt" ,"UnknownSymbols.txt"};
		String[] saveCand = new String[]{
				"h4w.ini", "s.txt", "license.ini"};
		for(String s :delCand){
			File f = new File(dir, s);
			if(f.exists()){
				filesToDelete.add(f);
			}
		}
		for(String s :saveCand){
			File f = new File(dir, s);
			if(f.exists()){
				filesToSave.add(f);
			}
		}
	}

	private File[] getFilesFrom(String name) {
		return getFilesFrom(name,null);
	}
	private File[] getFilesFrom(String name, final String contains) {
		File srcDir = new File(dir, name);
		File[] logs = srcDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Names starting with `#` and `.lck` lock files are excluded; `contains`, when
				// given, further restricts to names holding that text. A missing directory yields
				// null, which `addFiles` tolerates.
				if(name.startsWith("#")) return false;
				if(name.endsWith(".lck")) return false;
				if(contains == null) return true;
				return name.contains(contains);
			}
		});
		return logs;
	}

	/**
	 * Copy the contents of the inputFile into the outputFile.
	 * 
	 * Uses copy to fileinput and fileoutput streams.
	 * 
	 * @param inputFile
	 * @param outputFile
	 */
	private static void copy(File inputFile, File outputFile) throws IOException {
		FileInputStream fis = new FileInputStream(inputFile);
		FileOutputStream fos = new FileOutputStream(outputFile);
		copy(fis, fos);
		fis.close();
		fis.close();
		fos.close();
	}

	/**
	 * Copy the contents of the inputFile into the specified OutputStream.
	 * 
	 * Uses copy to fileinput and fileoutput streams.
	 * 
	 * @param inputFile
	 *            The source file.
	 * @param os
	 *            The destination stream.
	 */
	private static void copy(File inputFile, OutputStream os) throws IOException {
		FileInputStream fis = new FileInputStream(inputFile);
		copy(fis, os);
		fis.close();
	}

	/**
	 * Copy the contents of the given InputStream to the given OutputStream.
	 * 
	 * @param is
	 *            The InputStream to read from.
	 * @param os
	 *            The OutputStream to write to.
	 * @throws java.io.IOException
	 */
	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[2048];
		int len;
		// Reads until end of stream (-1) and leaves both streams open; callers close the input,
		// and zip callers keep the output open for later entries.
		while ((len = is.read(buf)) > -1) {
			os.write(buf, 0, len);
		}
	}

	/**
	 * Join the strings with a space in between
	 * 
	 * @param args
	 *            A List<String> to join.
	 * @return the joined strings, e.g join(["a","b","c"]) returns "a b c".
	 */
	protected static String join(List<String> args) {
		StringBuilder sb = new StringBuilder();
		for (String s : args) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(s);
		}
		return sb.toString();
	}
	
	/**
	 * Returns the same list it was given, so a call can be passed straight on, as
	 * `captureFiles(File...)` does.
	 */
	private List<File> addFiles(List<File> files, File ...filesArg) {
		// listFiles returns null when the directory is missing
		if (filesArg == null) {
			return files;
		}
		for (File f : filesArg) {
			files.add(f);
		}	
		return files;
	}

}
