/*
 * A SimpleDateFormat preset to the pattern yyyy-MM-dd HH:mm:ss in the default locale.
 */
package com.prinodex.share;

import java.text.SimpleDateFormat;

public class DateTimeFormat extends SimpleDateFormat {

	public DateTimeFormat() {
		super("yyyy-MM-dd HH:mm:ss");
	}
}
