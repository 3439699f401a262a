/*
 * Defines what transaction matching needs: telling requests from responses, pairing them, and
 * building replies or error replies.
 */
package com.norvilix.socklib;

public abstract class TransactionSockMessage<MType extends TransactionSockMessage> extends NSSockMessage {
	
	protected abstract boolean isSameTransaction(MType request);
	public abstract MType getErrorResponse(Exception e);
	public abstract MType getResponse();
	public abstract boolean isRequest();
}
