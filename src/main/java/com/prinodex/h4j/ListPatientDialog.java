/*
 * Modal Swing dialog that lists patients in a table, with plugin buttons to open, create, delete
 * or back up patients. The constructor first builds the panels, which also creates the table and
 * PluginAssistant. It then loads the list, restores persisted layout and adds the configured
 * plugins, and only after that configures their enabled state and shows itself. Activating a row
 * or pressing Open calls ok(), and apply switches the model's current patient to the selected
 * entry.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.plugins.DefaultButton;
import com.prinodex.h4j.plugins.FeatureExclusion;
import com.prinodex.h4j.plugins.HolterPlugins;
import com.prinodex.h4j.plugins.ListPatientActionPlugin;
import com.prinodex.h4j.plugins.ListPatientPlugin;
import com.prinodex.h4j.plugins.PatientEntryProcessor;
import com.prinodex.h4j.plugins.PatientSelectionCount;
import com.prinodex.h4j.plugins.PatientSlotRequirement;
import com.prinodex.h4j.plugins.PatientSlotStatus;
import com.prinodex.h4j.plugins.SelectionCount;
import com.prinodex.share.CancelButton;
import com.prinodex.share.ConditionCancelException;
import com.prinodex.share.Feature;
import com.prinodex.share.NEMDialogBase;
import com.prinodex.share.NMButton;
import com.prinodex.share.NMLogger;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.PersistanceCookie;
import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.NMTable;
import com.prinodex.ui.TableClickListener;
import com.prinodex.ui.UIPersister;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * This Dialog presents the List of Patients, using a {@link NMTable}
 * 
 */
public class ListPatientDialog extends NEMDialogBase {

	static NMLogger logger = NMLogger.getLogger(ListPatientDialog.class);

	private HolterApplicationModel model;
	private JPanel contentPanel;

	private JPanel buttonPanel;
	private JPanel pluginButtonPanel;
	private NMTable<PatientListEntry> table;

	private PluginAssistant pluginAssistant;

	private JPanel actionPluginButtonPanel;

	public ListPatientDialog(JFrame owner, HolterApplicationModel model) {
		super(owner);
		this.model = model;

		setPreferredSize(new Dimension(100, 100));

		setTitle(Symbol.Patient_List_Dialog_Title.getText());
		panels();
		table.setEditable(false);
		table.add(model.getPatientList());
		table.setSelection(model.getCurrentPatientEntry());
		PersistanceCookie cookie = model
				.getPersistanceCookie("dialog.patient.list");
		UIPersister.persist(this, cookie);
		table.setPersistenceCookie(cookie.getSubcookie("table"));

		table.addClickListener(new TableClickListener<PatientListEntry>() {
			
			@Override
			public void rowActivated(PatientListEntry row,
					NMTable.Column<PatientListEntry> column) {
				ok();
			}
		});

		setModal(true);
		pack();
		// In edit mode the backup launcher and the configured list plugins are left out, as is the
		// delete button added in panels.
		if(!Feature.EDIT_MODE.isActive()){
			addPlugin(new BackupLauncher());
			for(ListPatientPlugin p : model.ini().getPlugins(ListPatientPlugin.class)){
				addPlugin(p);
			}
			// Runs after every plugin has been added, so the buttons added above are included.
			pluginAssistant.configureEnabledState();
		}
		
		// Keeps the selected row scrolled into view when the dialog is first shown and whenever it
		// is resized.
		addComponentListener(new ComponentListener() {
			
			@Override
			public void componentShown(ComponentEvent e) {
				table.scrollSelectionVisible();
			}
			
			@Override
			public void componentResized(ComponentEvent e) {
				table.scrollSelectionVisible();
			}
			
			// no scrolling on move or hide
			@Override public void componentMoved(ComponentEvent e) {}
			@Override public void componentHidden(ComponentEvent e) {}
		});
		// setVisible on a modal dialog blocks until the dialog closes, so the constructor returns
		// only after the user is done.
		setVisible(true);
		
		

	}
	
	/**
	 * 
	 * plugin will be added to {@link #actionPluginButtonPanel} 
	 * if instanceof {@link ListPatientActionPlugin}, otherwise to {@link #pluginButtonPanel}
	 */
	private void addPlugin(ListPatientPlugin plugin) {
		if (plugin instanceof ListPatientActionPlugin) {
			addPlugin(plugin, actionPluginButtonPanel);
		} else {
			addPlugin(plugin, pluginButtonPanel);
		}
	}

