/*
 * Worker that does nothing with plain jobs and returns false from usePublicQueue; ThreadUtil.apply
 * uses it.
 */
package com.norvilix.ualib.thread;

public class VoidWorkerThread extends WorkerThread {

	@Override
	protected void work(Object... job) {

	}

	@Override
	protected boolean usePublicQueue() {
		return false;
	}
}
