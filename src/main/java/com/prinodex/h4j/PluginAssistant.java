/*
 * Builds Swing actions for patient-list plugins and keeps them enabled or disabled to match the
 * rows selected in the patient table. getAction wraps a plugin in an action suited to its
 * interface and files it under the plugin's patient-slot requirement and, when needed, its
 * single-selection requirement. The selection listener registered in the constructor calls
 * configureEnabledState on every selection change, which toggles each filed action. Running an
 * action either cycles the model's current patient through the selection or hands each selected
 * entry straight to the plugin.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.plugins.HolterPlugins;
import com.prinodex.h4j.plugins.ListPatientActionPlugin;
import com.prinodex.h4j.plugins.ListPatientPlugin;
import com.prinodex.h4j.plugins.PatientEntryProcessor;
import com.prinodex.h4j.plugins.PatientProcessor;
import com.prinodex.h4j.plugins.PatientSelectionCount;
import com.prinodex.share.NMAction;
import com.prinodex.share.NMButton;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.S;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.NMTable;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class helps keep track of the plugins that need to be enabled or disabled depending on decisions about how many patients are selected and so forth.
 */
public class PluginAssistant {
	private javax.swing.JDialog dialog;
	private com.prinodex.ui.NMTable<PatientListEntry> table;
	private HolterApplicationModel model;

	/**
	 * Actions are grouped by the plugin's slot requirement; getAction puts an action into at most
	 * one of these three lists, and configureEnabledState drives each list from a different flag.
	 */
	private List<NMAction> emptySlotList = new ArrayList<NMAction>();
	private List<NMAction> actualPatientList = new ArrayList<NMAction>();
	private List<NMAction> hasReportList = new ArrayList<NMAction>();

	/**
	 * Holds actions whose plugin needs exactly one selected row; they are forced off after the
	 * slot-based pass whenever the selection size is not one.
	 */
	private List<NMAction> singleSelectionOnly = new ArrayList<NMAction>();

	public PluginAssistant(JDialog dialog, com.prinodex.ui.NMTable<PatientListEntry> table) {
		this.dialog = dialog;
		this.table = table;
		// The cast fails with ClassCastException unless the shared model is a
		// HolterApplicationModel.
		model = (HolterApplicationModel) ApplicationModelWithPatient.model();
		setupSelectionListener();
	}

