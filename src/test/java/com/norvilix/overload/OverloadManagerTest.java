package com.norvilix.overload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OverloadManagerTest {

	/** Returns how many of the next n messages are dropped. */
	static int drops(OverloadManager overload, int n) {
		int dropped = 0;
		for (int i = 0; i < n; i++)
			if (overload.checkOverLoad())
				dropped++;
		return dropped;
	}

	@Test
	public void fixedThresholdsDropTheConfiguredShareAboveCritical() {
		// Not started, so the load is not reset while the test counts.
		OverloadManager overload = new OverloadManager("UT_OVERLOAD", 10, 20, 30, 25);
		for (int i = 0; i <= 30; i++)
			assertFalse(overload.checkOverLoad());
		assertEquals(25, drops(overload, 100));
		assertEquals(25, drops(overload, 100));
	}
}
