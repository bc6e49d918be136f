/*
 * Runs KeyGeneratorFrame's batch mode in a child JVM to write a keyring and a public key file into
 * a temporary folder. It then opens the keyring with EncryptionManager and checks its own id, its
 * keys and the exported public key line.
 */
package com.prinodex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;

/**
 * Batch mode of the key generator, started as a user starts it. main ends with System.exit, so it
 * runs in a child JVM on this test's class path.
 */
public class KeyGeneratorFrameTest {

	@Test
	public void batchModeWritesKeyringThatEncryptionManagerReads() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("keygen").toFile();
		File keyring = new File(dir, "keyring.properties");
		File pub = new File(dir, "public-key.txt");
		// The child runs this JVM's java binary with this test's class path; inheritIO sends its
		// output to the test's own.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), KeyGeneratorFrame.class.getName(),
				"-batch", "-keyring-path", keyring.getPath(), "-public-key-path", pub.getPath())
				.inheritIO().start();
		// Exit code 0 is required before the files are read.
		assertEquals(0, p.waitFor());

		EncryptionManager manager = new EncryptionManager(keyring);
		String id = manager.getProperty("self");
		// The property "self" names the keyring's own id, which must be the fingerprint string of
		// its public key.
		assertEquals(EncryptionManager.keyFingerprintString(manager.getPublicKey()), id);
		assertNotNull(manager.getPrivateKey());
		// The public key file must hold exactly one line, id/public= followed by the keyring's
		// value, ending in the platform's line separator.
		assertEquals(id + "/public=" + manager.getProperty(id + "/public") + System.lineSeparator(),
				new String(java.nio.file.Files.readAllBytes(pub.toPath())));
	}
}
