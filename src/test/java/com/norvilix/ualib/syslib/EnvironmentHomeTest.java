/*
 * Runs Environment.main in a child JVM with no UASYS_HOME variable and no home property, and
 * checks that its last output line ends with the expanded path under the class location.
 */
package com.norvilix.ualib.syslib;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EnvironmentHomeTest {

	/** Without the property and the variable, UASYS_HOME comes from the classes' location and $(UASYS_HOME) expands to it. */
	@Test
	public void homeFromClassLocationExpands() throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Environment.class.getName());
		// The child inherits this JVM's environment, so the variable is removed to force the
		// class-location fallback.
		pb.environment().remove("UASYS_HOME");
		pb.redirectErrorStream(true);
		Process p = pb.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line, last = null;
		while ((line = in.readLine()) != null) last = line;
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertTrue(last, last.endsWith("target//helloworld/haha"));
	}
}
