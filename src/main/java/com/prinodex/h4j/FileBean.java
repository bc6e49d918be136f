/*
 * Wraps a File so that a table can show it as a row, with the path as its only column.
 */
package com.prinodex.h4j;

import java.io.File;

/**
 * A file shown as a row of an NMTable: each getter is a column.
 */
public class FileBean {

	File file;

	public FileBean(File file) {
		this.file = file;
	}

	/**
	 * The path column, which tells the rows apart.
	 */
	public String getPath() {
		return file.getPath();
	}
}
