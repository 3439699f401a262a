/*
 * Tests the worker pool classes by driving them with small WorkerThread subclasses whose static
 * fields record what ran and on which thread. runPastLimit holds a single worker on job 0 behind a
 * latch so that jobs pile up in the queue, then checks what each queue-limit action does with one
 * job too many. Further tests check that WorkerChooser keeps each key on one worker thread, that
 * ThreadUtil runs callables elsewhere and reports results and exceptions, and that
 * SingleLockManager admits one holder per key.
 */
package com.norvilix.ualib.thread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class WorkerPoolTest {

	/** Job 0 blocks its worker until the gate opens; every job is recorded. */
	public static class GateWorker extends WorkerThread {
		/**
		 * Static so that the pool-created workers share them; runPastLimit replaces both latches
		 * before each run.
		 */
		static CountDownLatch gate;
		static CountDownLatch started;
		static final List<Integer> done = Collections.synchronizedList(new ArrayList<Integer>());

		@Override
		protected void work(Object... args) {
			int job = (Integer) args[0];
			if (job == 0) {
				started.countDown();
				try {
					gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// An interrupted job 0 is not recorded, so that run's result list would lack
					// 0.
					return;
				}
			}
			done.add(job);
		}
	}

	/**
	 * One worker held by job 0, queue limit 2: jobs 1..3 fill the queue past the limit, and job 4
	 * meets the limit action.
	 */
	private List<Integer> runPastLimit(WorkerQueueLimitAction action, WorkerQueueLimitReachedEventListner listener)
			throws Exception {
		GateWorker.gate = new CountDownLatch(1);
		GateWorker.started = new CountDownLatch(1);
		GateWorker.done.clear();
		final WorkerManager manager = new WorkerManager(1, 2, GateWorker.class);
		manager.setQueueLimitAction(action);
		manager.setQueueLimitListener(listener);
		manager.start();
		try {
			manager.work(0);
			// Waiting until job 0 is running keeps jobs 1 to 3 queued rather than taken, so the
			// queue size is exactly 3.
			assertTrue(GateWorker.started.await(5, TimeUnit.SECONDS));
			for (int i = 1; i <= 3; i++)
				manager.work(i);
			assertEquals(3, manager.queueSize());
			if (action == WorkerQueueLimitAction.WAIT) {
				// Releases the gate after 200 ms, so the WAIT call below can return only once the
				// worker drains the queue; 150 ms leaves slack for timer granularity.
				new Thread() {
					public void run() {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
						GateWorker.gate.countDown();
					}
				}.start();
				long begin = System.currentTimeMillis();
				manager.work(4);
				assertTrue(System.currentTimeMillis() - begin >= 150);
			} else {
				manager.work(4);
				// The size still at 3 shows job 4 was not queued.
				assertEquals(3, manager.queueSize());
				GateWorker.gate.countDown();
			}
			long deadline = System.currentTimeMillis() + 5000;
			// Polls for up to 5 s so the queued jobs run before the workers are dismissed.
			while (manager.queueSize() > 0 && System.currentTimeMillis() < deadline)
				Thread.sleep(10);
		} finally {
			// Counting down an open latch does nothing, so this only matters when an assertion
			// left the worker held.
			GateWorker.gate.countDown();
			manager.gracefulDissmissWorkers();
		}
		// Returns a copy, because the next run clears the shared list.
		return new ArrayList<Integer>(GateWorker.done);
	}

	@Test
	public void workerManagerQueueLimitActions() throws Exception {
		// WAIT blocks the caller until the queue is back at the limit, then queues the job.
		assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4), runPastLimit(WorkerQueueLimitAction.WAIT, null));
		// IGNORE drops it.
		assertEquals(java.util.Arrays.asList(0, 1, 2, 3), runPastLimit(WorkerQueueLimitAction.IGNORE, null));
		// NOTIFY drops it and hands its arguments to the listener.
		final List<Object> notified = new ArrayList<Object>();
		assertEquals(java.util.Arrays.asList(0, 1, 2, 3), runPastLimit(WorkerQueueLimitAction.NOTIFY,
				new WorkerQueueLimitReachedEventListner() {
					public void queueLimitReached(Object... jobArgs) {
						notified.addAll(java.util.Arrays.asList(jobArgs));
					}
				}));
		assertEquals(java.util.Arrays.asList((Object) 4), notified);
	}

	public static class KeyWorker extends WorkerThread {
		static final Map<Object, Set<String>> threadsByKey = new ConcurrentHashMap<Object, Set<String>>();
		static CountDownLatch done;

		@Override
		protected void work(Object... args) {
			// Each key maps to the set of thread names that ran its jobs.
			threadsByKey.computeIfAbsent(args[0], k -> ConcurrentHashMap.newKeySet()).add(Thread.currentThread().getName());
			done.countDown();
		}
	}

	@Test
	public void workerChooserKeepsOneKeyOnOneWorker() throws Exception {
		KeyWorker.threadsByKey.clear();
		KeyWorker.done = new CountDownLatch(200);
		WorkerChooser chooser = new WorkerChooser(4, KeyWorker.class);
		chooser.start();
		try {
			for (int i = 0; i < 200; i++)
				chooser.work("key" + (i % 10), "key" + (i % 10));
			assertTrue(KeyWorker.done.await(10, TimeUnit.SECONDS));
		} finally {
			chooser.dismissWorkersNow();
		}
		assertEquals(10, KeyWorker.threadsByKey.size());
		Set<String> used = new java.util.HashSet<String>();
		for (Set<String> names : KeyWorker.threadsByKey.values()) {
			// Each key ran on a single thread, and the check after the loop shows the keys went to
			// more than one worker.
			assertEquals(1, names.size());
			used.addAll(names);
		}
		assertTrue(used.size() > 1);
	}

	@Test
	public void threadUtilAsyncAndApply() throws Exception {
		FutureTask<String> task = ThreadUtil.async(() -> Thread.currentThread().getName());
		// async runs the callable on a thread other than the caller.
		assertFalse(Thread.currentThread().getName().equals(task.get(5, TimeUnit.SECONDS)));

		BlockingQueue<AsyncCallResult<?>> queue = ThreadUtil.createQueue();
		ThreadUtil.async(queue, new UaCallable<Integer>(6) {
			public Integer call() {
				// getArgs returns the constructor arguments, so this yields 6 * 7 = 42.
				return (Integer) getArgs()[0] * 7;
			}
		});
		ThreadUtil.async(queue, new UaCallable<Integer>("bad") {
			public Integer call() throws Exception {
				throw new Exception("failed " + getArgs()[0]);
			}
		});
		int ok = 0;
		// The two results may arrive in either order, so each one is judged by isSuccess.
		for (int i = 0; i < 2; i++) {
			AsyncCallResult<?> result = queue.poll(5, TimeUnit.SECONDS);
			if (result.isSuccess()) {
				assertEquals(42, result.get());
				ok++;
			} else {
				assertEquals("failed bad", result.getException().getMessage());
				assertNull(result.get());
			}
		}
		assertEquals(1, ok);

		final int[] squares = new int[50];
		ThreadUtil.apply(squares.length, new ApplyBody() {
			public void apply(int i) {
				squares[i] = i * i;
			}
		});
		int[] expected = new int[50];
		for (int i = 0; i < expected.length; i++)
			expected[i] = i * i;
		// apply has called the body for every index from 0 to 49 by the time it returns.
		assertArrayEquals(expected, squares);
	}

	@Test
	public void singleLockManagerSerialisesOneKeyOnly() throws Exception {
		final SingleLockManager locks = new SingleLockManager();
		final AtomicInteger inside = new AtomicInteger();
		final AtomicInteger maxInside = new AtomicInteger();
		Thread[] threads = new Thread[6];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					for (int j = 0; j < 20; j++) {
						locks.lock("row-1");
						int now = inside.incrementAndGet();
						// maxInside keeps the highest count ever seen inside the lock; a value
						// above 1 would mean two holders at once.
						maxInside.accumulateAndGet(now, Math::max);
						Thread.yield();
						inside.decrementAndGet();
						locks.unlock("row-1");
					}
				}
			};
			threads[i].start();
		}
		// A different key is not held up by the contended one.
		locks.lock("row-2");
		locks.unlock("row-2");
		for (Thread t : threads)
			t.join(10000);
		for (Thread t : threads)
			assertFalse(t.isAlive());
		assertEquals(1, maxInside.get());
		// All locks were released, so no entry remains for either key.
		assertTrue(locks.locks.isEmpty());
	}
}
