/*
 * Thread helpers: a processor count read once at class load, two ways to run a call on a fresh
 * thread, and a parallel loop. The first async hands back a FutureTask for the caller to wait on.
 * The second pushes an AsyncCallResult onto a queue made by createQueue, so results of many calls
 * can be collected in one place. apply spreads indices over a temporary WorkerManager, then
 * dismisses it with gracefulDissmissWorkers.
 */
package com.norvilix.ualib.thread;

import com.norvilix.ualib.exceptions.InitializeFailed;
import com.norvilix.ualib.syslib.uaLog;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ThreadUtil {
	/**
	 * Starts at 1 and is replaced in the static block by the available processor count from the OS
	 * MXBean.
	 */
	static public int numCores = 1;
	
	static {
		OperatingSystemMXBean mxbean = ManagementFactory.getOperatingSystemMXBean();
		numCores = mxbean.getAvailableProcessors();
		uaLog.info("num process = %d", numCores);
	}

	public static int getNumProcessors() {
		return numCores;
	}

	/**
	 * Runs the task on a new, unpooled thread; an exception thrown by method is stored in the task
	 * and comes out of its get.
	 */
	public static <T> FutureTask<T> async(final Callable<T> method) {
		final FutureTask<T> task = new FutureTask<T>(method);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				task.run();
			}
		});
		thread.start();

		return task;
	}
	
	/**
	 * Exactly one AsyncCallResult is queued per call that returns or throws an Exception; the
	 * arguments from getArgs are attached in both cases.
	 */
	public static <T> void async(final BlockingQueue<AsyncCallResult<?>> queue, final UaCallable<T> method) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					T ret = method.call();
					queue.add(new AsyncCallResult<T>(ret, method.getArgs()));
				}
				catch (Exception e) {
					queue.add(new AsyncCallResult<T>(e, method.getArgs()));
				}
				
			}
		});
		thread.start();
	}

	public static BlockingQueue<AsyncCallResult<?>> createQueue() {
		return new LinkedBlockingQueueFixed<AsyncCallResult<?>>();
	}

	public static void apply(int count, final ApplyBody method) throws InitializeFailed {
		try {
			// The pool has twice the core count, e.g. 8 workers on 4 cores.
			WorkerManager manager = new WorkerManager(numCores * 2, VoidWorkerThread.class);
			manager.start();
			
			for (int i = 0; i < count; i++) {
				// The index travels as the caller's only argument and is read back as
				// getArgs()[0], because the anonymous class cannot capture the loop variable i.
				manager.callMethodInOneWorkerRoundRobin(new WorkerThreadMethodCaller<Void>(i) {
					public Void call() throws Exception {
						method.apply((Integer)getArgs()[0]);
						return null;
					}
				});
			}
			manager.gracefulDissmissWorkers();
		}
		// 워커 생성 ( reflection ) 실패를 InitializeFailed 로 감싼다.
		catch (InstantiationException e) {
			throw new InitializeFailed(e);
		}
		catch (IllegalAccessException e) {
			throw new InitializeFailed(e);
		}
	}

	/**
	 * Demo: fills result[i] = i * 10 in parallel, e.g. result[7] = 70, then logs every entry.
	 */
	public static void main(String[] args) throws InitializeFailed {
		final int result[] = new int[10000];
		apply(10000, new ApplyBody() {
			public void apply(int i) {
				result[i] = i * 10;
			}
		});

		for (int i = 0; i < result.length; i++) {
			uaLog.info("i = %d , result = %d", i, result[i]);
		}
	}
}
