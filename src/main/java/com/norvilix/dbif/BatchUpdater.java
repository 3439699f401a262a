/*
 * Spreads parameterised updates for one SQL statement over BatchUpdaterWorker threads held by a
 * WorkerManager. Callers fill parameters with setObject, then either run the row at once with
 * executeUpdate or queue it with addBatch. Each of these calls snapshots the parameter list and
 * clears it for the next row. executeBatch and close are sent to every worker, so each one flushes
 * the batch built on its own statement; close then dismisses the workers. Failures raised in
 * workers reach exceptionOccured and are rethrown by checkException.
 */
package com.norvilix.dbif;

import com.norvilix.ualib.exceptions.InitializeFailed;
import com.norvilix.ualib.thread.LinkedBlockingQueueFixed;
import com.norvilix.ualib.thread.WorkerExceptionListener;
import com.norvilix.ualib.thread.WorkerManager;
import com.norvilix.ualib.thread.WorkerQueueLimitAction;
import com.norvilix.ualib.thread.WorkerThreadMethodCaller;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class BatchUpdater implements WorkerExceptionListener {
	DBInterface dbif;
	String sql;
	/**
	 * Parameter values for the row being built; slot 0 is never bound, because workers read from
	 * index 1 to match JDBC's 1-based parameters.
	 */
	ArrayList<Object>objects=new ArrayList<Object>();
	WorkerManager manager;
	/**
	 * Worker failures collected by exceptionOccured and drained by checkException.
	 */
	LinkedBlockingQueueFixed<Throwable> exceptions=new LinkedBlockingQueueFixed<Throwable>();

	public BatchUpdater(DBInterface dbInterface,int numThread, String sql) throws InitializeFailed {
		dbif=dbInterface;
		this.sql=sql;
		
		try {
			manager=new WorkerManager(numThread, BatchUpdaterWorker.class, dbInterface, sql);
		} catch (InstantiationException e) {
			throw new InitializeFailed(e);
		} catch (IllegalAccessException e) {
			throw new InitializeFailed(e);
		}
		manager.setQueueLimit(2000);
		manager.setQueueLimitAction(WorkerQueueLimitAction.WAIT);
		manager.start();
		manager.setExceptionListener(this);
	}
	
	public void setObject(int idx,Object obj) {
		// Pads with nulls so the value lands at position idx; for example, on an empty list
		// setObject(2, v) adds null, null, then v at index 2.
		if(idx>objects.size()) {
			while(idx>objects.size()){
				objects.add(null);
			}
			objects.add(obj);
		}else if(idx==objects.size()) {
			objects.add(obj);
		}else {
			objects.set(idx, obj);		
		}
	}
	
	public FutureTask<Integer> executeUpdate(){
		try {
			@SuppressWarnings("unchecked")
			ArrayList<Object> para=(ArrayList<Object>) objects.clone();
			return manager.callMethodInOneWorkerRoundRobin(new WorkerThreadMethodCaller<Integer>(para) {

				@Override
				public Integer call() throws Exception {
					BatchUpdaterWorker worker=(BatchUpdaterWorker)getWorker();
					return worker.executeUpdate((ArrayList<Object>)getArgs()[0]);
				}
			});
		}finally {
			objects.clear();
		}
	}
	
	public FutureTask<Integer> executeUpdate(String sql,Object...args){
		try {
			return manager.callMethodInOneWorkerRoundRobin(new WorkerThreadMethodCaller<Integer>() {

				@Override
				public Integer call() throws Exception {
					BatchUpdaterWorker worker=(BatchUpdaterWorker)getWorker();
					return worker.executeUpdate(sql, args);
				}
			});
		}finally {
			// Clears pending parameters even though this overload does not use them.
			objects.clear();
		}
	}
	
	public void addBatch() {
		// Snapshot for the same reason as in executeUpdate: the clear below would otherwise empty
		// the list the worker reads.
		ArrayList<Object> para=(ArrayList<Object>) objects.clone();
		manager.callMethodInOneWorkerRoundRobin(new WorkerThreadMethodCaller<Void>(para) {
			@Override
			public Void call() throws Exception {
				BatchUpdaterWorker worker=(BatchUpdaterWorker)getWorker();
				worker.addBatch((ArrayList<Object>) getArgs()[0]);
				return null;
			}
		});
		objects.clear();
	}
	
	public void executeBatch() {
		// Sent to every worker because each one holds its own statement and its own batch.
		manager.callMethodInEveryWorker(new WorkerThreadMethodCaller<Void>() {

			@Override
			public Void call() throws Exception {
				BatchUpdaterWorker worker=(BatchUpdaterWorker)getWorker();
				worker.executeBatch();
				return null;
			}
		});
		objects.clear();
	}
	
	public void close() {
		manager.callMethodInEveryWorker(new WorkerThreadMethodCaller<Void>() {

			@Override
			public Void call() throws Exception {
				BatchUpdaterWorker worker=(BatchUpdaterWorker)getWorker();
				// Flushes rows still batched before the statement is closed.
				worker.executeBatch();
				worker.close();
				return null;
			}
		});
		
		objects.clear();
		manager.gracefulDissmissWorkers();
	}
	
	public void barrier() {
		manager.barrier();
	}
	
	@Override
	public void exceptionOccured(Object job, Throwable e) {
		exceptions.add(e);
	}
	
	public void checkException() throws Throwable {
		// Returns at once with a zero wait, rethrowing at most one stored failure per call.
		Throwable e=exceptions.poll(0, TimeUnit.MILLISECONDS);
		if(e!=null) {
			throw e;
		}
	}
	
}
