/*
 * Runs the remote upload pipeline. send and resumeQueue put patient directories on a queue; one
 * lazily started daemon thread takes them in order, zips and uploads each, then marks it sent on
 * the event thread. _queue, _sending and _pending are shared between the calling threads and that
 * worker, and every status update is posted to the status bar on the event thread.
 * loadServerSettings must run before uploads, since upload fails without a server URL.
 */
package com.prinodex.h4j.remote;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.HolterApplicationModel;
import com.prinodex.h4j.Patient;
import com.prinodex.share.EncryptionManager;
import com.prinodex.share.FileProgressListener;
import com.prinodex.share.Key;
import com.prinodex.share.NMLogger;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.PurePatient;
import com.prinodex.share.RemoteUtils;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.i18n.Language;
import com.prinodex.share.i18n.LanguageList;
import com.prinodex.share.symbol.RemoteLanguageFilter;
import com.prinodex.share.symbol.Symbol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

/**
 * Model of the remote program. Sending a patient marks it as sending and queues its directory; a
 * background thread zips pat.001 and flash.dat of each queued patient with the Holter encryption
 * manager and uploads the zip into the server folder, then marks the patient as sent. The server
 * is the URL (ftp:, http:, https: or file:) of a folder, set as "server" in the "Remote" section
 * of the ini file. A patient still marked as sending is queued again by resumeQueue, so a send cut
 * short by the end of the program goes on at the next start. Language files are fetched from the
 * "lang/" folder of the same server: "languages.xml" lists the languages, and "symbols_xx.xls" and
 * "xx.label" of each are copied into the language directory. It is a HolterApplicationModel
 * because code shared with the local program (Patient, NP) casts the model to that class.
 */
public class RemoteApplicationModel extends HolterApplicationModel {
	static NMLogger logger = NMLogger.getLogger(RemoteApplicationModel.class);

	static final String RemoteSection = "Remote";
	static final String ServerField = "server";

	private URL _server;
	/**
	 * Filled by enqueue on any thread and emptied only by the worker thread.
	 */
	private final LinkedBlockingQueue<File> _queue = new LinkedBlockingQueue<File>();
	/** The patient directory being uploaded, or null. */
	private volatile File _sending;
	/** Queued patients, the one being uploaded included. */
	private final AtomicInteger _pending = new AtomicInteger();
	/**
	 * Started on the first enqueue and never replaced. As a daemon it does not keep the program
	 * running, so a pending send stops when the program ends.
	 */
	private Thread _worker;

	public static RemoteApplicationModel model() {
		return (RemoteApplicationModel) ApplicationModelWithPatient.model();
	}

	/**
	 * Runs before the model has its ini, so the server is read from the ini file itself. The
	 * directory is created even when there is no server, as the symbols are loaded from it.
	 * Failures are logged and leave the files already there.
	 */
	public void downloadLanguageFiles(File languageDir) {
		languageDir.mkdirs();
		URL server = serverURL(new Key(S.getWorkingFile(S.iniFname()).getPath(), Key.KST.KnoZip));
		if (server == null) return;
		try {
			URL langURL = new URL(server, "lang/");
			// Any failure, whether in the list or in a single file, ends the loop, so later
			// languages are not fetched and the default languages are not reset.
			for (Language l : LanguageList.load(new URL(langURL, "languages.xml"))) {
				String abbrev = l.getAbbreviation().toLowerCase();
				for (String name : new String[] {"symbols_" + abbrev + ".xls", abbrev + ".label"}) {
					File file = new File(languageDir, name);
					// Downloaded under a temporary name first, so a failed transfer leaves the
					// existing file in place; the old file is replaced only once the copy is
					// complete.
					File tmp = new File(languageDir, name + ".tmp");
					try (InputStream in = new URL(langURL, name).openStream();
						 OutputStream out = new FileOutputStream(tmp)) {
						// -1 and null mean no known size and no progress report.
						copy(in, out, -1, null);
					}
					file.delete();
					tmp.renameTo(file);
				}
			}
			// Builds the available list from what is now in the directory, not from the downloaded
			// list.
			LanguageList.setDefaultAvailable(LanguageList.load(languageDir, new RemoteLanguageFilter()));
		} catch (Exception e) {
			logger.warning("Cannot download language files from " + server, e);
		}
	}

