/*
 * Receives jobs or callers dropped under the NOTIFY limit action.
 */
package com.norvilix.ualib.thread;

public interface WorkerQueueLimitReachedEventListner
{
    public void queueLimitReached(Object... jobArgs);
}
