/*
 * Spreads SQL updates over a pool of BatchUpdaterWorker threads, each built with the same
 * DBInterface. executeUpdate hands the call to one worker in round-robin order and returns a
 * FutureTask for its update count. barrier passes straight to the manager, and close asks every
 * worker to close before the workers are dismissed. Exceptions that workers report are collected
 * in a queue, and checkException rethrows them on the caller's thread.
 */
package com.norvilix.dbif;

import com.norvilix.ualib.exceptions.InitializeFailed;
import com.norvilix.ualib.thread.LinkedBlockingQueueFixed;
import com.norvilix.ualib.thread.WorkerExceptionListener;
import com.norvilix.ualib.thread.WorkerManager;
import com.norvilix.ualib.thread.WorkerQueueLimitAction;
import com.norvilix.ualib.thread.WorkerThreadMethodCaller;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * 병렬적으로 SQL query로 db를 갱신한다. 작업을 여러개의 thread가 나누어 처리한다.
 */
public class MultiThreadUpdater implements WorkerExceptionListener
{
	DBInterface dbif;
	WorkerManager manager;
	/**
	 * Filled from worker threads by exceptionOccured and drained by checkException, one exception
	 * per call.
	 */
	LinkedBlockingQueueFixed<Throwable> exceptions=new LinkedBlockingQueueFixed<Throwable>();
	
	public MultiThreadUpdater(DBInterface dbif, int nThread) throws InitializeFailed
	{
		this.dbif=dbif;
		try //  매니저:데몬 스레드를 운영하는 역할 
		{
			manager=new WorkerManager(nThread, BatchUpdaterWorker.class, dbif);
			manager.setQueueLimit(2000);
			manager.setQueueLimitAction(WorkerQueueLimitAction.WAIT);
			manager.start();
			manager.setExceptionListener(this);
		}catch(InstantiationException e)
		{
			throw new InitializeFailed(e);
		}catch(IllegalAccessException e)
		{
			throw new InitializeFailed(e);
		}
	}
	
	// 갱신 작업을 worker 중 하나에 round robin으로 넘긴다.
	public FutureTask<Integer> executeUpdate(final String sql, final Object... args)
	{                                      //함수 결과값을 담아야하기 때문에 Futuretask
		return manager.callMethodInOneWorkerRoundRobin(new WorkerThreadMethodCaller<Integer>() 
		{
			@Override
			public Integer call() throws Exception {
				BatchUpdaterWorker worker=(BatchUpdaterWorker)getWorker();
				return worker.executeUpdate(sql, args); 
			}
		}); //콜백함수전달하고, Futuretask를 리턴
	}
	
	public void close()
	{
		manager.callMethodInEveryWorker(new WorkerThreadMethodCaller<Void>() 
		{
			@Override
			public Void call() throws Exception {
				BatchUpdaterWorker worker=(BatchUpdaterWorker)getWorker();
				worker.close();
				return null;
			}
		});
		
		manager.gracefulDissmissWorkers();
	}
	
	public void barrier()
	{
		manager.barrier();
	}

	
	@Override
	public void exceptionOccured(Object job, Throwable e)
	{
		exceptions.add(e);
	}

	
	public void checkException() throws Throwable
	{
		// A zero timeout makes this a non-blocking check, so with nothing queued the method
		// returns normally.
		Throwable e=exceptions.poll(0, TimeUnit.MILLISECONDS);
		if(e!=null)
		{
			throw e;
		}
	}
}
