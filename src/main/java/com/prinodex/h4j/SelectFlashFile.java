/*
 * Modal dialog that lists flash files in a table and lets the user pick one. Each file becomes a
 * FlashFileBean row; OK stays disabled until a row is selected, and apply records that row's file.
 * Callers read getCanceled and getSelectedFile after the dialog closes; the canceled flag stays
 * true unless apply ran. Window layout and table state are kept under a persistence cookie from
 * the model.
 */
package com.prinodex.h4j;

import com.prinodex.share.CancelButton;
import com.prinodex.share.NEMDialogBase;
import com.prinodex.share.OKButton;
import com.prinodex.share.PersistanceCookie;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.NMTable;
import com.prinodex.ui.UIPersister;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectFlashFile extends NEMDialogBase {

	private final JPanel contentPanel = new JPanel();
	/**
	 * Starts true, so closing the window without OK reports a cancel.
	 */
	private boolean wasCanceled = true;
	private final NMTable<FlashFileBean> table;
	private File selectedFile;
	private JButton okButton;
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			List<File> files = new ArrayList<File>();
			files.add(new File("d:\\flash.dat"));
			files.add(new File("e:\\flash.dat"));
			files.add(new File("f:\\flash.dat"));
			files.add(new File("g:\\flash.dat"));
			// The dialog takes its owner from the application view and keeps its layout in the
			// model's settings; standing alone it has no owner frame and keeps nothing. Its texts
			// come from the symbols in the working folder's lang folder.
			ApplicationModelWithPatient.setModel(new HolterApplicationModel() {
				@Override public PersistanceCookie getPersistanceCookie(String name) { return PersistanceCookie.noop; }
			});
			new ApplicationView(null, ApplicationModelWithPatient.model());
			S.lang("en");
			SelectFlashFile dialog = new SelectFlashFile(files);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public SelectFlashFile(List<File> files) {
		setModal(true);
		setTitle(Symbol.Flash_Select_Window_Title.getText());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));

		
		table = new NMTable<FlashFileBean>(FlashFileBean.class,"Flash.select.");
		// Read-only, with no row deletion or sorting, so rows stay in the order of the given
		// files.
		table.setEditable(false);
		table.setDeletableRows(false);
		table.setAllowSorting(false);
		table.add(createFiles(files));
		table.setMinimumSize(new Dimension(80, 20));
		table.addSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// OK is enabled only while a row is selected.
				okButton.setEnabled(table.getSelectedRow() != null);
			}
		});
		contentPanel.add(table, BorderLayout.CENTER);
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		{
			JButton cancelButton = new CancelButton();
			cancelButton.addActionListener(this);
			buttonPane.add(cancelButton);
		}
		{
			okButton = new OKButton();
			// Starts disabled; the selection listener turns it on.
			okButton.setEnabled(false);
			okButton.addActionListener(this);
			buttonPane.add(okButton);
			getRootPane().setDefaultButton(okButton);
		}
		table.setMinimumSize(new Dimension(30,30));
		pack();
		// Runs after pack, so the packed size is in place before the persister handles the window
		// and table.
		PersistanceCookie cookie = ApplicationModelWithPatient.model().getPersistanceCookie("dialog.flash.select");
		UIPersister.persist(this, cookie);
		table.setPersistenceCookie(cookie.getSubcookie("table"));
	}

	private List<FlashFileBean> createFiles(List<File> files) {
		List<FlashFileBean> list = new ArrayList<FlashFileBean>(files.size());
		for (File f : files)
			list.add(new FlashFileBean(f));
		return list;
	}

	@Override public void cancel() {
		// Set again here, so a cancel reports canceled even after an earlier apply.
		wasCanceled = true;
		super.cancel();
	}
	@Override
	protected boolean apply() {
		// Reads the selected row's file; OK is enabled only while a row is selected.
		selectedFile = table.getSelectedRow().file;
		wasCanceled = false;
		return true;
	}

	public boolean getCanceled() {
		return wasCanceled;
	}

	public File getSelectedFile() {
		return selectedFile;
	}

}
