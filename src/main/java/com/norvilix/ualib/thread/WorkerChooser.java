/*
 * Fixed pool of WorkerThread objects, each run on its own Thread and fed through its private
 * queue. The constructor builds the workers by reflection, and start launches their threads. Jobs
 * then go to one worker either by index (makeWork) or by a hint's hash (work), so equal hints
 * always reach the same worker. The queue-limit policy and an optional heartbeat check act on each
 * enqueue. gracefulDissmissWorkers blocks new jobs, waits for the queues to empty, then stops the
 * threads.
 */
package com.norvilix.ualib.thread;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.util.concurrent.FutureTask;

/**
 * @brief 작업 스레드에게 할 Job을 분배해주는 class
 *  작업 스레드에게 새로운 작업 (WorkerThreadVisitor 를 상속한 class 객체) 를 넣어줄 수 있다.
 */
public class WorkerChooser {
	private WorkerThread[] workers = null;
	private Thread[] threads = null;
	private ThreadGroup threadGroup = null;
	/**
	 * Set by gracefulDissmissWorkers and cleared by start; while it is true, makeWork and work
	 * drop new jobs without any notice.
	 */
	private boolean gracefulShutdown = false;
	private boolean isStarted = false;
	private int lastJobAssignedWorker = 0;
	/**
	 * A worker's queue must grow past this size before the limit action applies; the default means
	 * no practical limit.
	 */
	int queueLimit = Integer.MAX_VALUE;
	/**
	 * The dead-thread check runs only when a queue holds more than 2000 entries, and it flags a
	 * worker whose heartbeat is older than 5000 ms; enableCheckDeadThread changes both.
	 */
	int deadThreadCheckQueueSize = 2000;
	int deadThreadThreshold = 5000;
	/**
	 * Limits the dead-thread check to at most one run per second.
	 */
	long lastDeadThreadCheckTime = 0;
	boolean checkDeadThread = false;
	/**
	 * Chooses what happens when a queue is over the limit: WAIT polls until it shrinks, NOTIFY
	 * passes jobArgs to the listener and drops the job, and IGNORE drops the job.
	 */
	WorkerQueueLimitAction action = WorkerQueueLimitAction.WAIT;
	WorkerQueueLimitReachedEventListner listener;
	private int lastWorker;
	/**
	 * Prefix for thread names; each thread is named prefix_index.
	 */
	String workerName = null;

	/**
	 * Same as the three-argument form, then replaces queueLimit.
	 */
	public WorkerChooser(int numWorker, int queueLimit, Class workerClass, Object... args)
			throws InstantiationException, IllegalAccessException {
		this(numWorker, workerClass, args);
		this.queueLimit = queueLimit;
	}

	public WorkerChooser(int numWorker, Class workerClass, Object... args)
			throws InstantiationException, IllegalAccessException {
		this(null, numWorker, workerClass, args);
	}
	
	/**
	 * Each worker is made with workerClass's no-argument constructor and cast to WorkerThread.
	 * numWorker must be positive for work, which takes the hash modulo the pool size.
	 */
	public WorkerChooser(String managerName, int numWorker, Class workerClass, Object... args)
			throws InstantiationException, IllegalAccessException {
		threadGroup = new ThreadGroup(workerClass.getName() + "s' chooser");

		workers = new WorkerThread[numWorker];
		threads = new Thread[numWorker];

		if (managerName != null) {
			workerName = StringUtil.sprintf("%s's worker", managerName);
		}
		else {
			workerName = workerClass.getName();
			// Keeps the text after the last dot, e.g. a.b.MyWorker gives MyWorker and threads
			// MyWorker_0, MyWorker_1; a name with no dot is kept whole, since -1 + 1 = 0.
			workerName = workerName.substring(workerName.lastIndexOf('.') + 1);
		}

		for (int i = 0; i < workers.length; i++) {
			workers[i] = (WorkerThread) workerClass.newInstance();
			workers[i].disablePublicQueue();
			workers[i].setInitArg(args);
		}
	}

	/**
	 * Does nothing when already started. Fresh Thread objects are made on every start because a
	 * Java thread cannot be started again after it ends.
	 */
	public void start(Object... args) {
		if (isStarted) {
			return;
		}

		gracefulShutdown = false;
		for (int i = 0; i < workers.length; i++) {
			workers[i].startWork();
			// Replaces the init arguments given to the constructor for this run.
			workers[i].setInitArg(args);
			threads[i] = new Thread(threadGroup, workers[i], workerName + "_" + i);
			threads[i].start();
		}
		isStarted = true;
	}

	public void start() {
		if (isStarted) {
			return;
		}

		gracefulShutdown = false;
		for (int i = 0; i < workers.length; i++) {
			workers[i].startWork();
			threads[i] = new Thread(threadGroup, workers[i], workerName + "_" + i);
			threads[i].start();
		}
		isStarted = true;
	}

