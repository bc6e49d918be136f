/*
 * Holds licensing state read from registration data plus command-line adjustments, and answers
 * feature questions for the rest of the program. The two-argument constructor reads the
 * registration values in optBoard, pushes the bits into Feature and Variation, then applies
 * command-line flags, and finally installs itself as optInstance. Most is* queries read Feature
 * flags rather than fields of this object. It also picks the menu ini file, writes an options
 * report that can be shown, and prunes a menu according to features, variation and the research
 * setting.
 */
package com.prinodex.h4j;

import com.prinodex.share.CommandLineOption;
import com.prinodex.share.CommandLineProcessor;
import com.prinodex.share.Feature;
import com.prinodex.share.S;
import com.prinodex.share.Variation;
import com.prinodex.share.symbol.Symbol;

import java.awt.Component;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JMenu;

/**
 * Bit constants; Net180Oxi is NetOxi | Net180 (2 | 8 = 10), the value network() always returns.
 */
public class Opt
{ static final int
	RegRR = 2,
	RegPace = 0x4,
	RegBoard = 8,
	RegSpectrum = 16,
	RegBin = 32,    // 0x20
	RegOpt1 = 0x40,
	RegRemote = 0x80,
	RegReceive = 0x100,
	RegNetD = 0x200,
	RegOxy = 1024,
	RegTelemetry = 2048,
	RegOpt0 = 0x10000,
	Reg12Lead = 0x20000,
	NetOxi = 2,
	Net180 = 8,
	NetM2 = 0x10,
	Net180Oxi = 0xa;

	public boolean isAnno()
		{ return Feature.ANNO_LEGACY.isActive(); }

	public boolean isBin() { return Feature.BIN_LEGACY.isActive(); }

	/**
	 * True when either of the two 12-lead features is active.
	 */
	boolean is12() { 
		return Feature.LEAD_12_TRENDS_AND_GRAPHS.isActive() ||
				Feature.LEAD_12_STRIPS.isActive(); 
	}

	public boolean isRR() { return Feature.RR_LEGACY.isActive(); }

	public boolean isSpec() { return Feature.SPEC_LEGACY.isActive(); }
	public boolean isBasic() { return Feature.OXI_M2_LEGACY.isActive(); }
	/**
	 * The && short-circuits, so the current patient's oxi file is queried only when the basic
	 * feature is active.
	 */
	boolean isBasicWithOxiData() {
		return isBasic() && ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().hasData();
	}
	
	public boolean isFlash() { return Feature.FLASH_LEGACY.isActive(); }

	boolean isBoard() { return Feature.BOARD_LEGACY.isActive(); }

	boolean noBoard() { return !isBoard(); }

	public boolean isEnhanced() { return Feature.WA0_LEGACY.isActive(); }
	
	boolean isNoAccel() { return Feature.NO_ACCEL_LEGACY.isActive(); }

	boolean isRemoteRec() { return Feature.REMOTE_RECEIVE_LEGACY.isActive(); }

	int regBits()
	{ return _regBits;
	}
	
	int network() { return Net180Oxi; }

	int getDongleCustomerCode() { return _dongleCC; }

	String reg() { return _reg; }

	public int getDongleSerialNumber() { return _dongleSn; }

	/**
	 * Starts as a no-argument instance and is replaced when the two-argument constructor finishes.
	 */
	public static Opt optInstance = new Opt();
	private final String	_reg;
	private int _option;
	private int _regBits;
	private int _dongleSn;
	private int _dongleCC;

	/**
	 * Leaves serial number, customer code, registration bits and option at zero.
	 */
	Opt() {
		_reg = "whatever";
		}

	Opt(String reg, int network) {
		CommandLineProcessor argv = S.argv0();
		// Runs before argvOptions, so Feature and Variation are first set from the registration
		// bits and the command-line flags then adjust them.
		optBoard();
		_reg = " ";
		argvOptions(argv);
		// When the "zero" option is set the process exits here, so optInstance is never replaced.
		if (argv.getOption("zero").isSet()) {
			S.exec(S.dirWork() + "erase.exe", false); System.exit(0);
			}
		optInstance = this;
		}

	private void optBoard() {
		int[] dt;
		// A null result goes to the fatal call; otherwise elements 0, 1 and 2 become serial
		// number, customer code and registration bits.
		if ((dt= RGB.test()) == null) {
			S.fatal(Symbol.Internal__registration__processing__error.getText());
		}
		
		_dongleSn = dt[0];
		_dongleCC = dt[1];
		_regBits = dt[2];
		Feature.setRegBits(_regBits);
		Variation.setVariation(_regBits);
		}

