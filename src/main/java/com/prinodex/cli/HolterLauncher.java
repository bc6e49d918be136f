package com.prinodex.cli;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * This class launches Holter as an external process.
 * If Holter exits with abnormal exit code, 
 * this class creates and presents a zip file to the user.
 */
public class HolterLauncher extends RuntimeFilesManager {
	/**
	 * The whole name must match, so hs_err_pid1234.log counts but hs_err_pid1234.log.bak does not.
	 */
	static Pattern errorFilePattern = Pattern.compile("hs_err_pid.*\\.log");
	// javaw, the launcher without a console window, exists only in Windows JDKs; elsewhere java.
	static String[] holterCommand = new String[]{File.separatorChar == '\\' ? "javaw" : "java", "-Xmx768m", "-jar", "h4j.jar"};

	public HolterLauncher(File dir){
		super(dir);
	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		new HolterLauncher(new File(".")).run(args);
	}

	/**
	 * Run javaw -jar h4j.jar with the specified command-line arguments.
	 *
	 * If hs_err_pid*.log files are present or the process exits with a positive return code other than 98,
	 * bundle output files into a zip without user intervention and tell the user where it was saved.
	 *
	 * @param args
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void run(String[] args) throws IOException, InterruptedException {
		// Output is drained before waitFor, and reading to the end of the stream keeps the child
		// from stalling on a full pipe.
		Process p = buildProcess(args);
		saveProcessOutput(p);
		File[] crashFiles = getCrashFiles();
		p.waitFor();
		int exitValue = p.exitValue();
		// A crash log alone triggers the bundle, whatever the exit code.
		if (crashFiles.length > 0 || shouldReport(exitValue)) {
			File crashDir = captureFiles(crashFiles);
			showCrashMessage(crashDir);
		}
	}
	
	private File[] getCrashFiles() {
		File[] crashFiles = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return errorFilePattern.matcher(name).matches();
			}
		});
		return crashFiles;
	}

	/**
	 * Read the entire process output, save it to output.txt and echo it to the console
	 * @param p
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void saveProcessOutput(Process p) throws FileNotFoundException, IOException {
		InputStream stdout = p.getInputStream();
		// This path is relative to the working directory. With main's dir of "." it is the
		// output.txt that captureFiles bundles and then deletes.
		File out = new File("output.txt");
		FileOutputStream fos = new FileOutputStream(out);
		byte[] b = new byte[512];
		int i;
		while ((i = stdout.read(b)) > 0){
			fos.write(b,0,i);
			System.out.write(b, 0, i);
		}
		fos.close();
		System.out.println("output saved to " + out.getAbsolutePath());
	}
	
	private Process buildProcess(String[] args) throws IOException {
		List<String> largs = new ArrayList<String>();
		largs.addAll(Arrays.asList(holterCommand));
		largs.addAll(Arrays.asList(args));
		System.out.println("Running command " + join(largs));
		ProcessBuilder pb = new ProcessBuilder(largs);
		// Stderr is merged so that one reader drains both streams.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		return p;
	}

	
	private void showCrashMessage(File crashDir) {
		JOptionPane.showMessageDialog(null, "Holter appears to have exited abnormally.  Please contact support.\nLog files saved to " + crashDir);
	}
	
	/**
	 * For example, 1 or 255 are reported, while 0, 98 and negative values are not.
	 */
	private static boolean shouldReport(int exitValue) {
		return exitValue > 0 && exitValue != 98;
	}

}