	/**
	 * add a {@link ListPatientPlugin}'s button to the provided {@link JPanel}
	 * 
	 * @param plugin plugin whose button is added
	 * @param panel target destination to receive plugin button
	 */
	private void addPlugin(ListPatientPlugin plugin, JPanel panel) {
		// Plugins rejected by HolterPlugins get no button.
		if (!HolterPlugins.isAllowed(plugin))
			return;
		// A failure while building one plugin's button is logged, and the rest of the dialog still
		// builds.
		try {
			NMButton button = pluginAssistant.getButton(plugin);
			panel.add(button);
			if (plugin.getClass().getAnnotation(DefaultButton.class) != null) {
				// Each annotated plugin replaces the previous default, so the last allowed
				// annotated plugin becomes the default button; in panels, PatientOpen is added
				// after PatientNew.
				getRootPane().setDefaultButton(button);
			}
		} catch (Throwable t) {
			logger.error("Exception initializing plugin " + plugin, t);
			t.printStackTrace();
		}

	}

	/**
	 * Plugin buttons sit on the right before the fixed buttons, and action plugins sit on the
	 * left. pluginAssistant must exist before any addPlugin call, because addPlugin asks it for
	 * buttons.
	 */
	private void panels() {
		setLayout(new BorderLayout());
		contentPanel = new JPanel(new BorderLayout());
		buttonPanel = new JPanel();
		JPanel buttonContainerPanel = new JPanel(new BorderLayout());
		JPanel buttonRightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		table = new NMTable<PatientListEntry>(PatientListEntry.class,
				"Patient.List.Col.");
		contentPanel.add(table, BorderLayout.CENTER);

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		pluginAssistant = new PluginAssistant(this, table);
		pluginButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		actionPluginButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		add(contentPanel, BorderLayout.CENTER);
		add(buttonContainerPanel, BorderLayout.SOUTH);

		buttonRightPanel.add(pluginButtonPanel);
		buttonRightPanel.add(buttonPanel);
		
		buttonContainerPanel.add(buttonRightPanel, BorderLayout.EAST);
		buttonContainerPanel.add(actionPluginButtonPanel, BorderLayout.WEST);
		
		if(!Feature.EDIT_MODE.isActive()){
			addPlugin(new ListPatientDeleteAction(), buttonPanel);
		}
		addPlugin(new PatientNew(),buttonPanel);
		addPlugin(new PatientOpen(), buttonPanel);
		// Cancel is a plain button with this dialog as its action listener, not a plugin.
		addButton(new CancelButton());
	}

	private void addButton(JButton jButton) {
		jButton.addActionListener(this);
		buttonPanel.add(jButton);

	}

	@Override
	protected boolean apply() {
		PatientListEntry entry = table.getSelectedRow();
		// Any open patient dialog is closed before the current patient changes.
		if (PatientDialog.patDlgSingleton != null)
			PatientDialog.patDlgSingleton.close();
		try {
			ApplicationModelWithPatient.model().makeCurrentPatient(entry);
		} catch (ConditionCancelException e) {
			logger.debug("File " + entry + " is already locked");
			return false;
		}
		return true;
	}

	@PatientSlotRequirement( value=PatientSlotStatus.IN_USE )
	@DefaultButton
	class PatientOpen implements ListPatientActionPlugin {
		@Override
		public void perform() {
			ok();
		}

		@Override
		public ISymbol getDisplaySymbol() {
			return Symbol.Text_Open;
		}
	}

	@PatientSlotRequirement( value=PatientSlotStatus.EMPTY )
	@SelectionCount( PatientSelectionCount.SINGLE)
	@FeatureExclusion( Feature.EDIT_MODE )
	@DefaultButton
	class PatientNew implements PatientEntryProcessor{
		@Override
		public ISymbol getDisplaySymbol() {
			return Symbol.Text_New;
		}
		@Override
		public void process(Ini ini, PatientListEntry entry) {
			NP.newPat(entry);
			cancel();
		}
		@Override
		public String getConfirmationMessage(Ini ini) {
			return null;
		}
	}

	@PatientSlotRequirement( value=PatientSlotStatus.ANY)
	class BackupLauncher implements ListPatientActionPlugin {
		@Override
		public void perform() {
			Patient p = ApplicationModelWithPatient.model().getCurrentPatient();
			p.close();
			Exec.jexec(ListPatientDialog.this, Symbol.Wait_back.getText(), "back", null);
			p.open();
		}
		@Override
		public ISymbol getDisplaySymbol() {
			return Symbol.Patient_List_Backup;
		}
	}
}
