/*
 * Callable base whose call() can reach the WorkerThread running it.
 */
package com.norvilix.ualib.thread;

public abstract class WorkerThreadMethodCaller<T> extends UaCallable<T>
{
    /**
     * Thread-local, so one caller shared across all workers sees each worker separately.
     */
    ThreadLocal<WorkerThread> worker = new ThreadLocal<WorkerThread>();
    
    public WorkerThreadMethodCaller(Object... args)
    {
        super(args);
    }

    protected void setWorker(WorkerThread worker)
    {
        this.worker.set(worker);
    }
    
    public WorkerThread getWorker()
    {
        return worker.get();
    }
}
