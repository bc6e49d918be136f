/*
 * Drives the remote program in this JVM. startProgram overrides the base start: it deletes the
 * demo patient, appends a [Remote] server entry naming a local output folder, and calls
 * RemoteFrame.main on the work folder. startRemote reaches the frame's private dispatcher by
 * reflection and runs a command as the menu does, returning the window it opens. The tests then
 * check what the program leaves behind: the zip in the server folder, or the new patient folders
 * and the stored folder count.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.remote.RemoteApplicationModel;
import com.prinodex.share.FlashFile;
import com.prinodex.share.Key;
import com.prinodex.share.NEMHolterFrame;
import com.prinodex.share.RemoteUtils;
import com.prinodex.share.Sect;
import com.prinodex.share.ZipFileReader;
import com.prinodex.test.WithRecordingTestBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.Assert;
import org.junit.Test;

/**
 * The remote program, started as its user starts it (it has no licence check) in the copy of the
 * work folder without the main program's demo patient, its server (the [Remote] server setting) a
 * folder of this machine.
 */
public class RemoteJobsTest extends WithRecordingTestBase {

	@Override
	protected void startProgram() throws Exception {
		// Deleted before the start, so the remote program never lists the demo patient.
		com.prinodex.share.Files.recursiveDelete(new File(workDir, "patients/demo"));
		// The server is given as the folder's file: URI. The leading newline keeps [Remote] from
		// joining the ini's last line.
		String server = "\n[Remote]\nserver = " + getTestOutputFile("server").toURI() + "\n";
		// APPEND keeps the work folder's other settings in place.
		Files.write(new File(workDir, "h4w.ini").toPath(), server.getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
		RemoteFrame.main(new String[] { "-work", workDir.getPath() });
		flush();
	}

	/**
	 * Patient Information of the new patient: its card copied (the card lookup goes over the
	 * drives' roots, so the test hands the card on as the lookup does), a birth date typed in the
	 * work folder's date form (DD-MMM-YYYY), Send. The zip that lands in the server folder decrypts
	 * to the patient file, its dates and start time in their stored forms, and the card's recording.
	 */
	@Test
	public void sendUploadsThePatientAndItsCard() throws Exception {
		File server = getTestOutputFile("server");
		server.mkdirs();
		File card = getTestOutputFile("card/flash.dat");
		card.getParentFile().mkdirs();
		// The zip's flash.dat is later compared with the first 10 * 512 bytes of this image.
		byte[] image = ImportExportJobsTest.cardImage(10, 2);
		Files.write(card.toPath(), image);
		final RemotePatientDialog dialog = startRemote(ECmd.CmdInfo, RemotePatientDialog.class);
		// Runs on the event thread; flashCopy's true result means the card was taken.
		Assert.assertTrue(onEdt(() -> dialog.flashCopy(new FlashFile(card))));
		onEdt(() -> dialog._res.findTextControl(".dob").setText("25-Dec-1960"));
		AbstractButton send = button(dialog, "Send");
		// Send stays disabled until the dialog is ready, so this waits up to 20 s before clicking.
		for (int i = 0; i < 200 && !send.isEnabled(); i++)
			Thread.sleep(100);
		click(send);
		gone(dialog);
		// Waits, up to 20 s, for a file to appear and for the model to stop reporting an upload,
		// so the zip is complete before it is read.
		for (int i = 0; i < 200 && (server.list().length == 0 || RemoteApplicationModel.model().isUploading()); i++)
			Thread.sleep(100);

		String[] sent = server.list();
		Assert.assertEquals(1, sent.length);
		ZipFileReader zip = RemoteUtils.readZipFile(new File(server, sent[0]).getPath());
		try {
			Assert.assertArrayEquals(Arrays.copyOf(image, 10 * 512), read(zip, "flash.dat"));
			// The patient file is parsed with Key straight from the zip entry's bytes, as it would
			// be from disk.
			Sect pat = new Key(new ByteArrayInputStream(read(zip, "pat.001")), "pat.001").getSectionZero();
			// IdNo, recording date and start time are never typed in this test, so they come from
			// the card that was copied.
			Assert.assertEquals("J2-CARD", pat.fieldValue("IdNo"));
			Assert.assertEquals("01-Mar-2024", pat.fieldValue("DateRecorded"));
			Assert.assertEquals("08:00:00.000", pat.fieldValue("TapeTimeBeg"));
			Assert.assertEquals("25-Dec-1960", pat.fieldValue("dob"));
		} finally {
			// Closed in finally, so a failed assertion still releases the zip.
			zip.close();
		}
	}

	/** Preferences shows the patient folders, 10; 12 at OK makes folders 11 and 12, and shows 12 next. */
	@Test
	public void preferencesRaiseThePatientFolders() throws Exception {
		RemotePreferencesDialog dialog = startRemote(ECmd.CmdPrefer, RemotePreferencesDialog.class);
		JTextField count = dialog._res.findTextControl("Setting.DirCount");
		Assert.assertEquals("10", count.getText());
		onEdt(() -> count.setText("12"));
		click(dialog._res.getOKButton());
		// OK closes the dialog; the folders are checked only after ended.
		ended();
		Assert.assertTrue(new File(workDir, "patients/11").isDirectory() && new File(workDir, "patients/12").isDirectory());
		// the patient list finds new folders at its poll, every 2 s
		for (int i = 0; i < 50 && RemoteApplicationModel.model().getPatientList().size() != 12; i++)
			Thread.sleep(100);
		// A second dialog shows the count as the program now stores it, not the text typed into
		// the first.
		RemotePreferencesDialog next = startRemote(ECmd.CmdPrefer, RemotePreferencesDialog.class);
		Assert.assertEquals("12", next._res.findTextControl("Setting.DirCount").getText());
		click(button(next, "Cancel"));
		ended();
	}

	/** Runs cmd as the remote program's menu does and returns the window of the type that it shows. */
	private static <T> T startRemote(ECmd cmd, Class<T> type) throws Exception {
		// _dispatcher is private to NEMHolterFrame, so it is read by reflection from the running
		// frame.
		UICommandDispatcher dispatcher = (UICommandDispatcher) get(NEMHolterFrame.class, RemoteFrame.instance, "_dispatcher");
		// Queued with later, leaving this thread free to wait in shown for the window.
		later(() -> dispatcher.cmd(cmd));
		return shown(type);
	}

	private static byte[] read(ZipFileReader zip, String name) throws Exception {
		// try-with-resources closes the entry stream after readAllBytes has read the whole entry.
		try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
			return in.readAllBytes();
		}
	}
}
