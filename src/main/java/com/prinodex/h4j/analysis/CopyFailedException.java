/*
 * Unchecked exception for a failed copy, carrying the file involved.
 */
package com.prinodex.h4j.analysis;

import java.io.File;

public class CopyFailedException extends RuntimeException {

	File file;
	
	public CopyFailedException(String message, File file) {
		super(message);
		this.file=file;
		
	}
	
	public CopyFailedException(File file,String message, Exception cause) {
		super(message,cause);
		this.file=file;
		
	}

	public File getFile() {
		return file;
	}
	
	

}
