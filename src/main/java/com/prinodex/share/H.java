/*
 * Static tables of beat label codes grouped by kind, plus tests that tell artifact samples and
 * rates from real values. A label may sit in several groups; e.g. 20 is in Vpb, Pairs and Skips.
 */
package com.prinodex.share;

/**
 * Beat label groups and the artifact marks of the analysis data. Label codes: 9 Svpb, 11
 * aberrant Svpb, 12 Svpb pair, 13 Svt, 17 Vpb, 19 R on T, 20 Vpb pair, 22 Vtac, 23..25 bigeminy,
 * trigeminy, quadrigeminy, 94 early Vpb (see SigT).
 */
public final class H {

	/** Ventricular labels. */
	public static final int[] Vpb = {17, 19, 20, 22, 23, 24, 25, 94};
	/** Supraventricular labels. */
	public static final int[] Svpb = {9, 11, 12, 13};
	/** Labels that every beat of a pair carries. */
	public static final int[] Pairs = {12, 20};
	/** Labels that every beat of a run carries. */
	public static final int[] Runs = {13, 22};
	/** Labels that mark a group of beats, counted once per group. */
	public static final int[] Skips = {12, 13, 20, 22};

	/** Value of an artifact (unmeasurable) sample, as int or as the short read from a file. */
	static final int Art = 32768;

	private H() {
	}

	public static boolean isRun(int label) {
		return S.inInt(label, Runs) > -1;
	}

	public static boolean isArt(int val) {
		// (short) 32768 is -32768, so the test catches the marker both as the int 32768 and as a
		// 16-bit sample sign-extended to -32768.
		return val == Art || val == (short) Art;
	}

	/** An artifact heart rate; a rate of 0 or less has no beats to stand on. */
	public static boolean isArtHr(int hr) {
		// E.g. 0 and -5 count as artifact rates, as do 32768 and -32768; 60 does not.
		return isArt(hr) || hr <= 0;
	}
}
