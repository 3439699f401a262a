package com.norvilix.socklib;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.RequestFailureException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.thread.WorkerThread;
import com.norvilix.utms.uTMS_Util.CheckTime;

/**
 * worker for message handling job
 */
public class MessageHandlerWorker extends WorkerThread {
	/**
	 * One checker per worker, reused for every handleMessage call this worker makes.
	 */
	CheckTime checker = new CheckTime("WorkThread", 30);
	/**
	 * work for job. it decide to decode and handle message or make error response
	 * @param args handling job
	 */
	@Override
	protected void work(Object... args) {
		MessageHandlerJob message = (MessageHandlerJob) args[0];
		try {
			// The body is decoded here on the worker thread, before the handler sees the message.
			message.message.decodeBody();
			message.sc.handleMessage(message.intf, checker, message.message);
		} catch (InvalidParameterException e) {
			uaLog.printStackTrace(e);
			if (message.message instanceof TransactionSockMessage) {
				TransactionSockMessage errResponse = ((TransactionSockMessage) message.message).getErrorResponse(e);
				if (errResponse != null) {
					try {
						message.sc.writeMessage(errResponse);
					} catch (RequestFailureException e1) {
						uaLog.printStackTrace(e1);
					}
				}
			}
		}
	}
}
