/*
 * Matches incoming responses to outstanding requests so a caller can block until the peer answers.
 * A sender registers a RequestedData in the shared queue, writes the request and waits. An
 * incoming non-request goes to the first waiting entry with the same transaction, while incoming
 * requests go to the subclass's handleRequest. The queue is guarded by its own monitor, and each
 * sender removes its entry in finally, whether the wait succeeds, times out or fails.
 */
package com.norvilix.socklib;

import com.norvilix.ualib.exceptions.RequestFailureException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.CheckTime;

import java.util.LinkedList;

public abstract class SynchronousClientSocketMessageHandler<MType extends TransactionSockMessage> extends
		SocketMessageHandler<MType> {
	LinkedList<RequestedData<MType>> queue = new LinkedList<>();

	@Override
	public final void handleMessage(SocketInterface sif, CheckTime checker, MType request) {
		if (!request.isRequest()) {
			// Only logs the backlog when more than 100 requests are waiting.
			if ( queue.size() > 100 ) {
				uaLog.info("handle message queue size = %d", queue.size());
			}
			synchronized(queue) {
				for (RequestedData<MType> waiting : queue) {
					if (request.isSameTransaction(waiting.getRequest())) {
						waiting.receiveResponse(request);
						break;
					}
				}
			}
		}
		if (request.isRequest()) {
			handleRequest(sif, checker, request);
		}
	}

	public abstract void handleRequest(SocketInterface sif, CheckTime checker, MType request);

	public MType sendRequestAndRecevieResponse(MType request) throws RequestFailureException
	, InterruptedException{
		RequestedData<MType> rd = new RequestedData<>(request);
		synchronized(queue) {
			// Registered before writing, so a response arriving quickly still finds its waiting
			// entry.
			queue.add(rd);
		}
		
		try {
			writeMessage(request);
			rd.await();
			return rd.getResponse();
		}finally {
			synchronized(queue) {
				queue.remove(rd);
			}
		}
	}
	
	public MType sendRequestAndRecevieResponse(MType request, int timeOut) throws RequestFailureException 
	, InterruptedException {
		RequestedData<MType> rd = new RequestedData<>(request);
		synchronized(queue) {
			queue.add(rd);
		}
		try {
			writeMessage(request);
			boolean isReceived = rd.await(timeOut);
			if (!isReceived)
			{
				return null;
			}
			return rd.getResponse();
		}finally {
			synchronized(queue) {
				queue.remove(rd);
			}
		}
	}
}
