/*
 * Reads messages from one MessageQueue in a loop until stopQueue is called, handing each to a
 * listener either on this thread or through a pool of MessageQueueWorker threads. With a pool,
 * each message is copied into its own buffer first; on exit the pool is dismissed.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.thread.WorkerManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageQueueThread extends Thread {
	MessageQueue queue;
	MessageQueueListener listener;
	WorkerManager manager;
	/**
	 * Starts true; stopQueue clears it and the loop ends once the current read returns.
	 */
	volatile boolean stopFlag = true;
	
	public MessageQueueThread(MessageQueue queue, MessageQueueListener listener) {
		this.queue = queue;
		this.listener = listener;
	}
	
	@SuppressWarnings("unchecked")
	public MessageQueueThread(MessageQueue queue,int numThread,
			MessageQueueListener listener) throws InstantiationException, IllegalAccessException {
		this.queue = queue;
		this.listener = listener;
		manager = new WorkerManager("message queue manager" ,numThread, MessageQueueWorker.class);
	}
	
	public void run() {
		ByteBuffer buf = ByteBuffer.allocate(30000);
		if( manager != null ) manager.start();

		if( queue != null ) {
			while(stopFlag) {
				try {
					int ret = queue.readMessage(buf);
					if( ret >= 0 ) {
						if( manager != null ) {
							// copy the message so the read buffer can be reused
							ByteBuffer message = ByteBuffer.allocate(buf.remaining());
							message.put(buf);
							message.flip();
							message.order(ByteOrder.nativeOrder());
							manager.work(listener,message);
						} else {
							// Without a pool the listener gets the read buffer itself, which the
							// next read clears.
							buf.order(ByteOrder.nativeOrder());
							listener.messageReceived(buf);
						}
					}
						
				} catch(Throwable e) {
					uaLog.major("read message length = %s",buf.limit());
					uaLog.printStackTrace(e);
				}
			}
		}

		if( manager != null ) {
			manager.gracefulDissmissWorkers();
		}
	}
	
	public void stopQueue() {
		stopFlag = false;
	}
}
