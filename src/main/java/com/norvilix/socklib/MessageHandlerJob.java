package com.norvilix.socklib;

/**
 * job of message handler
 * job consist of socket interface and message object 
 * 
 */
class MessageHandlerJob {
	/**
	 * socket interface
	 */
	SocketInterface intf;
	/**
	 * socket handle
	 */
	SocketMessageHandler sc;
	/**
	 * message
	 */
	NSSockMessage message;
	
	
	/**
	 * Carries everything MessageHandlerWorker needs to decode and dispatch one message on a worker
	 * thread.
	 */
	public MessageHandlerJob(SocketInterface intf, SocketMessageHandler sc,
			NSSockMessage message) {
		super();
		this.intf = intf;
		this.sc = sc;
		this.message = message;
	}
}
