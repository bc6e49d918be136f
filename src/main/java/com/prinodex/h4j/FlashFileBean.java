/*
 * Formats a file's length and its volume's total space as short sizes with a B, kB, MB or GB
 * suffix.
 */
package com.prinodex.h4j;

import java.io.File;

public class FlashFileBean extends com.prinodex.h4j.FileBean {
	
	static enum Suffix {B, kB, MB, GB};

	public FlashFileBean(File file) {
		super(file);
		this.file = file;
	}
	
	public String getDriveSize() {
		return formatSize(file.getTotalSpace());
	}

	public String getSize() {
		return formatSize(file.length());
	}

	private String formatSize(long size) {
		int iSuffix = 0;
		float length;
		// Divides by 1024 while the value is above 1024, stopping at GB: 1536000 becomes 1500 kB,
		// then 1.46 MB, shown as "1.5 MB".
		for (length = size; length > 1024 && iSuffix < Suffix.GB.ordinal(); length /= 1024, iSuffix++ );
		Suffix suffix = Suffix.values()[iSuffix];
		if (length < 10) {
			return String.format("%.1f %s", length, suffix);
		} else {
			return String.format("%.0f %s", length, suffix);
		}
	}
	
}
