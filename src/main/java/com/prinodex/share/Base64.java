/*
 * Wraps the JDK MIME codec, so encoded key text is split into lines and decoding tolerates those
 * breaks.
 */
package com.prinodex.share;

/**
 * Base64 text for key material; the work is done by java.util.Base64.
 */
public class Base64 {
	private Base64() {
	}

	/**
	 * Lines of 76 characters, broken by '\n'.
	 */
	public static String encodeBytes(byte[] bytes) {
		// The last line gets no trailing break.
		return java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(bytes);
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
