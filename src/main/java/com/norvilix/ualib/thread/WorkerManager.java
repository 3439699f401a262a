/*
 * Runs a fixed pool of WorkerThread instances, each on its own Thread, all pulling jobs from one
 * shared queue, and reaches individual workers through their private queues for visitors and
 * future-returning calls. The constructor builds the workers reflectively. start() launches their
 * threads, and work() enqueues jobs under the queue-limit policy. The dismiss methods stop and
 * join the threads. barrier() polls until the shared queue and every private queue are empty, and
 * gracefulDissmissWorkers depends on it before stopping. Workers stamp heartbeat times that the
 * optional dead-thread check reads.
 */
package com.norvilix.ualib.thread;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.util.concurrent.FutureTask;

public class WorkerManager {
    private WorkerThread[] workers = null;
    private Thread[] threads = null;
    private WorkerQueue jobQueue;
    private ThreadGroup threadGroup = null;
    /**
     * Set when a graceful dismissal begins, after which work() drops new jobs; only start() clears
     * it again.
     */
    private boolean gracefulShutdown = false;
    private boolean isStarted = false;
    private int lastJobAssignedWorker = 0;
    /**
     * Queue size above which the limit action applies, both here and in
     * callMethodInOneWorkerRoundRobin; the default can never be exceeded, so the check is
     * effectively off.
     */
    int queueLimit = Integer.MAX_VALUE;

    /**
     * Dead-thread detection runs from work() only when enabled, only while the shared queue holds
     * more than deadThreadCheckQueueSize jobs, and at most once per second; deadThreadThreshold is
     * the heartbeat age in milliseconds that counts as dead.
     */
    int deadThreadCheckQueueSize = 2000;
    int deadThreadThreshold = 5000;
    long lastDeadThreadCheckTime = 0;
    boolean checkDeadThread = false;
    
    /**
     * WAIT blocks the submitter, NOTIFY hands the job to the listener and drops it, IGNORE drops
     * it silently.
     */
    WorkerQueueLimitAction action = WorkerQueueLimitAction.WAIT;
    WorkerQueueLimitReachedEventListner listener;
    
    /**
     * Index of the next worker for round-robin calls, read and advanced only under
     * synchronized(this).
     */
    private int lastWorker;
    WorkerExceptionListener exceptionListener;
    
    /**
     * Prefix for thread names; each thread is named workerName_i.
     */
    String workerName = null; 
    
    /**
     * Delegates construction, then replaces the default queue limit with the given one.
     */
    public WorkerManager(int numWorker, int queueLimit, Class workerClass, Object...args) throws InstantiationException, IllegalAccessException
    {
        this(numWorker, workerClass, args);
        this.queueLimit = queueLimit;
    }
    public WorkerManager(int numWorker, Class workerClass, Object...args) throws InstantiationException, IllegalAccessException
    {
        this(null, numWorker, workerClass, args);
    }
    
    /**
     * workerClass must be a WorkerThread subclass with an accessible no-arg constructor, otherwise
     * newInstance throws or the cast fails. Every worker shares the single jobQueue and gets args
     * as its init arguments. Without managerName, thread names use the part of the class name
     * after its last dot, e.g. com.x.MyWorker becomes MyWorker.
     */
    public WorkerManager(String managerName, int numWorker, Class workerClass, Object...args) throws InstantiationException, IllegalAccessException
    {
        this.threadGroup = new ThreadGroup(workerClass.getName() + "s' manager");
        this.jobQueue = new WorkerQueue();
        workers = new WorkerThread[numWorker];
        threads = new Thread[numWorker];
        
        if(managerName != null)
        {
            workerName = StringUtil.sprintf("%s's worker", managerName);
        }
        else
        {
            workerName =  workerClass.getName();
            workerName = workerName.substring(workerName.lastIndexOf('.') + 1);
        }
        
        for(int i = 0; i < workers.length; i++)
        {
            workers[i] = (WorkerThread)workerClass.newInstance();
            workers[i].setJobQueue(jobQueue);
            workers[i].setInitArg(args);
        }
    }
    
