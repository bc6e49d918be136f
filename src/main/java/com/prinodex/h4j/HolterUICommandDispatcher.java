/*
 * Routes menu and toolbar commands to dialogs, views, printing, reanalysis and the external
 * spectral viewer. The enum-based cmd is the central switch. The string overload finds a command
 * by name and passes its index on. The _recurse flag is set while a command runs and cleared in
 * finally, so a second command cannot start during that time; it is handed to the toolbar as a
 * button press instead.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.h4j.analysis.AnalSave;
import com.prinodex.h4j.analysis.PatientDialogAnal;
import com.prinodex.share.ErrorDialog;
import com.prinodex.share.NEMMainFrame;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.Rectangle;
import java.io.File;

import javax.swing.SwingUtilities;

public class HolterUICommandDispatcher extends UICommandDispatcher {

	/**
	 * Map of 12-lead commands indexes.
	 */
	static final int L12[] =
	{ ECmd.Cmd12Strips.ordinal(),
		ECmd.Cmd12Trends.ordinal(),
		ECmd.Cmd12Graph.ordinal(),
	};

	/**
	 * Menu command.
	 *
	 * @param ind - command
	 * @param isFatal - report an unknown command as fatal
	 */
	@Override
	boolean cmd( final ECmd ind, final boolean isFatal) {
		if( ind == null) return false;

		boolean Result = true;

		// A command runs only when no dispatch is in progress and either the dispatcher is ready
		// or no toolbar exists. Otherwise, if a toolbar exists, the button with the command's name
		// is pressed instead, and false is returned.
		if( !_recurse && (_ready || (HolterToolbar.instance == null))) {
			_recurse = true;
			try {
				// Check for autoscan set.
				if( Graph.auto())
					Graph.setAuto( false);

				final ApplicationModelWithPatient model = ApplicationModelWithPatient.model();
				final Patient currentPatient = model.getCurrentPatient();

				switch( ind) {
				case CmdAbout:
					about();
				break;

				case CmdExit:
					H4JFrame.instance.exit();
				break;
				case CmdOxiSettings:
					new SetOxi(currentPatient);
					break;
				case CmdPrefer:
					 new PreferencesDialog(model);
					break;
				case CmdInvert:
					Invert.run();
					break;
				case CmdSetWhat:
					new SetWhat(currentPatient);
				break;

				case CmdSetHow:
					new SetHow(currentPatient);
				break;

				case CmdSetRes:
					new SetRes(currentPatient);
				break;

				case CmdSetScan:
					new ScanningCriteriaSettingsDialog(currentPatient);
				break;

				case CmdSetSpec:
					new SetSpec(currentPatient);
				break;

				case CmdSetOxi:
					new SetOxi(currentPatient);
				break;

				case CmdOptions:
					NEMMainFrame.instance().showAboutBox( true);
				break;

				case CmdBundle:
					createDebugBundle();
				break;

				case CmdCal:
				case CmdReport:
				case Cmd12Graph:
				case Cmd12Strips:
				case Cmd12Trends:
				case CmdBin:
				case CmdEcg:
				case CmdHour:
				case CmdPage:
				case CmdHRVScatter:
				case CmdSig:
				case CmdSup:
				case CmdTrend:
					// Cmd12Strips always opens. The other views open only when the lead file is
					// not XML. The view is added later on the event thread, after _recurse has
					// been cleared.
					if( ((ind == ECmd.Cmd12Strips) || !currentPatient.getLeadFile().isXML()))
					{
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ApplicationView.getRoot().add( ind, false );
							}
						});
						break;
					}
				break;

				case CmdHRV24:
				case CmdHRV3d:
				case CmdHRVCirc:
				case CmdHRVTable:
				case CmdHRVTime:
					spectral( ind);
				break;

				case CmdPrintScreen:
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Tick.t.setPrint();
						}
					});
					break;

				case CmdPrintReview:
					ApplicationView.getRoot().printReview();
					break;
				case CmdPrintStrips:
					new PrStrips();
					break;

				case CmdUpdate:
					reprocess( currentPatient);
				break;

				case CmdReanalyze:
					Anal.reanalyze( currentPatient);
				break;

				case CmdMedFind:
				case CmdMedDeviceLog:
				case CmdMedAnnotation:
				case CmdMedEditEx:
					Ann.cmd( ind);
					break;

				case CmdVerbal:
					new RichVerbalSummaryDialog( currentPatient);
					break;
				case CmdInfo:
					PatientDialogAnal.run();
				break;

				case CmdOpen: {
					new ListPatientDialog( H4JFrame.instance(), (HolterApplicationModel) model);
				} break;

				// Clears _recurse before the new-patient flow starts, so commands issued while it
				// runs are neither blocked nor redirected to the toolbar.
				case CmdNew: {
					// open new patient

					_recurse = false;
					NP.newPat();
				} break;

				case CmdPreview: {
					File autoFind = NP.autoFind();
					if( autoFind != null)
						Preview.run( new ClericInfo( autoFind, new File( S.tmpDir())));
				} break;

				case CmdFlashZero:
					erase();
					break;

				// Commands without a case here return false. With isFatal set, the unknown command
				// is also reported as fatal.
				default:
					Result = false;
					if( isFatal) S.fatal( "Unknown command: " + ind);
				break;
				}
			} finally {
				_recurse = false;
			}
			return Result;
		} else if( HolterToolbar.instance != null) {
			HolterToolbar.instance.press( ind.getName(), false);
		}

		return Result = false;
	}

	private void createDebugBundle() {
		ErrorDialog.createDebugBundle( null, new Throwable(), true);
	}

	/**
	 * Reprocesses the patient, then adds the view of the previously run command again.
	 */
	private void reprocess( final Patient currentPatient) {
		Anal.reprocess( currentPatient);
		final RootWindowManager root = ApplicationView.getRoot();
		final ECmd prevCmd = root.getPreviousCommand();
		root.add( prevCmd, false);
	}
	/**
	 * Scans all ECmd values for the one whose name equals cmd. An unknown name is reported as
	 * fatal. The found index goes to the index-based overload.
	 */
	@Override
	public boolean cmd( final String cmd, final boolean isFatal) {
		ECmd[] cmds = ECmd.values();
		int ind = 0;
		for( ; (ind < cmds.length) && !cmds[ind].getName().equals( cmd); ind ++) { }
		if( ind >= cmds.length) S.fatal( "Unknown command: " + cmd);
		return cmd( ind, isFatal);
	}
	/**
	 * Run HRV Spectral viewer if OK.
	 */
	void spectral( final ECmd cmd) {
		// Nothing runs unless AnalSave.spectral accepts the current patient.
		if( !AnalSave.spectral( ApplicationModelWithPatient.model().getCurrentPatient(), 1)) return;
		int spec_type;
		String spec_menu;
		// Maps the command to the viewer's display type and the key suffix of its menu label.
		// CmdHRV3d and any other command give type 0 with the 3d label.
		switch( cmd) {
		case CmdHRV24:
			spec_type = 4;
			spec_menu = "24";
			break;

		case CmdHRVCirc:
			spec_type = 1;
			spec_menu = "Circ";
			break;

		case CmdHRVTable:
			spec_type = 3;
			spec_menu = "Table";
			break;

		case CmdHRVTime:
			spec_type = 2;
			spec_menu = "Time";
			break;

		case CmdHRV3d:  // fallthrough
		default:
			spec_type = 0;
			spec_menu = "3d";
			break;
		}
		final Rectangle r = S.getTopFrame().getBounds();
		// The first four values come from the top frame's bounds. For example, a frame at x 0 with
		// width 1000 gives 10 first and 985 third. The display type, the quoted menu label and a
		// trailing 1 follow.
		final String opt = "" + (r.x + 10) + " " + S.hl( 2) + " " + (r.width - 15) + " " + (r.height - S.hl( 3)) + " " + spec_type + " \"" + Symbol.ensureSymbol( "Menu.HRV." + spec_menu).getText() + '"' + " " + 1;
		Exec.exec( S.getTopFrame(), Symbol.Wait_specview.getText(), S.dirWork() + "specview.exe", opt);
	}

}
