/*
 * Callback that receives a Throwable together with the object it came from.
 */
package com.norvilix.ualib.thread;

public interface WorkerExceptionListener {
	void exceptionOccured(Object source, Throwable t);
}