    /**
     * The pool is fixed in the constructor, so pushing the listener into each existing worker
     * covers every worker.
     */
    public void setExceptionListener(WorkerExceptionListener listener)
    {
        this.exceptionListener = listener;
        for(int i = 0; i < workers.length; i++) workers[i].setExceptionListener(listener);
    }
         
    /**
     * Replaces each worker's init arguments before launch, so init() receives these args rather
     * than the constructor's. A fresh Thread is created on each start because a Thread object
     * cannot be started twice; startWork clears the stop flag left by an earlier dismissal.
     */
    public void start(Object... args)
    {
        if(!isStarted)
        {
            gracefulShutdown = false;
            for(int i = 0; i < workers.length; i++)
            {
                workers[i].setInitArg(args);
                workers[i].startWork();
                threads[i] = new Thread(threadGroup, workers[i], workerName + "_" + i);
                threads[i].start();
            }    
            isStarted = true;
        }
    }
    /**
     * Same launch as start(Object...), but workers keep the init arguments given to the
     * constructor.
     */
    public void start()
    {
        if(!isStarted)
        {
            gracefulShutdown = false;
            for(int i = 0; i < workers.length; i++)
            {
                workers[i].startWork();
                threads[i] = new Thread(threadGroup, workers[i], workerName + "_" + i);
                threads[i].start();
            }    
            isStarted = true;
        }
    }

    /**
     * Workers notice the stop flag only between loop iterations, so a worker busy in a long job
     * can outlive the two-second join and is then stopped forcibly. Jobs still waiting in the
     * queues are not run.
     */
    public void dismissWorkersNow()
    {
        if(isStarted)
        {
            // All flags are set before any join, so the workers wind down together instead of one
            // per two-second wait.
            for(int i = 0; i < workers.length; i++) workers[i].stopWork();
            for(int i = 0; i < threads.length; i++) 
            {
                try
                {
                    threads[i].join(2000);
                    
                    // join(2000) returns on timeout without saying whether the thread ended, so
                    // a thread still alive afterwards is treated as still running.
                    if(threads[i].isAlive()) 
                    {
                        uaLog.crt("thread not joined %s", threads[i]);
                        threads[i].stop();
                    }    
                }
                catch(InterruptedException e)
                {
                    // An interrupted join is logged, and the loop moves on to the next thread.
                    uaLog.printStackTrace(e);
                }
                
            }
            // Clearing isStarted lets start() launch a new set of threads.
            isStarted = false;
        }
    }
        
    /**
     * barrier() looks only at queue sizes, so a job a worker has already taken may still be
     * running when it returns; the two-second join in dismissWorkersNow gives that job time to
     * finish.
     */
    public void gracefulDissmissWorkers()
    {
        if(isStarted)
        {
            gracefulShutdown = true;
            barrier();
            dismissWorkersNow();
        }
    }
    
