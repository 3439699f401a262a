package com.norvilix.overload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.norvilix.ualib.syslib.SharedMemory;
import com.norvilix.ualib.syslib.ShmCleanup;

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

	/** Thresholds as four ints (minor, major, critical, drop %) in [SHM_KEY] UT_OVERLOAD (0x5215). */
	@Test
	public void thresholdsReadFromSharedMemory() throws Exception {
		SharedMemory shm = SharedMemory.getSharedMemoryFromSysConf("UT_OVERLOAD", 16 * 8);
		try {
			shm.setInt(0, 10);
			shm.setInt(4, 20);
			shm.setInt(8, 30);
			shm.setInt(12, 40);
			OverloadManager overload = new OverloadManager("UT_OVERLOAD");
			for (int i = 0; i <= 30; i++)
				assertFalse(overload.checkOverLoad());
			assertEquals(40, drops(overload, 100));
		} finally {
			shm.detach();
			ShmCleanup.remove(0x5215);
		}
	}
}
