/*
 * Base class for pool workers. run() loops until stopFlag is set, taking jobs from a private queue
 * and, unless disabled, from the shared queue. execute() dispatches each job: visitors and
 * WorkerThreadFutureTask objects are run directly, and all other jobs go to the subclass's work().
 * The heartbeat timestamp and isBusy let the manager inspect progress from other threads.
 */
package com.norvilix.ualib.thread;

import com.norvilix.ualib.syslib.uaLog;

import java.util.concurrent.TimeUnit;

public abstract class WorkerThread implements Runnable 
{
	private WorkerQueue jobQueue;
	/**
	 * Volatile because the manager thread writes it while the worker loop reads it.
	 */
	private volatile boolean stopFlag = false;
    private Object[] initArg;
    private volatile boolean isBusy = false;
    private volatile long lastHeartBeatTime;
    private WorkerQueue privateQueue = new WorkerQueue();
    
    /**
     * Once cleared, the loop waits only on the private queue.
     */
    private boolean usePublicQueue = true;
    
    WorkerExceptionListener exceptionListener;
    
    protected abstract void work(Object... args);

    protected void setInitArg(Object... args)
    {
        this.initArg = args;
    }
    
    /**
     * Runs once on the worker thread before the loop; if it throws, the exception is logged and
     * both the loop and finish() are skipped, ending the thread.
     */
    protected void init(Object... arg) throws Exception
    {
        
    }
    
    protected void finish()
    {
        
    }
    
    /**
     * Varargs wraps the arguments in an Object[], so a lone visitor or future task arrives as a
     * one-element array that execute() unwraps.
     */
    protected void enqueuePrivate(Object... args)
    {
        privateQueue.offer(args);
    }
    
    protected boolean usePublicQueue()
    {
        return usePublicQueue;
    }
    
    protected void disablePublicQueue()
    {
        usePublicQueue = false;
    }
    
    public void run()
    {
        // Stamped before init() so that a slow init also ages the heartbeat.
        lastHeartBeatTime = System.currentTimeMillis();

        try
        {
            init(initArg);
            while(!stopFlag)
            {
                isBusy = false;
                lastHeartBeatTime = System.currentTimeMillis();
                
                if(usePublicQueue())
                {
                    // At most one private job runs per iteration before up to a second of waiting
                    // on the shared queue, so private jobs can wait about a second while the
                    // shared queue is idle.
                    if(privateQueue.size() > 0)
                    {
                        Object job = privateQueue.poll();
                        execute(job);
                    }
                    

                    Object job = null;
                    
                    if(jobQueue != null)
                    {
                        try
                        {
                            job = jobQueue.poll(1000, TimeUnit.MILLISECONDS);
                        }
                        catch(InterruptedException e)
                        {
                            // An interrupt only logs; the loop continues, and only stopFlag ends
                            // it.
                            uaLog.printStackTrace(e);
                        }
                    }

                    if(job != null)
                    {
                        execute(job);
                    }
                }
                else
                {
                    try
                    {
                        Object job = privateQueue.poll(1000, TimeUnit.MILLISECONDS);

                        if(job != null)
                        {
                            execute(job);
                        }
                    }
                    catch(InterruptedException e)
                    {
                        uaLog.printStackTrace(e);
                    }
                }
            }
            
            // Runs only after a normal exit from the loop.
            finish();
        }
        catch(Exception e1)
        {
            uaLog.printStackTrace(e1);
        }
    }

    /**
     * Arrays are checked first: a one-element array holding a visitor or future task is unwrapped,
     * and any other array becomes work()'s argument list. Bare objects are tested the same way.
     * Any Throwable, Errors included, is logged and reported with its job, so one failing job
     * never ends the loop.
     */
    private void execute(Object job)
    {
        isBusy = true;
        
        try
        {
            if(job instanceof Object[])
            {
                Object[] args = (Object[]) job;

                if(args.length == 1 && args[0] instanceof WorkerThreadVisitor)
                {
                    WorkerThreadVisitor visitor = (WorkerThreadVisitor) args[0];
                    visitor.visitWorkerThread(this);
                }
                else if(args.length == 1 && args[0] instanceof WorkerThreadFutureTask)
                {
                    WorkerThreadFutureTask futureTask = (WorkerThreadFutureTask) args[0];
                    futureTask.call(this);
                }
                else
                {
                    // Spread as varargs, so manager.work(7) makes args[0] equal 7.
                    work((Object[]) job);
                }
            }
            else if(job instanceof WorkerThreadVisitor)
            {
                WorkerThreadVisitor visitor = (WorkerThreadVisitor) job;
                visitor.visitWorkerThread(this);
            }
            else if(job instanceof WorkerThreadFutureTask)
            {
                WorkerThreadFutureTask futureTask = (WorkerThreadFutureTask) job;
                futureTask.call(this);
            }
            else
            {
                work(job);
            }
        }
        catch(Throwable e)
        {
            uaLog.printStackTrace(e);
            
            if(exceptionListener != null)
            {
                exceptionListener.exceptionOccured(job, e);
            }
        }
        finally
        {
            isBusy = false;
        }
    }
    
    void setJobQueue(WorkerQueue jobQueue)
    {
        this.jobQueue = jobQueue;
    }
    
    public WorkerQueue getJobQueue()
    {
        return this.jobQueue;
    }
    
    public void stopWork()
    {
        this.stopFlag = true;
    }

    
    public boolean isBusy()
    {
        return this.isBusy;
    }

    
    public long getLastHeartBeatTime()
    {
        return this.lastHeartBeatTime;
    }

    public WorkerQueue getPrivateQueue()
    {
        return this.privateQueue;
    }

    
    public void setExceptionListener(WorkerExceptionListener listener)
    {
        this.exceptionListener = listener;
    }

    
    /**
     * Clears a stop flag left by dismissal so a new Thread can run this worker again.
     */
    public void startWork()
    {
        this.stopFlag = false;
    }
}
