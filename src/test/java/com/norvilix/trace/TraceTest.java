/*
 * Follows one trace key through TraceDataManager under a temporary home. addTrace records the key
 * and its dated file in the home's list file. checkMatch makes a Trace instance current only when
 * the session value matches the key, as 8201012345 does and 99999 does not. Trace.trace then
 * appends tagged lines to that file, and delTrace and traceReset remove the key and switch tracing
 * off.
 */
package com.norvilix.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class TraceTest {

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void traceKeyOpensItsFileWhenASessionMatches() throws Exception {
		File home = Files.createTempDirectory("trace").toFile();
		TraceDataManager manager = new TraceDataManager(home.getPath());
		try {
			// Adding a key that is already present returns false.
			assertTrue(manager.addTrace("01012", 60));
			assertFalse(manager.addTrace("01012", 60));
			// The file sits under a MM/dd/ folder for today inside home and is named trclog_ plus
			// the key.
			File traceFile = new File(home, new SimpleDateFormat("MM/dd/").format(new Date()) + "trclog_01012");
			assertEquals("01012 " + traceFile.getPath() + "\n", read(new File(home, "list")));

			manager.checkMatch("MSISDN", "99999");
			assertNull(Trace.getTraceInstance());

			manager.checkMatch("MSISDN", "8201012345");
			OpenedTrace opened = Trace.getTraceInstance();
			assertEquals("01012", opened.getKey());
			assertTrue(opened.isOn());
			Trace.trace("charged %d won", 150);
			// Each traced line carries the matched field and value in brackets before the
			// formatted text.
			assertTrue(read(traceFile), read(traceFile).contains("[MSISDN = 8201012345] charged 150 won"));

			assertTrue(manager.delTrace("01012"));
			assertFalse(manager.delTrace("01012"));
			assertEquals("", read(new File(home, "list")));
			// After reset the opened instance reports off and no instance is current, so a later
			// trace writes nothing to the file.
			manager.traceReset();
			assertFalse(opened.isOn());
			assertNull(Trace.getTraceInstance());
			Trace.trace("after reset");
			assertFalse(read(traceFile).contains("after reset"));
		} finally {
			// Reset again in finally so that a failed assertion does not leave tracing on for
			// other tests.
			manager.traceReset();
		}
	}
}
