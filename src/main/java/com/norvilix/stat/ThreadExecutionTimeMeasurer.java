package com.norvilix.stat;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 작업 처리 시작 시간은 스레드별로 ThreadLocal에 저장하고,
 * 작업 처리 시간(개수, 누적, 최대, 최소)을 집계한다.
 */
public class ThreadExecutionTimeMeasurer implements ExecutionTimeStat
{
	private final ThreadLocal<Long> startTime = new ThreadLocal<>();
	private final AtomicLong totalExecutes = new AtomicLong();
	private final AtomicLong oldTotalExecutes = new AtomicLong();
	private final AtomicLong totalTime = new AtomicLong();
	private final AtomicLong oldTotalTime = new AtomicLong();
	private final AtomicLong maxTime = new AtomicLong();
	/**
	 * Long.MAX_VALUE means no sample yet, and getAndResetMinTime restores it.
	 */
	private final AtomicLong minTime = new AtomicLong(Long.MAX_VALUE);

	@Override
	public void beforeExecute()
	{
		// The start time is kept per thread. afterExecute must run on the same thread after this
		// call; otherwise startTime.get() is null and unboxing throws.
		startTime.set(System.nanoTime());
	}

	@Override
	public long afterExecute()
	{
		/**
		 * 끝나는 나노시간
		 */
		long endTime = System.nanoTime();

		/**
		 * 실행하는 시간을 구한다.
		 */
		long taskTime = endTime - startTime.get();

		totalExecutes.incrementAndGet(); // 총 작업 처리 개수
		totalTime.addAndGet(taskTime); // 전체 시간 누적

		setMaxTime(taskTime);
		setMinTime(taskTime);

		return taskTime;
	}

	/**
	 * Retries compareAndSet until this sample is applied, even if another thread changes the
	 * value between get and set, then returns true. setMinTime works the same way.
	 */
	private boolean setMaxTime(long taskTime)
	{
		long old;
		do
		{
			old = maxTime.get();
		}
		while (!maxTime.compareAndSet(old, Math.max(old, taskTime)));
		return true;
	}

	private boolean setMinTime(long taskTime)
	{
		long old;
		do
		{
			old = minTime.get();
		}
		while (!minTime.compareAndSet(old, Math.min(old, taskTime)));
		return true;
	}

	@Override
	public long getMaxTime()
	{
		return maxTime.get();
	}

	@Override
	public long getMinTime()
	{
		return minTime.get();
	}

	@Override
	public long getTotalTime()
	{
		return totalTime.get();
	}

	@Override
	public long getTotalExecute()
	{
		return totalExecutes.get();
	}

	@Override
	public long getAndResetMaxTime()
	{
		return maxTime.getAndSet(0);
	}

	@Override
	public long getAndResetMinTime()
	{
		return minTime.getAndSet(Long.MAX_VALUE);
	}

	/**
	 * Count since the previous call, in tasks. Example: totals of 100 then 250 give 150. The
	 * baseline is shared, so all callers split one delta.
	 */
	@Override
	public long getTotalExecuteDelta()
	{
		long current = getTotalExecute();
		long delta = current - oldTotalExecutes.get();
		oldTotalExecutes.set(current);

		return delta;
	}

	@Override
	public long getTotalTimeDelta()
	{
		// Same as getTotalExecuteDelta, but in nanoseconds of accumulated task time.
		long current = getTotalTime();
		long delta = current - oldTotalTime.get();
		oldTotalTime.set(current);

		return delta;
	}
}
