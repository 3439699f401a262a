/*
 * Runs the MMCSRV block as a separate JVM over a copy of the sample home and drives it with MML
 * commands. startServer copies the data and mmcsrv/mmc directories under target/mmc-home, runs the
 * platform helper to create segments and queues there, and only then launches MmcServer with that
 * home and the native library path. stopServer ends the process and runs the helper again with -r
 * to remove what it created. Each test builds a request from a command name and NAME=value
 * parameters, then checks the reply header's result and its string and integer fields.
 */
package com.norvilix.mmc_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norvilix.stubs.MmlSender;
import com.norvilix.ualib.syslib.Environment;
import com.norvilix.ualib.syslib.MML_Message;
import com.norvilix.ualib.syslib.SharedMemory;

/**
 * MmcServer for the sample block MMCSRV as a child JVM on a copy of the sample home, with the
 * platform stand-in's segments; commands go through the MML sender stand-in. Uses the sample
 * sys.conf keys (KEYBASE 0x5000) and removes the segments and queues at the end.
 */
public class MmcServerTest {
	/**
	 * Absolute so that the same path holds when it is handed to the helper as an argument and to
	 * the child JVM as a system property.
	 */
	static final Path HOME = Paths.get("target/mmc-home").toAbsolutePath();
	static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Existing files are replaced, so a script rewritten by reloadTakesAChangedScript in an
		// earlier run is restored from the sample home.
		for (String dir : new String[] { "data", "mmcsrv/mmc" }) {
			Files.createDirectories(HOME.resolve(dir));
			for (File f : new File(Environment.UASYS_HOME(), dir).listFiles()) {
				Files.copy(f.toPath(), HOME.resolve(dir).resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The server is started only after the helper has exited with 0.
		assertEquals(0, run("target/mmc_platform", HOME.toString()));
		// Starts the running JVM's own java binary with the test classpath; the uasys_home
		// property points the server at the copied home, and stdout and stderr both go to
		// mmcsrv.out under it.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + new File(Environment.UASYS_HOME(), "lib").getAbsolutePath(),
				"-Dcom.norvilix.uasys_home=" + HOME, "-cp", System.getProperty("java.class.path"),
				MmcServer.class.getName(), "MMCSRV")
				.redirectErrorStream(true).redirectOutput(HOME.resolve("mmcsrv.out").toFile()).start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			// destroy asks the process to end, and if it has not exited within 10 seconds it is
			// killed forcibly.
			server.destroy();
			if (!server.waitFor(10, TimeUnit.SECONDS)) server.destroyForcibly();
		}
		// Runs even when the server did not start, so whatever the helper created is removed; its
		// exit code is ignored.
		run("target/mmc_platform", "-r", HOME.toString());
	}

	/**
	 * Runs a command with the test's standard streams and returns its exit code; a run longer than
	 * 10 seconds fails the test at the assertion.
	 */
	static int run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		return p.exitValue();
	}

	/** The first call also waits for the server to start. */
	static MML_Message call(MML_Message request) throws Exception {
		MML_Message reply = MmlSender.call("MMCSRV", request, 30000);
		assertNotNull("no reply", reply);
		return reply;
	}

	@Test
	public void commandsAnswerFromTheirParameters() throws Exception {
		MML_Message reply = call(MmlSender.build("add-user-point", "USER_ID=bob", "POINT=7"));
		// Result 0 marks success; the script builds its answer from the parameters, with the text
		// in field 0 and the int 14 in field 1 for POINT=7.
		assertEquals(0, reply.getHeader().getResult());
		assertEquals("bob +7", reply.getStr(0));
		assertEquals(14, reply.getInt(1));
		assertEquals("carol grade GOLD", call(MmlSender.build("chg-user-grade", "USER_ID=carol", "GRADE=GOLD")).getStr(0));
		// The db time reply is checked only by its shape, a yyyy-MM-dd date after "db time ",
		// because its value depends on the clock.
		assertTrue(call(MmlSender.build("dis-db-time")).getStr(0).matches("db time \\d{4}-\\d\\d-\\d\\d .*"));
	}

	@Test
	public void unknownMsgIdAndThrowingScriptGetErrors() throws Exception {
		MML_Message unknown = MmlSender.build("dis-user-info", "USER_ID=alice");
		// The request is built for a known command and then given msgId 9999, which the server
		// rejects with result -1 and "unknown command".
		unknown.getHeader().setMsgId(9999);
		MML_Message reply = call(unknown);
		assertEquals(-1, reply.getHeader().getResult());
		assertEquals("unknown command", reply.getStr(0));
		// A negative POINT makes the add-user-point script throw, and the server replies with the
		// generic text "system error".
		assertEquals("system error", call(MmlSender.build("add-user-point", "USER_ID=bob", "POINT=-1")).getStr(0));
	}

	@Test
	public void reloadTakesAChangedScript() throws Exception {
		assertEquals("user alice", call(MmlSender.build("dis-user-info", "USER_ID=alice")).getStr(0));
		Path script = HOME.resolve("mmcsrv/mmc/user.js");
		String js = new String(Files.readAllBytes(script), StandardCharsets.UTF_8);
		// Rewrites the copied user.js so that the literal "user " becomes "member "; the running
		// server keeps the old text until reload-mmc is sent.
		Files.write(script, js.replace("\"user \"", "\"member \"").getBytes(StandardCharsets.UTF_8));
		assertEquals("reloading successful", call(MmlSender.build("reload-mmc")).getStr(0));
		assertEquals("member alice", call(MmlSender.build("dis-user-info", "USER_ID=alice")).getStr(0));
	}

	@Test
	public void heartbeatAdvances() throws Exception {
		// A request is sent first so the server is known to be up before its heartbeat area is
		// read.
		call(MmlSender.build("dis-user-info", "USER_ID=alice"));
		// MMCSRV has procId 4: its beat counter is the short at 4 * 20
		SharedMemory heartBeat = SharedMemory.getSharedMemoryFromSysConf("HEART_BEAT");
		// Polls every 100 ms for up to 5 seconds until the counter changes.
		short first = heartBeat.getShort(80);
		long end = System.currentTimeMillis() + 5000;
		while (heartBeat.getShort(80) == first && System.currentTimeMillis() < end) Thread.sleep(100);
		assertTrue(heartBeat.getShort(80) != first);
		// heartInit marked the block alive (short at 18) and counted its start (short at 16)
		assertEquals(1, heartBeat.getShort(80 + 18));
		assertTrue(heartBeat.getShort(80 + 16) >= 1);
	}
}
