/*
 * Checks that Active reports the node as active from System V shared memory, running Active.main
 * in a child JVM for each case. activeWith writes a temporary home whose sys.conf lists the
 * segment keys, starts the child with that home and returns the text after "isActive? " in its
 * output. The test sets the flag words between runs, so each run sees the values set just before
 * it.
 */
package com.norvilix.ualib.syslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** HeartBeat is tested where the program joins it, in MmcServerTest. */
public class ActiveTest {

	/** Runs Active.main in a JVM whose home has the given [SHM_KEY] lines; returns its answer. */
	static String activeWith(String shmKeys) throws Exception {
		File home = Files.createTempDirectory("active").toFile();
		File conf = new File(home, "data/sys.conf");
		conf.getParentFile().mkdir();
		// KEYBASE = 0 leaves the listed keys equal to the raw keys the test creates.
		Files.write(conf.toPath(), ("[SHM_KEY]\nKEYBASE = 0\n" + shmKeys).getBytes());
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dcom.norvilix.uasys_home=" + home,
				"-Djava.library.path=" + Environment.UASYS_HOME() + "lib",
				Active.class.getName()).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Output is read to end of stream before waitFor, so a child writing a lot of text cannot
		// block on a full pipe.
		for (int n; (n = p.getInputStream().read(b)) > 0;)
			out.write(b, 0, n);
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		conf.delete();
		conf.getParentFile().delete();
		home.delete();
		String text = out.toString();
		int at = text.indexOf("isActive? ");
		assertTrue(text, at >= 0);
		// 10 is the length of "isActive? ".
		return text.substring(at + 10).trim();
	}

	/** SYSGUARD (raw key 0x7200) says active by int 1 at 8; without it HA_STATUS (0x7201) by int 1 at 0. */
	@Test(timeout = 120000)
	public void activeReadsSysguardThenHaStatus() throws Exception {
		SharedMemory sysguard = SharedMemory.createSharedMemory(0x7200, 16);
		SharedMemory haStatus = SharedMemory.createSharedMemory(0x7201, 16);
		try {
			sysguard.setInt(8, 1);
			haStatus.setInt(0, 0);
			assertEquals("true", activeWith("SYSGUARD = 0x7200\nHA_STATUS = 0x7201\n"));
			sysguard.setInt(8, 2);
			assertEquals("false", activeWith("SYSGUARD = 0x7200\nHA_STATUS = 0x7201\n"));
			assertEquals("false", activeWith("HA_STATUS = 0x7201\n"));
			haStatus.setInt(0, 1);
			assertEquals("true", activeWith("HA_STATUS = 0x7201\n"));
		} finally {
			sysguard.detach();
			haStatus.detach();
			ShmCleanup.remove(0x7200, 0x7201);
		}
	}
}
