/*
 * Drives the menu commands on the analysed recording and reads each result back from what was
 * stored rather than from the dialog. The hour table and its Edit and Zero dialogs are checked
 * against the hour file, and Invert against the patient key reread from disk. Update must re-run
 * analysis, and Reanalyze must refuse and leave the requested length alone. Each dialog is opened
 * through its command, driven on the event thread, and shut down at the end of its test.
 */
package com.prinodex.h4j;

import com.prinodex.share.ErrorDialog;
import com.prinodex.share.Key;
import com.prinodex.share.LEin;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.test.WithRecordingTestBase;

import java.io.File;

import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.Assert;
import org.junit.Test;

/**
 * The hour tables and their edit dialogs, channel inversion, update and re-analysis, run through
 * the menu commands on the fixture's analysed three-minute recording (one hour record).
 */
public class AnalysisJobsTest extends WithRecordingTestBase {

	@Test
	public void hourTableShowsTheHourFile() throws Exception {
		IntervalTablesDialog d = hourTable();
		JTable t = d._table;
		Assert.assertEquals("Min HR", t.getColumnName(0));
		// the hour, then the totals
		Assert.assertEquals(2, t.getRowCount());
		for (int row = 0; row < 2; row++) {
			// With a single hour, the hour row and the totals row hold the same values; column 3
			// holds the 180 beats of the three minutes.
			Assert.assertEquals(MINUTE_HR[0], t.getValueAt(row, 0));
			Assert.assertEquals(MINUTE_HR[1], t.getValueAt(row, 1));
			Assert.assertEquals(180, t.getValueAt(row, 3));
		}
		close(d);
	}

	@Test
	public void hourEditStoresTheHour() throws Exception {
		final IntervalTablesDialog d = hourTable();
		later(() -> d.action1(d._edit));
		final HourEdit e = shown(HourEdit.class);
		onEdt(() -> e._res.findTextControl("Hedi.HrMax").setText("90"));
		later(() -> e.ok());
		yes();
		// hour() rereads record 0 from the hour file, so 90 proves the edit was stored; the
		// table's column 2 proves the table was refreshed.
		Assert.assertEquals(90, hour()._hrMax);
		Assert.assertEquals("90", "" + d._table.getValueAt(0, 2));
		// The edit leaves no S_Hour section in the patient key.
		Assert.assertNull(recording.key().getSection(HourEdit.S_Hour, Key.SST.AllowNullResult));
		close(d);
	}

	@Test
	public void hourZeroClearsTheTickedCounts() throws Exception {
		HourFile.R r = hour();
		r._pauses = 5;
		r._vpbPr = 2;
		// Pauses and pairs are seeded and stored first, so the Zero dialog has one count to clear
		// and one to keep.
		recording.getHourFile().put(0, r, r._bigRunTot);
		final IntervalTablesDialog d = hourTable();
		later(() -> d.action1(d._zero));
		final HourZero z = shown(HourZero.class);
		onEdt(() -> {
			z._res.findCheckBoxControl("Hedi.Pauses").setSelected(true);
			z.ok();
		});
		r = hour();
		Assert.assertEquals(0, r._pauses);
		// Pairs were not ticked, so they survive.
		Assert.assertEquals(2, r._vpbPr);
		// the total is rebuilt from its parts: a pair counts twice
		Assert.assertEquals(4, r._vpbTot);
		close(d);
	}

	@Test
	public void invertStoresTheChannels() throws Exception {
		later(() -> frame.getUICommandDispatcher().cmd(ECmd.CmdInvert));
		final Invert d = shown(Invert.class);
		onEdt(() -> {
			d._t1.setValueAt(Boolean.TRUE, 0, 0);
			d.ok();
		});
		Key stored = new Key(recording.fname());
		// A new Key read from the recording's file proves Invert wrote to disk; the field holds
		// one flag per channel, with only the first set.
		Assert.assertEquals("1 0 0", stored.getSectionZero().fieldValue("Invert"));
		Assert.assertTrue(recording.getInvert()[0]);
	}

	@Test
	public void updateReprocessesTheRecording() throws Exception {
		File hist = new File(recording.getPatientDir(), "hist.001");
		// The histogram is deleted first, so the file read below can only be the one Update wrote.
		hist.delete();
		int status = recording.getStatus();
		Assert.assertTrue(dispatch(ECmd.CmdUpdate));
		Assert.assertEquals(status + 1, recording.getStatus());
		Assert.assertTrue(recording.isAnalyzed());
		// the RR histogram of the saved results: 179 normal beats one second (180 samples) apart
		LEin in = new LEin(hist.getPath());
		// The file is read as rows of 450 ints of 4 bytes each, so the row count is length / 4 /
		// 450; the row index is the beat label.
		int[][] h = new int[(int) (hist.length() / 4 / 450)][450];
		for (int[] row : h)
			for (int i = 0; i < row.length; i++)
				row[i] = in.readInt();
		in.close();
		Assert.assertEquals(179, h[com.prinodex.share.Morph.Norm.label()][90]);
	}

	@Test
	public void reanalyzeWantsTheCursorAfterFifteenMinutes() throws Exception {
		// The requested tape time is read before and after, to show that the refusal leaves it
		// unchanged.
		String req = recording.sectionZero().fieldValue("TapeTimeReq", com.prinodex.share.Sect.EFieldReturnBehavior.Fake);
		later(() -> frame.getUICommandDispatcher().cmd(ECmd.CmdReanalyze));
		final ErrorDialog e = shown(ErrorDialog.class);
		// Compared with the symbol's own text rather than a literal.
		Assert.assertEquals(Symbol.ensureSymbol("Err.Reanalyze.TooSmall").getText(), find(e, JTextArea.class).getText());
		onEdt(() -> e.dispose());
		Assert.assertEquals(req, recording.sectionZero().fieldValue("TapeTimeReq", com.prinodex.share.Sect.EFieldReturnBehavior.Fake));
		Assert.assertTrue(recording.isAnalyzed());
	}

	private static IntervalTablesDialog hourTable() throws Exception {
		Assert.assertTrue(dispatch(ECmd.CmdHour));
		// CmdHour installs the table as the root view's component, which is where it is read back
		// from.
		return (IntervalTablesDialog) ApplicationView.getRoot().getComponent();
	}

	/** The hour record, as stored. */
	private static HourFile.R hour() {
		// get(0) loads record 0 as the file's current record, which r() then returns.
		recording.getHourFile().get(0);
		return recording.getHourFile().r();
	}

	private static void close(final IntervalTablesDialog d) throws Exception {
		// shutdown runs on the event thread, where the dialog's Swing state lives.
		onEdt(() -> d.shutdown());
	}
}