    /**
     * A worker counts as dead when its heartbeat is older than thresholdInMilli; e.g. with
     * threshold 5000, a heartbeat at t=10000 and now=15001 gives true. The heartbeat refreshes
     * only between jobs, so one job running past the threshold also counts, as does a worker never
     * started, whose heartbeat is 0.
     */
    public boolean hasDeadThread(int thresholdInMilli)
    {
        long now = System.currentTimeMillis();
        for(int i = 0; i < workers.length; i++) 
        {
            long lastHeartBeat = workers[i].getLastHeartBeatTime();

            if(now > lastHeartBeat + thresholdInMilli)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Enqueues jobArgs as one Object[] for whichever worker polls next. The limit is soft: the
     * size is sampled once, so concurrent producers can each pass the check. Example with limit
     * 100: size 100 enqueues, size 101 triggers the action.
     */
    public void work(Object...jobArgs)
    {
        //stopped
        if(gracefulShutdown) return;
        
        int queueSize = jobQueue.size();
        
        if(queueSize > queueLimit)
        {
            if(action == WorkerQueueLimitAction.WAIT)
            {
                while(jobQueue.size() > queueLimit)
                {
                    try
                    {
                        // Waiting is plain 10 ms polling; an interrupt is logged and the wait
                        // continues.
                        Thread.sleep(10);
                    }
                    catch(InterruptedException e)
                    {
                        uaLog.printStackTrace(e);
                    }
                }
            }
            else if(action == WorkerQueueLimitAction.NOTIFY)
            {
                // With no listener set, NOTIFY drops the job without any notice.
                if(listener != null) listener.queueLimitReached(jobArgs);
                return;
            }
            else if(action == WorkerQueueLimitAction.IGNORE)
            {
                return;
            }
        }
        
        // Uses the size sampled before any waiting, so only a backlog above the threshold triggers
        // the check, and a dead worker ends the whole JVM.
        if(checkDeadThread && queueSize > deadThreadCheckQueueSize)
        {
            long now = System.currentTimeMillis();
            
            if(now - lastDeadThreadCheckTime > 1000)
            {
                lastDeadThreadCheckTime = now;
                exitOnDeadThread(deadThreadThreshold);
            }
        }
        
        jobQueue.offer(jobArgs);
    }

    /**
     * Requires start() to have filled threads; writes one major-level log entry per thread,
     * holding its stack frames.
     */
    public void loggingStackTrace()
    {
        for(int i = 0; i < threads.length; i++)
        {
            StackTraceElement[] traceElement = threads[i].getStackTrace();
            StringBuffer buf = new StringBuffer();
            
            //TODO toString() is not the thread name
            buf.append(threads[i].toString()).append("\n");
            
            for(int j = 0; j < traceElement.length; j++)
            {
                buf.append(traceElement[j].toString()).append("\n");
            }
          
            uaLog.major(buf.toString());
        }
    }

    /**
     * Manual harness: five workers receive 20000 integer jobs at random gaps under 20 ms, and any
     * job of 1000 or more makes its worker sleep for a very long time.
     */
    public static void main(String[] args)
    {
        class nya extends WorkerThread
        {
            @Override
            protected void work(Object... job)
            {
                int merong = (Integer) job[0];
               
                if(merong >= 1000)
                {
                    try
                    {
                        Thread.sleep(10000000l);
                    }
                    catch(InterruptedException e)
                    {
                        uaLog.printStackTrace(e);
                    }
                }
            
            }
        }
        
        try
        {
            WorkerManager manager;
            manager = new WorkerManager(5, nya.class);
            manager.start();
            long start = System.currentTimeMillis();

            for(int i = 0; i < 20000; i++)
            {
               manager.work(i);
               Thread.sleep((long)(Math.random() * 20));
            }        
    
            uaLog.info("finish add job");
            manager.gracefulDissmissWorkers();
            long end = System.currentTimeMillis();
            uaLog.info("end test.. elapsed time = %d", end - start);
        }
        catch(SecurityException e)
        {
            uaLog.printStackTrace(e);
        }
        catch(IllegalArgumentException e)
        {
            uaLog.printStackTrace(e);
        }
        catch(InstantiationException e)
        {
            uaLog.printStackTrace(e);
        }
        catch(IllegalAccessException e)
        {
            uaLog.printStackTrace(e);
        }
        catch(InterruptedException e)
        {
            uaLog.printStackTrace(e);
        }
    }

    /**
     * Logs every thread's stack before exiting the JVM with status 1.
     */
    public void exitOnDeadThread(int thresholdInMilli)
    {
        if(hasDeadThread(thresholdInMilli))
        {
            uaLog.crt("some threads blocked");
            loggingStackTrace();
            System.exit(1);
        }
    }
    
    public boolean isStarted()
    {
        return isStarted;
    }

    
    public int queueSize()
    {
        return jobQueue.size();
    }

    public int getQueueLimit()
    {
        return queueLimit;
    }


    /**
     * The same limit also governs each worker's private queue in callMethodInOneWorkerRoundRobin.
     */
    public void setQueueLimit(int queueLimit)
    {
        this.queueLimit = queueLimit;
        uaLog.info("set queue limit = %s", queueLimit);
    }

    public void setQueueLimitAction(WorkerQueueLimitAction action)
    {
        this.action = action;
        uaLog.info("set action = %s", action);
    }

    public void setQueueLimitListener(WorkerQueueLimitReachedEventListner listner)
    {
        this.listener = listner;
    }

    /**
     * enqueuePrivate wraps the visitor in a one-element array that execute() recognises, so each
     * worker visits itself on its own thread; this method returns without waiting.
     */
    public void visitWorkerThread(WorkerThreadVisitor visitor)
    {
        for(int i = 0; i < workers.length; i++)
        {
            workers[i].enqueuePrivate(visitor);
        }
    }
    
    /**
     * The sleep comes before every enqueue, including the first, so the last worker is reached
     * after workers.length × interval.
     */
    public void visitWorkerThreadWithInterval(WorkerThreadVisitor visitor, long interval)
    {
        for(int i = 0; i < workers.length; i++)
        {
            try
            {
                Thread.sleep(interval);
            }
            catch(InterruptedException e)
            {
                uaLog.printStackTrace(e);
            }
            
            workers[i].enqueuePrivate(visitor);
        }
    }
    
    public void enableCheckDeadThread(int queueThreshold, int timeThreshold)
    {
        checkDeadThread = true;
        deadThreadThreshold = timeThreshold;
        deadThreadCheckQueueSize = queueThreshold;
    }
    
    /**
     * Successive calls cycle through the workers, e.g. 0,1,2,0 with three workers, and the lock
     * gives concurrent callers distinct slots. The limit policy is checked against that worker's
     * private queue, and NOTIFY or IGNORE return null instead of a future, so callers must handle
     * null.
     */
    public <T> FutureTask<T> callMethodInOneWorkerRoundRobin(WorkerThreadMethodCaller<T> caller)
    {
        WorkerThread worker = null;
        
        synchronized(this)
        {
            // Resetting before the increment keeps the index inside the array even after the final
            // slot was used.
            if(lastWorker >= workers.length)
            {
                lastWorker = 0;
            }
            
            worker = workers[lastWorker++];
        }
        
        WorkerQueue queue = worker.getPrivateQueue();
        int queueSize = queue.size();
        
        if(queueSize > queueLimit)
        {
            if(action == WorkerQueueLimitAction.WAIT)
            {
                while(queue.size() > queueLimit)
                {
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch(InterruptedException e)
                    {
                        uaLog.printStackTrace(e);
                    }
                }
            }
            else if(action == WorkerQueueLimitAction.NOTIFY)
            {
                if(listener != null) listener.queueLimitReached(caller);
                return null;
            }
            else if(action == WorkerQueueLimitAction.IGNORE)
            {
                return null;
            }
        }
        
        WorkerThreadFutureTask<T> futureTask = new WorkerThreadFutureTask<T>(caller);
        worker.enqueuePrivate(futureTask);
        
        return futureTask.future;
    }

    /**
     * One caller instance runs on every worker; its worker reference is thread-local, so
     * getWorker() returns the right worker on each thread. No queue-limit check applies here.
     */
    public <T> FutureTask<T>[] callMethodInEveryWorker(WorkerThreadMethodCaller<T> caller)
    {
        FutureTask[] ret = new FutureTask[workers.length];
        
        for(int i = 0; i < workers.length; i++)
        {
            WorkerThreadFutureTask<T> futureTask = new WorkerThreadFutureTask<T>(caller);
            ret[i] = futureTask.future;
            workers[i].enqueuePrivate(futureTask);
        }
        
        return ret;
    }
    
    /**
     * Busy-waits in 10 ms steps with no timeout until one pass finds the shared queue and every
     * private queue empty.
     */
    public void barrier()
    {
        while(true)
        {
            try
            {
                Thread.sleep(10);
            }
            catch(InterruptedException e)
            {
                uaLog.printStackTrace(e);
            }
            
            if(jobQueue.size() > 0) continue;

            int i = 0;
            for(i = 0; i < workers.length; i++)
            {
                if(workers[i].getPrivateQueue().size() > 0) break;
            }
            
            // i reaches workers.length only when no private queue broke the loop.
            if(i == workers.length) return;
        }
    }

    
}