	void argvOptions(CommandLineProcessor argv) {
			boolean bool = argv.getBooleanOption("debug").getValue();
			if (bool) {
				Feature.DEBUG_LOGGING.setActive(true);
				Feature.DEBUG.setActive(true);
			}
			bool = argv.getBooleanOption("log").getValue();
			if (bool) {
				Feature.DEBUG_LOGGING.setActive(true);
			}
			CommandLineOption<String> oPat= argv.getStringOption("pat");
			if (oPat.isSet()) {
				HolterApplicationModel.model().ini().setCurDir(oPat.getValue());
			}
			// Only one of le, le+, le++ and edit takes effect, in that priority; for example, with
			// both le and edit set, the variation drops to BASIC and edit mode stays off.
			bool = argv.getBooleanOption("le").getValue();
			if (bool) {
				Variation.downgradeTo(Variation.BASIC);
			}
			else {
				bool = argv.getBooleanOption("le+").getValue();
				if (bool) {
					Variation.downgradeTo(Variation.ENHANCED);
				}
				else {
					bool = argv.getBooleanOption("le++").getValue();
					if (bool) {
						Variation.downgradeTo(Variation.ENHANCED_PLUS);
					}
					else {
						bool = argv.getBooleanOption("edit").getValue();
						if (bool) {
							Feature.EDIT_MODE.setActive(true);
						}
					}
				}
			}
	}

	String getMenuIniFileName() {
		String Result;
		// Flash is checked first, so a setup with both flash and basic features gets
		// menuflash.ini.
		if (isFlash())
			Result = "menuflash.ini";
		else if (isBasic())
			Result = "menum2.ini";
		else
			Result = "menu.ini";
		return Result;
	}

	public Variation getVariation() { return Variation.getVariation(); }

	void options(boolean writeOnly) {
		String fname = S.buildFileName(S.dirWork(), "tmp/options.txt");
		try {
			// Append is false, so each call overwrites the previous report.
			FileOutputStream out= new FileOutputStream(fname, false);
			PrintWriter pw= new PrintWriter(out);
			pw.println("Version  = " + H4JFrame.Ver);
			pw.println("Status   = " + ((H4JFrame._isAlpha) ? "ALPHA" : (H4JFrame._isBeta)
					? "BETA": "Released"));
			pw.println("Sn       = " + getDongleSerialNumber());
			pw.print("Option   = " + _option);
			// The variation checks come before the flash feature, so a PRO setup is reported as
			// Pro even when flash is active.
			if (getVariation() == Variation.PRO)
				pw.print(" LX Pro ");
			else if (getVariation() == Variation.ENHANCED)
				pw.print(" LX Enhanced ");
			else if (getVariation() == Variation.ENHANCED_PLUS)
				pw.print(" LX Enhanced Plus ");
			else if (Feature.FLASH_LEGACY.isActive())
				pw.print(" LX Remote ");
			else
				pw.print(" LX Basic ");
			pw.println("\nAnno     = " + Feature.ANNO_LEGACY.isActive());
			pw.println("is0      = " + Feature.OPTION_ZERO_LEGACY.isActive());
			pw.println("Bin      = " + Feature.BIN_LEGACY.isActive());
			pw.println("OxiM2    = " + Feature.OXI_M2_LEGACY.isActive());
			pw.println("Flash    = " + Feature.FLASH_LEGACY.isActive());
			pw.println("Receive  = " + Feature.REMOTE_RECEIVE_LEGACY.isActive());
			pw.println("Board    = " + Feature.BOARD_LEGACY.isActive());
			pw.println("\n12Lead = " + Feature.LEAD_12_TRENDS_AND_GRAPHS.isActive());
			pw.println("RR       = " + Feature.RR_LEGACY.isActive());
			pw.println("Spectrum = " + Feature.SPEC_LEGACY.isActive());
			pw.println("CustCode = " + _dongleCC);
			pw.close();
		} catch (IOException e) { 
			// On a write error the method returns without showing anything.
			S.stackTrace(e, 1);
			return;
		}
		// The report is read back from the file, so the dialog shows exactly what was written.
		if( !writeOnly ){
			String[] buf = S.file2array(fname, true, true); 
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < buf.length; ++i) {
				sb.append(buf[i] + "\n");				
			}
			S.ok(sb.toString());
		}
	}

	public void setMenuOptions(Menu m) {
		// First pass: every command is checked against its own on and off features.
		for (ECmd cmd : ECmd.values()) {
			removeUnless(cmd, m);
		}

		if (!Feature.SETTINGS_MENU.isActive()) {
			m.removeSubmenu("Settings");
		}

		// Flash setups keep only the first menu and skip the later pruning.
		if (isFlash()) {
			while (m.getMenuCount()>1) m.remove(m.getMenu(1));	
		} else {
			if (!Variation.PRO.isAtLeast()) {
				m.removeItem(ECmd.CmdHRV24.getName());
				m.removeItem(ECmd.CmdHRVCirc.getName());
				m.removeItem(ECmd.CmdHRV3d.getName());
			}
			if (!HolterApplicationModel.model().ini().isResearch()) {
				m.removeItem(ECmd.CmdSetRes.getName());
			}

			// drop submenus left without any items
			for (Component comp: m.getComponents()) {
				// Runs after all item removals, so submenus emptied by any earlier step are
				// dropped too.
				if (comp instanceof JMenu) {
					JMenu subMenu= (JMenu)comp;
					int count= subMenu.getMenuComponentCount();
					if (count == 0) {
						m.remove(subMenu);
					}
				}
			}

		}
	}

	private void removeUnless(ECmd cmd, Menu m) {
		Feature onFeature= cmd.getOnFeature();
		Feature offFeature= cmd.getOffFeature();
		// An item survives only when its on feature is active and its off feature is not; an
		// active off feature removes it even when the on feature is active.
		if (offFeature.isActive() || !onFeature.isActive()) {
			m.removeItem(cmd.getName());
			}
		}
}
