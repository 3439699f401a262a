/*
 * Calls the listener given as the first work argument with the message buffer given second.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.thread.WorkerThread;

import java.nio.ByteBuffer;

public class MessageQueueWorker extends WorkerThread {

	@Override
	protected void work(Object... args) {
		MessageQueueListener listener = (MessageQueueListener)args[0];
		ByteBuffer buf = (ByteBuffer)args[1];
		listener.messageReceived(buf);
	}

}
