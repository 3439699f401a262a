package com.norvilix.ualib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.norvilix.ualib.syslib.ConfigReader;
import com.norvilix.ualib.syslib.Environment;
import com.norvilix.ualib.thread.WorkerManager;
import com.norvilix.ualib.thread.WorkerThread;
import com.norvilix.utms.uTMS_Util.DoubleUtil;
import com.norvilix.utms.uTMS_Util.StringUtil;

public class BaseLibraryTest {

	@Test
	public void configReaderReadsSysConfSection() throws Exception {
		Properties props = new ConfigReader(Environment.dataDir() + "/sys.conf").readSectionProperties("RATING");
		assertEquals("MYSQL", props.getProperty("DB_TYPE"));
		assertEquals("127.0.0.1:3306", props.getProperty("DB_HOST"));
	}

	static final AtomicInteger sum = new AtomicInteger();
	static CountDownLatch done;

	public static class AddWorker extends WorkerThread {
		@Override
		protected void work(Object... args) {
			sum.addAndGet((Integer) args[0]);
			done.countDown();
		}
	}

	@Test
	public void workerManagerRunsQueuedJobs() throws Exception {
		done = new CountDownLatch(100);
		WorkerManager manager = new WorkerManager(3, AddWorker.class);
		manager.start();
		for (int i = 1; i <= 100; i++)
			manager.work(i);
		assertEquals(true, done.await(10, TimeUnit.SECONDS));
		manager.dismissWorkersNow();
		assertEquals(5050, sum.get());
	}

	@Test
	public void sprintfPrintsBytesAsHexAndDoubleUtilConverts() {
		assertEquals("id=0x01ff", StringUtil.sprintf("id=%s", (Object) new byte[] { 1, (byte) 0xff }));
		assertEquals(Double.valueOf(2.5), DoubleUtil.valueOf("2.5"));
		assertNull(DoubleUtil.valueOf("x"));
	}
}
