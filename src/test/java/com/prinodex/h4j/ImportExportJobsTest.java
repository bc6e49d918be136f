package com.prinodex.h4j;

import com.prinodex.h4j.analysis.BackgroundProgressOperation;
import com.prinodex.h4j.analysis.PatientDialogAnal;
import com.prinodex.h4j.plugin.reportsend.ReportSendDialog;
import com.prinodex.h4j.remote.RemoteApplicationModel;
import com.prinodex.share.BackgroundProcessOperation;
import com.prinodex.share.ErrorDialog;
import com.prinodex.share.EventQueueProxy;
import com.prinodex.share.Feature;
import com.prinodex.share.FlashFile;
import com.prinodex.share.Key;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.PurePatient;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.NMTable;
import com.prinodex.test.WithRecordingTestBase;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Assert;
import org.junit.Test;

/**
 * Getting recordings in and patients out, each job started as its user starts it: the plugins of
 * the patient list (report sending, HIS export, FTP import), the flash
 * card import of a new patient and the card's initialization.
 */
public class ImportExportJobsTest extends WithRecordingTestBase {

	/**
	 * The recording, received from remote user "clinic" and reported, is sent from the patient
	 * list to the "clinic" folder of the upload folder: the report under a new name, beside it the
	 * sidecar of the patient's data.
	 */
	@Test
	public void reportSendCopiesTheReportToTheSendersFolder() throws Exception {
		byte[] pdf = report();
		File upload = getTestOutputFile("upload");
		new File(upload, "clinic").mkdirs();
		new File(upload, "other").mkdirs();
		ini().getSection("NARP", Key.SST.AddIfMissing).setField("uploaddir", upload.getPath());

		Window list = openPatientList();
		click(button(list, Symbol.getDefaultSymbols().findSymbol("Remote.Report.Send.button").getText()));
		final ReportSendDialog send = shown(ReportSendDialog.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Assert.assertEquals("clinic", find(send, JComboBox.class).getSelectedItem().toString());
			}
		});
		click(button(send, Symbol.Text_Ok.getText()));
		gone(send);
		click(button(list, Symbol.Text_Cancel.getText()));
		gone(list);

		File[] sent = new File(upload, "clinic").listFiles();
		Assert.assertEquals(2, sent.length);
		File copy = sent[0].getName().endsWith(".pdf") ? sent[0] : sent[1];
		Assert.assertArrayEquals(pdf, java.nio.file.Files.readAllBytes(copy.toPath()));
		String sidecar = new String(java.nio.file.Files.readAllBytes(new File(upload, "clinic/"
				+ copy.getName().replace(".pdf", ".001")).toPath()), StandardCharsets.US_ASCII);
		Assert.assertTrue(sidecar, sidecar.contains("idno = J2-0001"));
		Assert.assertEquals(0, new File(upload, "other").list().length);
	}

	/**
	 * The site enables HIS export with its export command and path. The reported recording is
	 * exported from the patient list: the command runs on the path, each '#' made the same number
	 * no file has yet, its $IdNo the patient's; the patient is marked exported.
	 */
	@Test
	public void hisExportRunsTheCommandOnTheExportPath() throws Exception {
		report();
		File his = getTestOutputFile("his");
		ini().set().setField("HISExportPath", his.getPath() + "/#/$IdNo-#.txt");
		ini().set().setField("HISExportCommand", "cp " + recording.getPatientFile() + " $HISExportPath");
		Sect plugins = ini().getSection("plugins");
		List<String> names = new java.util.ArrayList<String>(plugins.getRawLines());
		names.add(HISExportPlugin.class.getName());
		plugins.rep(names);
		Assert.assertEquals("", recording.sectionZero().fieldValue("HISExportDate", Sect.EFieldReturnBehavior.Fake));

		Window list = openPatientList();
		click(button(list, Symbol.HIS_Export.getText()));
		gone(shown(BackgroundProcessOperation.class));
		click(button(list, Symbol.Text_Cancel.getText()));
		gone(list);

		Assert.assertEquals("[J2-0001-0.txt]", java.util.Arrays.toString(new File(his, "0").list()));
		Assert.assertEquals("J2-0001", new Key(new File(his, "0/J2-0001-0.txt"), Key.KST.KnoZip).getSectionZero().fieldValue("IdNo"));
		Assert.assertFalse(S.isBlank(recording.sectionZero().fieldValue("HISExportDate", Sect.EFieldReturnBehavior.Fake)));
	}

	/**
	 * The remote program sends the recording to an FTP server (on this machine, for the test's
	 * time); the receiving site's FTP folder is the server's folder. The FTP import of the patient
	 * list lists the zip and copies it into an empty slot: the patient file as received remotely,
	 * its card copy the recording's.
	 */
	@Test
	public void ftpImportCopiesTheSentZipIntoAnEmptySlot() throws Exception {
		File ftp = getTestOutputFile("ftp");
		ftp.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		listener.setIdleTimeout(20);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("remote");
		user.setPassword("secret");
		user.setHomeDirectory(ftp.getPath());
		user.setAuthorities(java.util.Collections.<Authority> singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		byte[] flash;
		try {
			flash = send(new URL("ftp://remote:secret@127.0.0.1:" + factory.getListener("default").getPort() + "/"));
		} finally {
			server.stop();
		}
		ini().set().setField("FtpGetDir", ftp.getPath());
		PatientListEntry slot = null;
		for (PatientListEntry e : HolterApplicationModel.model().getPatientList())
			if (!e.patientExists())
				slot = e;

		Window list = openPatientList();
		click(button(list, Symbol.Patient_List_FTP.getText()));
		final FTPImportDialog ftpImport = shown(FTPImportDialog.class);
		final PatientListEntry to = slot;
		onEdt(() -> {
			@SuppressWarnings("unchecked")
			NMTable<FTPListEntry> files = (NMTable<FTPListEntry>) get(FTPImportDialog.class, ftpImport, "ftpTable");
			Assert.assertEquals(1, files.getRows().size());
			files.setSelection(files.getRow(0));
			((NMTable<PatientListEntry>) get(FTPImportDialog.class, ftpImport, "patientTable")).setSelection(to);
			return null;
		});
		click(button(ftpImport, Symbol.Patient_List_FTP_Copy.getText()));
		File copy = new File(slot.getDir(), "flash.dat");
		for (int i = 0; i < 200 && (copy.length() < flash.length || showing(BackgroundProgressOperation.class)); i++)
			Thread.sleep(100);
		click(button(ftpImport, Symbol.Text_Ok.getText()));
		gone(ftpImport);
		click(button(list, Symbol.Text_Cancel.getText()));
		gone(list);

		Assert.assertArrayEquals(flash, java.nio.file.Files.readAllBytes(copy.toPath()));
		Key pat = new Key(slot.getPatFile(), Key.KST.KnoZip);
		Assert.assertEquals("J2-0001", pat.getSectionZero().fieldValue("IdNo"));
		Assert.assertEquals("Remote", pat.getSectionZero().fieldValue("PatientOrigin"));
		Assert.assertEquals("0", pat.getSectionZero().fieldValue("status"));
	}

	/**
	 * The remote program, its server the given folder URL, sends the recording with a card copy
	 * of a few blocks, and the test waits (at most 20 s) for the upload, which marks the patient
	 * sent. The card copy's bytes.
	 */
	private static byte[] send(URL server) throws Exception {
		report();
		byte[] flash = new byte[3 * 512];
		for (int i = 0; i < flash.length; i++)
			flash[i] = (byte) i;
		java.nio.file.Files.write(recording.getFlashFile().toPath(), flash);
		ini().getSection("Remote", Key.SST.AddIfMissing).setField("server", server.toString());
		RemoteApplicationModel remote = new RemoteApplicationModel();
		// a model made is the idle listener: the program's model stays it
		EventQueueProxy.setIdleListener(HolterApplicationModel.model());
		((ApplicationModelWithPatient) remote).setIni(ini());
		remote.loadServerSettings();
		remote.send(recording);
		for (int i = 0; i < 200 && remote.isUploading(); i++)
			Thread.sleep(100);
		Assert.assertFalse("still uploading", remote.isUploading());
		flush();
		Assert.assertNotNull("marked sent", new PurePatient(recording.getPatientDir()).getUploadCompleteDate());
		// the send locked the patient; the other jobs change it
		recording.setLocked(false);
		recording.write();
		return flash;
	}

	/**
	 * File New makes a new patient in the first empty slot and shows its patient dialog. The card
	 * found (the lookup goes over the drives' roots, so the test hands the card folder's file on
	 * as the lookup does), the dialog copies the card's recording (its blocks up to the first
	 * block of an older recording) into the patient and takes the patient's data from the card's
	 * clerical blocks.
	 */
	@Test
	public void flashImportMakesANewPatientFromTheCard() throws Exception {
		File card = getTestOutputFile("card/flash.dat");
		card.getParentFile().mkdirs();
		byte[] image = cardImage(10, 2);
		java.nio.file.Files.write(card.toPath(), image);
		PatientListEntry first = HolterApplicationModel.model().findEmptySlot();
		try {
			Assert.assertTrue(dispatch(ECmd.CmdNew));
			final PatientDialogAnal dialog = shown(PatientDialogAnal.class);
			final Patient pat = HolterApplicationModel.model().getCurrentPatient();
			Assert.assertEquals(first.getDir(), pat.getPatientDir());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						Assert.assertTrue(dialog.flashCopy(new FlashFile(card)));
					} catch (IOException e) {
						throw new AssertionError(e);
					}
				}
			});
			for (int i = 0; i < 200 && pat.getFlashCopier() != null; i++)
				Thread.sleep(100);
			flush();
			// shown in the settings' date format (day-month-year), which the start applies
			Assert.assertEquals("01-Mar-2024", ((PatientDialog) dialog)._dateRecT.getText());
			click(button(dialog, Symbol.Text_Ok.getText()));
			gone(dialog);

			Assert.assertArrayEquals(java.util.Arrays.copyOf(image, 10 * 512), java.nio.file.Files.readAllBytes(pat.getFlashFile().toPath()));
			Sect zero = new Key(pat.getPatientFile(), Key.KST.KnoZip).getSectionZero();
			Assert.assertEquals("J2-CARD", zero.fieldValue("IdNo"));
			Assert.assertEquals("Card", zero.fieldValue("PatientNameLast"));
			Assert.assertEquals("01-Mar-2024", zero.fieldValue("DateRecorded"));
			Assert.assertEquals("R360-7", zero.fieldValue("RecorderNo"));
		} finally {
			reopenRecording();
		}
	}

	/**
	 * With cards in several drives, the card lookup asks which one: the chosen row's card.
	 */
	@Test
	public void severalCardsAskWhichOne() throws Exception {
		final List<File> cards = java.util.Arrays.asList(getTestOutputFile("d/flash.dat"), getTestOutputFile("e/flash.dat"));
		final SelectFlashFile[] select = new SelectFlashFile[1];
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				(select[0] = new SelectFlashFile(cards)).setVisible(true);
			}
		});
		shown(SelectFlashFile.class);
		onEdt(() -> {
			@SuppressWarnings("unchecked")
			NMTable<FlashFileBean> table = (NMTable<FlashFileBean>) get(SelectFlashFile.class, select[0], "table");
			table.setSelection(table.getRow(1));
			return null;
		});
		click(button(select[0], Symbol.Text_Ok.getText()));
		gone(select[0]);
		Assert.assertFalse(select[0].getCanceled());
		Assert.assertEquals(cards.get(1), select[0].getSelectedFile());
	}

	/**
	 * Initialize Flashcard of the flash variant's File menu hands the card to the card program of
	 * the work folder (the erase stand-in), and the program comes back as it was.
	 */
	@Test
	public void flashMenuZeroRunsTheCardProgram() throws Exception {
		final String title = frame.getTitle();
		final javax.swing.JMenuItem[] zero = new javax.swing.JMenuItem[1];
		Feature.FLASH_LEGACY.setActive(true);
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					Menu bar = new Menu(frame.getUICommandDispatcher(), Opt.optInstance.getMenuIniFileName());
					Opt.optInstance.setMenuOptions(bar);
					for (javax.swing.JMenuItem item : findAll(bar.getMenu(0).getPopupMenu(), javax.swing.JMenuItem.class))
						if (ECmd.CmdFlashZero.getName().equals(item.getActionCommand()))
							zero[0] = item;
				}
			});
		} finally {
			Feature.FLASH_LEGACY.setActive(false);
		}
		Assert.assertEquals(Symbol.getDefaultSymbols().findSymbol("Menu.File.Flash.Zero").getText().replace("&", ""), zero[0].getText());
		later(zero[0]::doClick);
		ended();
		Assert.assertFalse("an error shown", showing(ErrorDialog.class));
		Assert.assertEquals(title, frame.getTitle());
		Assert.assertEquals(java.awt.Frame.NORMAL, frame.getState());
	}

	/**
	 * A recorder card of the SD360 kind: a block of clerical data, three blocks of patient data
	 * (not encrypted), then data blocks to the given count, each with the recording's id, then
	 * blocks left from an older recording.
	 */
	static byte[] cardImage(int blocks, int older) {
		java.nio.ByteBuffer card = java.nio.ByteBuffer.allocate((blocks + older) * 512).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		card.putInt(0, 512).put(4, (byte) 32);
		putText(card, 5, "start_date=03/01/2024\nstart_time=08:00:00\nserial_number=R360-7\n");
		String patient = "[Pat.0]\nIdNo=J2-CARD\nPatientNameLast=Card\nPatientNameFirst=Pat\n";
		for (int b = 1; b < 4; b++) {
			card.putInt(b * 512, 512).put(b * 512 + 4, (byte) 41);
			card.put(b * 512 + 507, (byte) b);
		}
		putText(card, 512 + 5, patient);
		card.putShort(512 + 441, (short) patient.length());
		for (int b = 3; b < blocks + older; b++) {
			if (b > 3) {
				card.putInt(b * 512, 512).put(b * 512 + 4, (byte) 42);
				for (int i = 10; i < 466; i++)
					card.put(b * 512 + i, (byte) (b + i));
			}
			card.putInt(b * 512 + 466, b < blocks ? 7 : 6);
		}
		return card.array();
	}

	private static void putText(java.nio.ByteBuffer b, int at, String text) {
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < t.length; i++)
			b.put(at + i, t[i]);
	}

	/**
	 * The recording as received from remote user "clinic", and its report printed.
	 */
	private static byte[] report() throws Exception {
		byte[] pdf = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);
		java.nio.file.Files.write(recording.getReportPDFFile().toPath(), pdf);
		recording.sectionZero().setField("RemoteUser", "clinic");
		recording.sectionZero().setField("IdNo", "J2-0001");
		recording.write();
		return pdf;
	}

	private static Ini ini() {
		return HolterApplicationModel.model().ini();
	}

	/**
	 * The patient list as the Open command shows it, with the plugins of the ini file as they
	 * load in a licensed start: a start that ends at the licence check loads them unlicensed.
	 */
	private static Window openPatientList() throws Exception {
		((List<?>) get(Ini.class, ini(), "plugins")).clear();
		call(Ini.class, ini(), "loadPlugins");
		later(() -> {
			// what the list's poll has read meanwhile
			for (PatientListEntry e : HolterApplicationModel.model().getPatientList())
				e.updateCache();
			frame.getUICommandDispatcher().cmd(ECmd.CmdOpen);
		});
		return shown(ListPatientDialog.class);
	}

	private static boolean showing(Class<? extends Window> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return true;
		return false;
	}
}