	/**
	 * Asks every worker to stop first, then joins the threads one at a time.
	 */
	public void dismissWorkersNow() {
		if (!isStarted) {
			return;
		}

		for (int i = 0; i < workers.length; i++) {
			workers[i].stopWork();
		}

		for (int i = 0; i < threads.length; i++) {
			try {
				// Each thread gets up to 2 s before it is forced to stop, so 5 stuck threads can
				// take about 10 s.
				threads[i].join(2000);
				if (threads[i].isAlive()) {
					uaLog.crt("thread not joined %s", threads[i]);
					threads[i].stop();
				}
			}
			catch (InterruptedException e) {
				uaLog.printStackTrace(e);
			}
		}

		isStarted = false;
	}

	public void gracefulDissmissWorkers() {
		if (!isStarted) {
			return;
		}

		// The order matters: the flag blocks new jobs, barrier waits for every private queue to
		// empty, and only then are the workers stopped.
		gracefulShutdown = true;
		barrier();
		dismissWorkersNow();
	}

	/**
	 * True as soon as any worker's last heartbeat is older than the threshold, e.g. a threshold of
	 * 5000 ms with a heartbeat 6000 ms ago.
	 */
	public boolean hasDeadThread(int thresholdInMilli) {
		long now = System.currentTimeMillis();
		for (int i = 0; i < workers.length; i++) {
			long lastHeartBeat = workers[i].getLastHeartBeatTime();
			if (now > lastHeartBeat + thresholdInMilli) {
				return true;
			}
		}
		return false;
	}

	/**
	 * threadIdx must be in 0..numWorker-1.
	 */
	public void makeWork(int threadIdx, Object... jobArgs) {
		if (gracefulShutdown) {
			return;
		}

		WorkerQueue jobQueue = workers[threadIdx].getPrivateQueue();
		int queueSize = jobQueue.size();

		// The test is strictly greater: with a limit of 100, a queue holding 100 still takes a
		// 101st job.
		if (queueSize > queueLimit) {
			if (action == WorkerQueueLimitAction.WAIT) {
				// Polls every 10 ms; an interrupt is logged and the wait continues.
				while (jobQueue.size() > queueLimit) {
					try {
						Thread.sleep(10);
					}
					catch (InterruptedException e) {
						uaLog.printStackTrace(e);
					}
				}
			}
			else if (action == WorkerQueueLimitAction.NOTIFY) {
				if (listener != null) {
					listener.queueLimitReached(jobArgs);
				}
				return;
			}
			else if (action == WorkerQueueLimitAction.IGNORE) {
				return;
			}
		}

		// A dead worker found here ends the whole process through exitOnDeadThread.
		if (checkDeadThread && queueSize > deadThreadCheckQueueSize) {
			long now = System.currentTimeMillis();
			if (now - lastDeadThreadCheckTime > 1000) {
				lastDeadThreadCheckTime = now;
				// heartbeat 가 끊긴 스레드가 있으면 프로세스를 종료한다.
				exitOnDeadThread(deadThreadThreshold);
			}
		}

		jobQueue.offer(jobArgs);
	}

	// choiceHint 의 hash 값으로 작업할 스레드를 고른다.
	public void work(Object choiceHint, Object... jobArgs) {
		if (gracefulShutdown) {
			return;
		}

		// The modulo is taken before abs, which keeps the index in 0..length-1, e.g. hash -7 with
		// 5 workers gives -7 % 5 = -2, then 2.
		int idx = Math.abs(choiceHint.hashCode() % workers.length);
		makeWork(idx, jobArgs);
	}

	/**
	 * Logs the current stack of each pool thread at major level.
	 */
	public void loggingStackTrace() {
		for (int i = 0; i < threads.length; i++) {
			StackTraceElement[] traceElement = threads[i].getStackTrace();
			StringBuffer buf = new StringBuffer();
			buf.append(threads[i].toString()).append("\n");
			for (int j = 0; j < traceElement.length; j++) {
				buf.append(traceElement[j].toString()).append("\n");
			}
			uaLog.major(buf.toString());
		}
	}

