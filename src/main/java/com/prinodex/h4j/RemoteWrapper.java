/*
 * Launches the remote frame after preparing its work directory. It first tees stdout and stderr
 * into local text files. It then extracts a bundled work-directory jar into c:/nm/remote, either
 * from the classpath resource or from a nested entry of workdirWrapper.jar beside the process.
 * Next it installs a cookie handler that stores nothing. Finally it starts RemoteFrame with that
 * directory as its -work argument.
 */
package com.prinodex.h4j;

import com.prinodex.share.NMLogger;
import com.prinodex.share.TeeOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RemoteWrapper {
	
	static NMLogger logger = NMLogger.getLogger(RemoteWrapper.class);

	public static void main(String[] args) throws IOException, InterruptedException {
		captureOutput();
		
		System.out.println("lib path is "+System.getProperty("java.library.path"));
		
		// A null stream here means the jar is not on the classpath, which sends control to the
		// workdirWrapper.jar fallback below.
		InputStream resourceAsStream = RemoteFrame.class.getResourceAsStream("/workdir.jar");
		File path = new File("c:/nm/remote");

		{
			File workdirWrapper = new File("workdirWrapper.jar");
			workdirWrapper.getAbsolutePath();
			
			if (null != resourceAsStream)
				unzip(resourceAsStream,path);
			else if (workdirWrapper.exists()) {
				// The outer archive is scanned for an entry named workdir.jar; passing the
				// positioned stream to unzip makes that entry's bytes be read as a nested zip.
				ZipInputStream zis = new ZipInputStream(logger.getLoggedInputStream(workdirWrapper));
				ZipEntry ze=null;
				while ( null != (ze = zis.getNextEntry()) ) {
					if (ze.getName().equals("workdir.jar")) {
						unzip(zis,path);
						break;
					}
				}
				;
			}			
		}
		
		// put ignores response headers, and get hands back the request headers it was given, so no
		// cookies are kept between requests.
		CookieHandler ch = new CookieHandler() {
			
			@Override
			public void put(URI uri, Map<String, List<String>> responseHeaders)
					throws IOException {
				
			}
			
			@Override
			public Map<String, List<String>> get(URI uri,
					Map<String, List<String>> requestHeaders) throws IOException {
				
				return requestHeaders;
			}
		} ;
		CookieManager.setDefault(ch);
		RemoteFrame.main(new String[] {"-work",path.getAbsolutePath()});
	}

	private static void captureOutput() {
		// capture output
		try {
			FileOutputStream fos = new FileOutputStream("remote-output.txt");
			// Each stream keeps printing to the console while copying into its file; if a file
			// cannot be opened, that stream is left unchanged.
			System.setOut(new TeeOutputStream(System.out,fos));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			FileOutputStream fos = new FileOutputStream("remote-error.txt");
			System.setErr(new TeeOutputStream(System.err,fos));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Unzips an InputStream into a directory
     * @param is
     * @param outputDir
     */
	public static void unzip(InputStream is, File outputDir) {
		ZipInputStream zis = new ZipInputStream(is);
		if (!outputDir.isDirectory())
			outputDir.mkdirs();
		
		try {
			ZipEntry entry = null;
			while ( (entry = zis.getNextEntry()) != null) {
				long time = entry.getTime();
				String name = entry.getName();
				File file = new File(outputDir,name);
				// An existing h4w.ini is never overwritten, so local settings survive
				// re-extraction; META-INF entries are always dropped.
				if (name.equals("h4w.ini") && file.exists())
					{}
				else if (name.startsWith("META-INF"))
					{}
				else if (entry.isDirectory()) {
					System.out.println("Extracting directory: "+name);
					file.mkdirs();
				} else {
					System.err.println("Extracting file: "+name);
					try {
						file.getParentFile().mkdirs();
						BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
						copyInputStream(zis, out);
						out.close();
						// Restores the archive timestamp so the extracted file carries the entry's
						// modification time.
						file.setLastModified(time);
					} catch (FileNotFoundException e) {
						if (!name.endsWith(".dll"))   // dlls that can't be opened are skipped
							throw e;
					}
				}
			}
			zis.close();
		} catch (IOException ioe) {
			// Any I/O failure other than a skipped dll aborts extraction as an unchecked
			// exception.
			throw new RuntimeException(ioe);
		}
	}
	
	/**
	 * Copies the contents of an inputstream into an outputstream
	 * @param in
	 * @param out
	 * @throws IOException
	 */
    public static void copyInputStream(InputStream in, OutputStream out)
            throws IOException
    {
        byte[] buffer = new byte[1024];
        int len;

        // Reads until end of stream (-1); neither stream is closed here, so the caller still owns
        // both.
        while((len = in.read(buffer)) >= 0)
            out.write(buffer, 0, len);
    }

}
