package com.norvilix.ualib.syslib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Removes System V shared memory segments that tests created (ipcrm; missing keys are ignored). */
public class ShmCleanup {
	public static void remove(int... keys) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("ipcrm");
		for (int key : keys) {
			cmd.add("-M");
			cmd.add(String.valueOf(key));
		}
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().close();
		p.waitFor(10, TimeUnit.SECONDS);
	}
}
