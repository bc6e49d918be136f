/*
 * Builds two LoggedInputStream wrappers over the same byte stream; with no assertions, the test
 * passes as long as neither constructor throws.
 */
package com.prinodex.share;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class LoggedInputStreamTest {
	@Test
	public void test(){
		NMLogger testLogger = NMLogger.getLogger(LoggedInputStreamTest.class);
		InputStream is = new ByteArrayInputStream("foo".getBytes());
		new LoggedInputStream(testLogger, "testlabel", is);
		new LoggedInputStream(testLogger, "testlabel", is);
	}
}
