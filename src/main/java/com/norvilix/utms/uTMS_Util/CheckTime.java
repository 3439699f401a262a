package com.norvilix.utms.uTMS_Util;

import com.norvilix.ualib.syslib.uaLog;

/**
 * A lap timer for one thread: check() logs the time since the last check when it exceeds the
 * threshold, then starts the next lap.
 */
public class CheckTime {
	private final String name;
	private final int thresholdMs;
	private long last = System.currentTimeMillis();

	public CheckTime(String name, int thresholdMs) {
		this.name = name;
		this.thresholdMs = thresholdMs;
	}

	public void check(String label) {
		check(label, thresholdMs);
	}

	public void check(String label, int thresholdMs) {
		long now = System.currentTimeMillis();
		long elapsed = now - last;
		if (elapsed > thresholdMs)
			uaLog.info("%s: %s took %d ms", name, label, elapsed);
		last = now;
	}
}
