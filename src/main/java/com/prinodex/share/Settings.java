/*
 * Process-wide singleton that remembers which font can draw a sample of Han text. instance()
 * creates it lazily; getChineseFont searches once and afterwards builds fonts of any requested
 * size from the cached name.
 */
package com.prinodex.share;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

/**
 * Settings of the running program that depend on the machine rather than on a patient, such as
 * the font that can draw Chinese text for the report writer.
 */
public class Settings {

	/**
	 * Created on the first instance() call; the synchronized method keeps two threads from
	 * creating two instances.
	 */
	private static Settings _instance;

	/** Han characters a font must be able to draw to count as Chinese-capable. */
	private static final String ChineseSample = "\u4e2d\u6587\u5b57";

	private String _chineseFontName;
	/**
	 * Kept separate from _chineseFontName so that a search that found nothing is not run again.
	 */
	private boolean _chineseFontSearched;

	public static synchronized Settings instance() {
		if (_instance == null) {
			_instance = new Settings();
		}
		return _instance;
	}

	/**
	 * A plain font of the given size that can draw Chinese: the logical Dialog font when it can,
	 * else the first installed font that can.
	 * 
	 * @return null when no installed font can draw Chinese
	 */
	public synchronized Font getChineseFont(int size) {
		if (!_chineseFontSearched) {
			_chineseFontSearched = true;
			// canDisplayUpTo returns -1 only when every character of the sample can be drawn.
			if (new Font(Font.DIALOG, Font.PLAIN, size).canDisplayUpTo(ChineseSample) == -1) {
				_chineseFontName = Font.DIALOG;
			} else {
				// Goes through the installed fonts in the order the environment lists them and
				// keeps the first that can draw the whole sample.
				for (Font f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
					if (f.canDisplayUpTo(ChineseSample) == -1) {
						_chineseFontName = f.getName();
						break;
					}
				}
			}
		}
		return _chineseFontName == null ? null : new Font(_chineseFontName, Font.PLAIN, size);
	}
}
