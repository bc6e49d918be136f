/*
 * Builds an MDialog from a text UI description bound to a key file. It checks that the controls
 * load the file's values and that apply writes changed values back. It also checks that apply
 * refuses input that breaks a field's spec and then leaves the file as it was.
 */
package com.prinodex.share;

import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Assert;
import org.junit.Test;

public class MDialogTest {
	/** Two text fields and a check box on the unnamed section of the key, OK and Cancel. */
	static final String[] Dlg = {
		"Title = Text.Ok",
		"Field = 2 1 12 1 xtext - $p.Analyst 20,r3",
		"Field = 2 +.5 12 1 xtext - $p.HRateTachy 5,n",
		"Field = 2 +.5 12 1 xcheck - $p.ProcAutoChanSelect",
		"Field = 0 +1 e 2.2 Border - -",
		"Field = 10 --.2 10 1 Button Ok $Text.Ok",
		"Field = +.5 +0 10 1 Button Can $Text.Cancel",
	};

	@Test
	public void testDialogReadsValidatesAndWritesKey() throws Exception {
		// A temporary key file holding the three fields that the description's $p. entries name.
		File f = File.createTempFile("mdialog", ".ini");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("Analyst = Smith\nHRateTachy = 120\nProcAutoChanSelect = 1\n");
		w.close();

		MDialog dlg = new MDialog((Frame) null);
		// The description's fields are bound to section zero of the key read from f, so the
		// controls start with the file's values.
		dlg.defaultPanel(new UIDescription(Dlg), new Key(f));
		JTextField analyst = dlg._res.findTextControl(".Analyst");
		JTextField tachy = dlg._res.findTextControl(".HRateTachy");
		JCheckBox auto = dlg._res.findCheckBoxControl(".ProcAutoChanSelect");
		Assert.assertEquals("Smith", analyst.getText());
		Assert.assertEquals("120", tachy.getText());
		Assert.assertTrue(auto.isSelected());
		// The OK button must be the root pane's default button, the one Enter presses.
		Assert.assertSame(dlg._res.getOKButton(), dlg.getRootPane().getDefaultButton());

		tachy.setText("150");
		auto.setSelected(false);
		// apply returns true and writes to the file; a fresh Key read of f shows the change, with
		// the cleared box stored as "0".
		Assert.assertTrue(dlg.apply());
		Sect s = new Key(f).getSectionZero();
		Assert.assertEquals("150", s.fieldValue("HRateTachy"));
		Assert.assertEquals("0", s.fieldValue("ProcAutoChanSelect"));

		// A non-numeric rate makes apply return false.
		tachy.setText("15x");
		Assert.assertFalse(dlg.apply());
		tachy.setText("160");
		// The rate is valid again, but a two-character analyst name also makes apply return false.
		analyst.setText("Sm");
		Assert.assertFalse(dlg.apply());
		// Nothing counts as saved, and the file still holds 150 from the first apply, not 160.
		Assert.assertFalse(MDialog.saved());
		Assert.assertEquals("150", new Key(f).getSectionZero().fieldValue("HRateTachy"));
		dlg.dispose();
	}
}
