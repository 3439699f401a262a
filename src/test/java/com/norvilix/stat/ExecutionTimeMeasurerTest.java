/*
 * Checks two timing collectors by letting them print into a temporary file log. logged opens a
 * non-main log slot on the file, hands its id to the print code, closes the slot and returns the
 * whole file. One test times enum-keyed operations with CompositeThreadExecutionTimeMeasurer by
 * pairing beforeExecute and afterExecute calls. The other times and counts string keys with
 * PerformanceMonitorByStringKey.
 */
package com.norvilix.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.norvilix.ualib.syslib.uaLog;

public class ExecutionTimeMeasurerTest {

	enum Op { READ, WRITE, DELETE }

	/** Runs print with a file log open in a free slot and returns what it wrote. */
	static String logged(File file, java.util.function.IntConsumer print) throws Exception {
		// Closing in finally frees the slot even if printing throws, and the file is read only
		// after the close.
		int logId = uaLog.LOG_openNotMainLog(file);
		try {
			print.accept(logId);
		} finally {
			uaLog.LOG_close(logId);
		}
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void compositeMeasurerPrintsEachOperationRun() throws Exception {
		// Built from the enum class, so each Op constant keeps its own counts and times.
		final CompositeThreadExecutionTimeMeasurer<Op> stat = new CompositeThreadExecutionTimeMeasurer<Op>(Op.class);
		for (int i = 0; i < 3; i++) {
			stat.beforeExecute(Op.READ);
			Thread.sleep(2);
			stat.afterExecute(Op.READ);
		}
		stat.beforeExecute(Op.WRITE);
		stat.afterExecute(Op.WRITE);
		assertEquals(4, stat.getTotalExecute());
		// Times are in nanoseconds: a 2 ms sleep between before and after puts the smallest READ
		// time at or above 2000000.
		assertTrue(stat.getMinTime(Op.READ) >= 2000000L);

		File file = File.createTempFile("measurer", ".log");
		file.deleteOnExit();
		String out = logged(file, stat::printStat);
		assertTrue(out, out.contains(" Total(4)"));
		assertTrue(out, out.matches("(?s).*READ\\(3 \\d+ millis cputime\\) m\\(\\d+\\)M\\(\\d+\\)avg\\(\\d+\\).*"));
		assertTrue(out, out.contains("WRITE(1 "));
		// DELETE never ran, so it gets no line in the output.
		assertTrue(out, !out.contains("DELETE"));

		// A second print covers only what ran since the first: nothing, so nothing is logged.
		assertEquals(out, logged(file, stat::printStat));
	}

	@Test
	public void performanceMonitorReportsCountsAndTimesPerKey() throws Exception {
		final PerformanceMonitorByStringKey monitor = new PerformanceMonitorByStringKey();
		for (int i = 0; i < 2; i++) {
			monitor.start("query");
			Thread.sleep(3);
			monitor.end("query");
		}
		monitor.count("hits");
		monitor.count("hits");
		monitor.count("hits");

		File file = File.createTempFile("perf", ".log");
		file.deleteOnExit();
		String out = logged(file, logId -> {
			// The monitor prints to the log id held in its field, so the field is set to the
			// file's slot before printing.
			monitor.logId = logId;
			monitor.printPerformanceData();
		});
		// cps prints as 0.000000 here, and avg_time and max_time are only checked to be decimals,
		// since they depend on how long the sleeps took.
		assertTrue(out, out.matches("(?s).*query +: +count=2 +cps=0\\.000000 +avg_time=\\d+\\.\\d+ +max_time=\\d+\\.\\d+.*"));
		assertTrue(out, out.matches("(?s).*hits +: +count=3 +cps=0\\.000000.*"));
	}
}