	public void loadServerSettings() {
		_server = serverURL(ini());
		logger.info("Remote server " + _server);
	}

	/**
	 * A folder URL without a closing slash gets one, so that file names resolve inside it.
	 */
	private URL serverURL(Key key) {
		Sect sect = key.getSection(RemoteSection, Key.SST.AllowNullResult);
		String value = (sect == null) ? null : sect.fieldValue(ServerField, Sect.EFieldReturnBehavior.Null);
		// A missing section, a missing field and a blank value all mean no server.
		if (S.isBlank(value)) return null;
		try {
			// Resolving against a folder URL without the trailing slash would replace its last
			// name: new URL(base, "lang/") turns .../holter into .../lang/ instead of
			// .../holter/lang/.
			return new URL(value.endsWith("/") ? value : value + "/");
		} catch (IOException e) {
			logger.error("Invalid server URL " + value, e);
			return null;
		}
	}

	/**
	 * Queues every listed patient that is marked as sending but not yet as sent.
	 */
	public void resumeQueue() {
		for (PatientListEntry entry : getPatientList()) {
			// A send date without an upload-complete date is the mark that send leaves. Entries
			// whose patient no longer exists are skipped.
			if (entry.patientExists() && entry.getSendDate() != null && entry.getUploadCompleteDate() == null) {
				enqueue(entry.getDir());
			}
		}
	}

	/**
	 * The patient is written marked as sending (which locks it) before it is queued.
	 */
	public void send(Patient patient) {
		patient.setSending();
		// Written before queuing, so the sending mark is on disk even if the program ends before
		// the upload; resumeQueue relies on that.
		patient.write();
		enqueue(patient.getPatientDir());
	}

	/**
	 * True while a patient is being uploaded or waits for it.
	 */
	public boolean isUploading() {
		return _pending.get() > 0;
	}

	private synchronized void enqueue(File dir) {
		// Synchronized so that the duplicate test and the add are one step for callers. A
		// directory already queued or being uploaded is not queued twice, which keeps _pending
		// equal to the real work.
		if (dir.equals(_sending) || _queue.contains(dir)) return;
		// Counted before the add, so the worker's decrement after finishing can never come first
		// and push the count below zero.
		_pending.incrementAndGet();
		_queue.add(dir);
		queueSizeChanged();
		if (_worker == null) {
			_worker = new Thread(new Runnable() {
				public void run() {
					uploadQueue();
				}
			}, "remote-send");
			_worker.setDaemon(true);
			_worker.start();
		}
	}

