package com.norvilix.socklib;

import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.exceptions.RequestFailureException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.thread.LinkedBlockingQueueFixed;
import com.norvilix.utms.uTMS_Util.CheckTime;

/**
 * Client interface for one message type T. Incoming requests are queued for receiveRequest, and
 * working messages are created by reflection from messageClass.
 */
public class GenericClientSocketInterface<T extends TransactionSockMessage> extends
		ClientSocketInterface {

	Class<T> messageClass;
	public GenericClientSocketInterface(String blockName, int numThread, Class<T> messageClass) {
		super(blockName, numThread);
		this.messageClass = messageClass;
	}
	
	LinkedBlockingQueueFixed<T> requestQueue = new LinkedBlockingQueueFixed<T>();
	/**
	 * receive request message from outside
	 * @return request message
	 * @throws InterruptedException if interrupted
	 */
	public T receiveRequest() throws InterruptedException {
		// Blocks until an incoming request has been queued.
		return requestQueue.take();
	}
	
	/**
	 * send response
	 * @param neType node type to send response
	 * @param response response message
	 * @throws NotFoundException if no connection found for node type
	 * @throws RequestFailureException if communication error occurred
	 */
	public void sendResponse(String neType, T response) throws NotFoundException, RequestFailureException{
		SockConnection sc = getAbitraryConnectedConnection( neType);
		SocketMessageHandler handler = sc.getMessageHandler();
		handler.writeMessage(response);
	}
	@Override
	protected SynchronousClientSocketMessageHandler createSynchronousMessageHandler(
			SockConnection sc) {
		return new SynchronousClientSocketMessageHandler<T>() {
			
			@Override
			public void handleRequest(SocketInterface sif, CheckTime checker,
					T request) {
				// Hands each incoming request over to whichever thread calls receiveRequest.
				requestQueue.add(request);
			}
			
			@Override
			protected T allocWorkingMessage() {
				try {
					// messageClass needs an accessible no-arg constructor; otherwise the failure
					// is logged and null is returned.
					return messageClass.newInstance();
				} catch (InstantiationException e) {
					uaLog.printStackTrace(e);
				} catch (IllegalAccessException e) {
					uaLog.printStackTrace(e);
				}
				return null;
			}
		};
	}

}