	private void setupSelectionListener() {
		table.addSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				configureEnabledState();
			}
		});
	}

	public NMButton getButton(ListPatientPlugin plugin) {
		return new NMButton(getAction(plugin));
	}

	/**
	 * Each call creates and records a new action, so calling it twice for one plugin yields two
	 * separately tracked actions. The enabled state is not set here; it changes on the next
	 * selection event or an explicit configureEnabledState call.
	 */
	public NMAction getAction(ListPatientPlugin plugin) {
		NMAction action = getActionInternal(plugin);
		
		switch (HolterPlugins.getPatientSlotRequirement(plugin)) {
		case EMPTY:
			emptySlotList.add(action);
			break;
		case IN_USE:
			actualPatientList.add(action);
			break;
		case REPORT:
			hasReportList.add(action);
			break;
		}
		
		if (HolterPlugins.getSelectionRequirement(plugin) == PatientSelectionCount.SINGLE) {
			singleSelectionOnly.add(action);
		}

		return action;
	}

	/**
	 * Translate the plugins that behave a bit differently
	 * @param plugin
	 * @return NMAction for the plugin
	 */
	private NMAction getActionInternal(ListPatientPlugin plugin) {
		// The first matching interface wins, so a plugin implementing several is treated as a
		// PatientProcessor before the others.
		if (plugin instanceof PatientProcessor) {
			return getPatientProcessor((PatientProcessor) plugin);
		} else if (plugin instanceof PatientEntryProcessor) {
			return getPatientProcessor((PatientEntryProcessor) plugin);
		} else if (plugin instanceof ListPatientActionPlugin) {
			return getPatientProcessor((ListPatientActionPlugin) plugin);
		} else {
			throw new RuntimeException("Can't handle plugin " + plugin);
		}
	}

	private NMAction getPatientProcessor(final ListPatientActionPlugin plugin) {
		return new NMAction(plugin.getDisplaySymbol()) {
			public void actionPerformed(ActionEvent e) {
				plugin.perform();
			}
		};
	}

	private NMAction getPatientProcessor(final PatientProcessor plugin) {
		// The ini is fetched once when the action is built and reused on every click.
		final Ini ini = HolterApplicationModel.model().ini();
		
		return new NMAction(plugin.getDisplaySymbol()) {
			public void actionPerformed(ActionEvent e) {
				// A null message means no confirmation is asked; declining stops before anything
				// changes.
				String message = plugin.getConfirmationMessage(ini);
				
				if (message != null && !YesOrNoUtil.ask(message, false)) {
					return;
				}
				
				// Each selected entry becomes the model's current patient in turn so process
				// receives a full patient; the entry that was current beforehand is restored after
				// the loop.
				PatientListEntry current = model.getCurrentPatientEntry();

				try {
					H4JFrame.instance.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					for (PatientListEntry entry : table.getSelectedObjects()) {

						// Failures are caught per entry, so one bad patient does not stop the
						// remaining ones.
						try {
							model.makeCurrentPatient(entry);
							plugin.process(ini, model.getCurrentPatient());
							entry.updateCache();
						} catch (Exception t) {
							S.err("Plugin exception ", t);
						}
						
					}
					
					model.makeCurrentPatient(current);
				} finally {
					// The wait cursor is reset in finally, so it is cleared even when an exception
					// escapes the loop or the restore.
					H4JFrame.instance.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};
	}

	private NMAction getPatientProcessor(final PatientEntryProcessor plugin) {
		final Ini ini = HolterApplicationModel.model().ini();
		
		return new NMAction(plugin.getDisplaySymbol()) {
			public void actionPerformed(ActionEvent e) {
				// Unlike the PatientProcessor path, declining shows a cancellation notice, and
				// entries go to the plugin directly without changing the current patient.
				String message = plugin.getConfirmationMessage(ini);
				if (message != null && !YesOrNoUtil.ask(message, false)) {
					JOptionPane.showMessageDialog(dialog, Symbol.Patient_List_Operation_Canceled.getText());
					return;
				}
				
				for (PatientListEntry entry : table.getSelectedObjects()) {
					
					try {
						plugin.process(ini, entry);
						entry.updateCache();
					} catch (Exception t) {
						S.err("Plugin exception ", t);
					}
					
				}
			}
		};
	}

	/**
	 * Determine whether or not the buttons should be enabled given the selection state of {@link #table}, and enable or disable them accordingly.
	 */
	public void configureEnabledState() {
		// Each flag means "any selected entry": one empty slot plus one patient with a report sets
		// all three to true.
		boolean patientExists = false;
		boolean patientEmpty = false;
		boolean patientWithReport = false;
		
		// Refresh the selection state of the buttons
		Collection<PatientListEntry> selectedObjects = table.getSelectedObjects();
		// With an empty selection all flags stay false, so every tracked action is disabled.
		boolean singleSelection = selectedObjects.size() == 1;
		for (PatientListEntry entry : selectedObjects) {
			if (entry.patientExists()) {
				patientExists = true;
				
				// Only an existing patient can count as having a report.
				if (entry.getHasReport()) {
					patientWithReport = true;
				}
			} else {
				patientEmpty = true;
			}
		}

		for (NMAction a : actualPatientList) {
			a.setEnabled(patientExists);
		}
		
		for (NMAction a : hasReportList) {
			a.setEnabled(patientWithReport);
		}
		
		for (NMAction a : emptySlotList) {
			a.setEnabled(patientEmpty);
		}
		
		// This runs last and only ever disables. With two report patients selected, a report
		// action that needs a single selection stays off.
		if (!singleSelection) {
			for (NMAction a : singleSelectionOnly) {
				a.setEnabled(false);
			}
		}
	}
}