	private void uploadQueue() {
		while (true) {
			File dir;
			try {
				// Blocks while the queue is empty; an interrupt ends the worker.
				dir = _queue.take();
			} catch (InterruptedException e) {
				return;
			}
			// Set before upload so that enqueue, on another thread, sees the directory as in
			// progress; volatile makes the write visible there.
			_sending = dir;
			try {
				upload(dir);
				// markSent runs only after a successful upload. Any failure leaves the patient
				// marked as sending, so resumeQueue retries it at the next start.
				markSent(dir);
			} catch (Exception e) {
				logger.error("Cannot send patient " + dir, e);
				final String msg = Symbol.remote_sending_error.getText() + " " + dir + ": " + e.getMessage();
				// The error is shown later on the event thread, so the worker moves on to the next
				// patient at once.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						S.err(msg);
					}
				});
			} finally {
				_sending = null;
				_pending.decrementAndGet();
				// -1 tells the status bar that no file is in progress, which clears the progress
				// shown for this patient.
				fileProgress(null, -1, 0);
				queueSizeChanged();
			}
		}
	}

	/**
	 * The zip is built in the "queue" folder of the work directory and deleted once uploaded. Its
	 * name joins the patient directory's name and the send time, e.g. "01-1718000000000.zip".
	 */
	private void upload(File dir) throws IOException, URISyntaxException {
		// Thrown inside the worker's try, so a missing server shows up as a send error for every
		// queued patient.
		if (_server == null) throw new IOException("No server set: " + RemoteSection + "/" + ServerField);
		PurePatient pat = new PurePatient(dir);
		File queueDir = S.getWorkingFile("queue");
		queueDir.mkdirs();
		// send and resumeQueue queue only patients with a send date, and that date names the zip.
		final File zip = new File(queueDir, dir.getName() + "-" + pat.getSendDate().getTime() + ".zip");
		// Closed before zipping; only the send date was needed from it.
		pat.close();
		try {
			RemoteUtils.zipIt(EncryptionManager.getHolterManager(), new File(dir, "pat.001").getPath(),
					new File(dir, "flash.dat").getPath(), zip.getPath(), new FileProgressListener() {
						public void progress(File file, long totalRead, long totalSize) {
							fileProgress(file.getName(), totalRead, totalSize);
						}

						public void complete(File file) {
						}
					});

			// Resolved inside the server folder, which serverURL made sure ends with a slash.
			URL target = new URL(_server, zip.getName());
			logger.info("Sending " + zip + " to " + target);
			URLConnection conn = null;
			OutputStream out;
			// A file URL is written directly as a local file. Other protocols go through
			// URLConnection, and HTTP and HTTPS use PUT.
			if ("file".equals(target.getProtocol())) {
				out = new FileOutputStream(new File(target.toURI()));
			} else {
				conn = target.openConnection();
				conn.setDoOutput(true);
				// Fixed-length streaming sends the known zip size up front instead of buffering
				// the whole body in memory.
				if (conn instanceof HttpURLConnection) {
					((HttpURLConnection) conn).setRequestMethod("PUT");
					((HttpURLConnection) conn).setFixedLengthStreamingMode(zip.length());
				}
				out = conn.getOutputStream();
			}
			try (InputStream in = new FileInputStream(zip)) {
				copy(in, out, zip.length(), zip.getName());
			} finally {
				// Closed in finally so that the connection or file is released even when copying
				// fails.
				out.close();
			}
			if (conn instanceof HttpURLConnection) {
				// Reading the response code waits for the server's answer, and any code outside
				// 200..299 fails the send.
				int code = ((HttpURLConnection) conn).getResponseCode();
				if (code / 100 != 2) throw new IOException("Server answered " + code + " for " + target);
			}
		} finally {
			// The zip is removed on success and failure alike; a retry builds it again.
			zip.delete();
		}
	}

	/**
	 * Runs on the event thread. The current patient is marked through its open record, any other
	 * patient through its file.
	 */
	private void markSent(final File dir) throws Exception {
		// invokeAndWait keeps the worker waiting until the mark is written, so _pending drops only
		// afterwards. An exception thrown by the write reaches the worker's catch, wrapped in
		// InvocationTargetException, and counts as a send failure.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Patient current = getCurrentPatient();
				if (current != null && dir.equals(current.getPatientDir())) {
					current.setSent();
					current.write();
				} else {
					PurePatient pat = new PurePatient(dir);
					pat.setSent();
					pat.write();
					pat.close();
				}
			}
		});
	}

	/**
	 * Copies in to out; with a name, each 64 KB step is reported as file progress.
	 */
	private void copy(InputStream in, OutputStream out, long max, String name) throws IOException {
		byte[] buf = new byte[65536];
		long done = 0;
		int len;
		// read returns -1 at the end of the stream, which stops the loop. Progress is reported
		// after each chunk is written, e.g. 65536, then 131072, and so on up to max.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
			done += len;
			if (name != null) fileProgress(name, done, max);
		}
	}

	private SendStatusListener listener() {
		// The status bar may be missing, so each caller checks for null.
		return ApplicationView.getInstance().getStatusBar();
	}

	private void queueSizeChanged() {
		// The count is read now, on the calling thread, so each posted update carries the value at
		// the time of the change.
		final int files = _pending.get();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SendStatusListener l = listener();
				if (l != null) l.updateQueueSize(files);
			}
		});
	}

	private void fileProgress(final String text, final long progress, final long max) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SendStatusListener l = listener();
				if (l != null) l.updateFileProgress(text, progress, max);
			}
		});
	}
}
