/*
 * Checks that a shell script in a folder whose name contains a space runs with exit code 0 and
 * receives "-q -v" as two separate arguments.
 */
package com.prinodex.share;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An outside program run from a work folder whose path holds a space. */
public class ExecTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void programInFolderWithSpaceGetsEachArgument() throws Exception {
		File dir = folder.newFolder("work folder");
		File prog = new File(dir, "prog.exe");
		// The script writes each argument it receives on its own line into "args" beside itself,
		// quoting the path so the space survives.
		Files.writeString(prog.toPath(), "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"$(dirname \"$0\")/args\"\n");
		prog.setExecutable(true);
		Assert.assertEquals(0, S.exec(prog.getPath(), true, "-q -v"));
		// Two lines here mean the single string was split into two arguments.
		Assert.assertEquals(Arrays.asList("-q", "-v"), Files.readAllLines(new File(dir, "args").toPath()));
	}
}
