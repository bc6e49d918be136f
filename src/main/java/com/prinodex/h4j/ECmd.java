/*
 * Enumerates commands, each keyed by a name string such as "menu.file.open" and carrying two
 * Feature values that getOnFeature and getOffFeature return. getCommand maps a name string back to
 * its constant by scanning values() in declaration order, and returns CmdNone when nothing
 * matches. Constructor chaining fills in the defaults: entries built with one argument get
 * ALWAYS_ON and ALWAYS_OFF.
 */
package com.prinodex.h4j;

import com.prinodex.share.Feature;

public enum ECmd {
	CmdExit("menu.file.exit"),
	CmdInfo("menu.file.info"),
	CmdOpen("menu.file.open"),
	/**
	 * Three-argument entries pass null as the on feature, so it stays ALWAYS_ON, and set only the
	 * off feature.
	 */
	CmdPreview("menu.file.preview", null, Feature.EDIT_MODE),
	CmdNew("menu.file.new", null, Feature.EDIT_MODE),
	CmdPrefer("menu.file.prefer", null, Feature.EDIT_MODE),
	CmdFlashZero("menu.file.flash.zero", null, Feature.EDIT_MODE),
	CmdFlashFind("menu.file.flash.find"),
	CmdBin("menu.review.bin.check", Feature.REVIEW_BINS), 
	CmdSig( "menu.review.sig.check", Feature.REVIEW_CRITICAL_EVENTS), 
	CmdEcg("menu.review.ecg.check"),
	CmdVerbal("menu.review.verbal.check"), 
	CmdPage("menu.review.page.check"),
	CmdSup("menu.review.sup.check", Feature.REVIEW_SUPERIMPOSITION),
	CmdTrend("menu.review.trnd.check"),
	CmdHour("menu.review.hour.check"), 
	CmdReport("menu.review.report.check"),
	CmdUpdate("menu.review.update", Feature.REVIEW_UPDATE),
	CmdHRVScatter("menu.hrv.scatter"),
	CmdHRV3d("menu.hrv.3d"),
	CmdHRVCirc("menu.hrv.circ"),
	CmdHRVTime("menu.hrv.time"),
	CmdHRVTable("menu.hrv.table"),
	CmdHRV24("menu.hrv.24"), 
	Cmd12Strips("menu.12.strips", Feature.LEAD_12_STRIPS),
	Cmd12Graph("menu.12.graph", Feature.LEAD_12_TRENDS_AND_GRAPHS),
	Cmd12Trends("menu.12.trends", Feature.LEAD_12_TRENDS_AND_GRAPHS),
	CmdSetWhat("menu.settings.setwhat"), 
	CmdSetHow("menu.settings.sethow"),
	CmdSetOxi("menu.settings.setoxi"),
	CmdSetScan("menu.settings.setscan"),
	CmdSetSpec("menu.settings.setspec", Feature.SPEC_LEGACY), 
	CmdSetRes("menu.settings.setres"),
	CmdOptions("menu.help.options"),
	CmdBundle("menu.help.createdebugbundle"),
	CmdAbout("menu.help.about"),
	CmdOxiSettings("menu.file.oxi.settings"), 
	CmdPrintReview("menu.print.review"),
	CmdPrintScreen("menu.print.screen", null, Feature.EDIT_MODE),
	CmdPrintStrips("menu.print.strips"),
	CmdMedFind("menu.medtronic.find", Feature.ANNO_LEGACY),
	CmdMedDeviceLog("menu.medtronic.devicelog", Feature.ANNO_LEGACY),
	CmdMedAnnotation("menu.medtronic.annotation", Feature.ANNO_LEGACY),
	CmdMedEditEx("menu.medtronic.editex", Feature.ANNO_LEGACY),
	CmdInvert("menu.invert"),
	CmdReanalyze("menu.reanalyze", Feature.REVIEW_SHORTEN_ANALYSIS_TIME),
	CmdCal("menu.review.cal.check", Feature.REVIEW_CALIBRATION),
	CmdMagicVortex("menu.file.magicvortex"),
	CmdNone("nothing");
	
	private String name;
	/**
	 * These defaults stay unless a constructor overwrites them; only the three-argument
	 * constructor ever changes offWhen.
	 */
	private Feature onWhen = Feature.ALWAYS_ON, offWhen = Feature.ALWAYS_OFF;

	ECmd(String name) {
		this(name, Feature.ALWAYS_ON);
	}
	
	ECmd(String name, Feature onWhen, Feature offWhen) {
		this(name, onWhen);
		this.offWhen = offWhen;
	}

	ECmd(String name, Feature onWhen) {
		this.name = name;
		// A null onWhen leaves the ALWAYS_ON default in place rather than storing null.
		if (onWhen != null)
			this.onWhen = onWhen;
	}
	
	public Feature getOnFeature() {
		return onWhen;
	}
	
	public Feature getOffFeature() {
		return offWhen;
	}

	
	public String getName() {
		return name;
	}

	/**
	 * Each constant's name is compared with equals, so a null or unknown string matches nothing
	 * and yields CmdNone. The string "nothing" also yields CmdNone, because that is CmdNone's own
	 * name.
	 */
	public static ECmd getCommand(final String command) {
		ECmd[] cs = ECmd.values();
		for (int ind = 0; ind < cs.length; ind++) {
			if (cs[ind].getName().equals(command)) {
				return cs[ind];
			}
		}
		return ECmd.CmdNone;
	}

}
