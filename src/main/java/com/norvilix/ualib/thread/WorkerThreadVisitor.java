/*
 * Callback run on each worker's own thread with that worker.
 */
package com.norvilix.ualib.thread;

public interface WorkerThreadVisitor
{
    public void visitWorkerThread(WorkerThread thread);
}
