/*
 * Lets a worker run a WorkerThreadMethodCaller. call() records the current worker, runs the
 * FutureTask on the calling thread, then get() rethrows any failure as ExecutionException so
 * execute() reports it.
 */
package com.norvilix.ualib.thread;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class WorkerThreadFutureTask<T>
{
    FutureTask<T> future;
    WorkerThreadMethodCaller<T> caller;

    public WorkerThreadFutureTask(WorkerThreadMethodCaller<T>caller)
    {
        this.caller = caller;
        future = new FutureTask<T>(caller);
    }

    public void call(WorkerThread workerThread) throws InterruptedException, ExecutionException
    {
        caller.setWorker(workerThread);
        future.run();
        future.get();
    }
}
