/*
 * Shared and private job queue type, holding jobs as plain Objects.
 */
package com.norvilix.ualib.thread;

public class WorkerQueue extends LinkedBlockingQueueFixed<Object> 
{

    private static final long serialVersionUID = 8002354418914403812L;

}