	/**
	 * Demo: 20000 jobs over 5 workers, hinted by i so job i goes to worker i % 5, followed by a
	 * graceful shutdown and the elapsed time.
	 */
	public static void main(String[] args) {
		class nya extends WorkerThread {
			@Override
			protected void work(Object... job) {
				int merong = (Integer) job[0];
				uaLog.info("thread = %s , merong = %s , %d", Thread.currentThread().getName(), merong, merong / 10 % 5);
			}
		}

		try {
			WorkerChooser manager = new WorkerChooser(5, nya.class);
			manager.start();
			long start = System.currentTimeMillis();

			for (int i = 0; i < 20000; i++) {
				manager.work(i, i * 10);
			}
			uaLog.info("finish add job");
			manager.gracefulDissmissWorkers();

			long end = System.currentTimeMillis();
			uaLog.info("end test.. elapsed time = %d", end - start);
		}
		catch (SecurityException e) {
			uaLog.printStackTrace(e);
		}
		catch (IllegalArgumentException e) {
			uaLog.printStackTrace(e);
		}
		catch (InstantiationException e) {
			uaLog.printStackTrace(e);
		}
		catch (IllegalAccessException e) {
			uaLog.printStackTrace(e);
		}
	}

	/**
	 * Logs every stack and then calls System.exit(1), which ends the JVM, not just this pool.
	 */
	public void exitOnDeadThread(int thresholdInMilli) {
		if (hasDeadThread(thresholdInMilli)) {
			uaLog.crt("some threads blocked");
			loggingStackTrace();
			System.exit(1);
		}
	}

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Adds up the queue sizes one by one without locking, so the total is only a snapshot.
	 */
	public int queueSize() {
		int ret = 0;
		for (int i = 0; i < workers.length; i++) {
			ret += workers[i].getPrivateQueue().size();
		}
		return ret;
	}

	public int getQueueLimit() {
		return queueLimit;
	}

	public void setQueueLimit(int queueLimit) {
		this.queueLimit = queueLimit;
		uaLog.info("set queue limit = %s", queueLimit);
	}

	public void setQueueLimitAction(WorkerQueueLimitAction action) {
		this.action = action;
		uaLog.info("set action = %s", action);
	}

	public void setQueueLimitListener(WorkerQueueLimitReachedEventListner listner) {
		this.listener = listner;
	}

	/**
	 * The same visitor instance goes into every worker's queue, so all workers share its state.
	 */
	public void visitWorkerThread(WorkerThreadVisitor visitor) {
		for (int i = 0; i < workers.length; i++) {
			workers[i].enqueuePrivate(visitor);
		}
	}

	/**
	 * Sleeps before each enqueue, including the first, so 5 workers at an interval of 200 ms take
	 * about 1 s.
	 */
	public void visitWorkerThreadWithInterval(WorkerThreadVisitor visitor, long interval) {
		for (int i = 0; i < workers.length; i++) {
			try {
				Thread.sleep(interval);
			}
			catch (InterruptedException e) {
				uaLog.printStackTrace(e);
			}
			workers[i].enqueuePrivate(visitor);
		}
	}

	/**
	 * queueThreshold is the queue size that triggers a check; timeThreshold is the heartbeat age
	 * in ms.
	 */
	public void enableCheckDeadThread(int queueThreshold, int timeThreshold) {
		this.checkDeadThread = true;
		this.deadThreadThreshold = timeThreshold;
		this.deadThreadCheckQueueSize = queueThreshold;
	}

	/**
	 * Wraps caller in a WorkerThreadFutureTask and queues it through work, so the hint choice,
	 * shutdown and queue limits all apply; returns the wrapper's inner future.
	 */
	public synchronized <T> FutureTask<T> callMethodInWorker(Object choiceHint, WorkerThreadMethodCaller<T> caller) {
		WorkerThreadFutureTask<T> futureTask = new WorkerThreadFutureTask<T>(caller);
		work(choiceHint, futureTask);
		return futureTask.future;
	}

	@SuppressWarnings("unchecked")
	public <T> FutureTask<T>[] callMethodInEveryWorker(WorkerThreadMethodCaller<T> caller) {
		FutureTask<T>[] ret = new FutureTask[workers.length];
		for (int i = 0; i < workers.length; i++) {
			WorkerThreadFutureTask<T> futureTask = new WorkerThreadFutureTask<T>(caller);
			ret[i] = futureTask.future;
			makeWork(i, futureTask);
		}
		return ret;
	}

	/**
	 * Checks the workers in order and polls every 10 ms until each queue is empty; jobs added
	 * later to a worker already checked are not waited for.
	 */
	public void barrier() {
		for (int i = 0; i < workers.length; i++) {
			while (workers[i].getPrivateQueue().size() != 0) {
				try {
					Thread.sleep(10);
				}
				catch (InterruptedException e) {
					uaLog.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * Requires start to have run, because the thread slots stay null until then.
	 */
	public String[] getThreadNames() {
		String[] result = new String[threads.length];
		for (int i = 0; i < threads.length; i++) {
			result[i] = threads[i].getName();
		}
		return result;
	}

	public int[] getQueueSizes() {
		int[] result = new int[workers.length];
		for (int i = 0; i < workers.length; i++) {
			result[i] = workers[i].getPrivateQueue().size();
		}
		return result;
	}
}
