package com.norvilix.socklib;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Pairs a request with its response. The latch, with a count of 1, releases all waiters once
 * receiveResponse is called.
 */
class RequestedData<MType> {
	private MType request;
	long requestTime; 
	CountDownLatch latch;
	private MType response;
	
	public RequestedData(MType message) {
		this.request = message;
		requestTime = System.currentTimeMillis(); 
		latch = new CountDownLatch(1);
	}
	
	public void await() throws InterruptedException {
		latch.await();
	}
	
	public void receiveResponse(MType response) {
		// The response is stored before countDown, so a waiter released by the latch sees it.
		this.response = response;
		latch.countDown();
	}
	
	MType getResponse() {
		return response;
	}

	MType getRequest() {
		return request;
	}
	
	/**
	 * wait response for specific time
	 * @param timeout maximum timeout (millisecond)
	 * @return true for response to receive before timeout, false otherwise
	 * @throws InterruptedException if interrupted
	 */
	public boolean await(long timeout) throws InterruptedException {
		return latch.await(timeout, TimeUnit.MILLISECONDS);
	}

}
