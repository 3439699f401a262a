/*
 * Callback that gets each message buffer read from a queue.
 */
package com.norvilix.ualib.syslib;

import java.nio.ByteBuffer;

public interface MessageQueueListener {
	public void messageReceived(ByteBuffer message);
}
