/*
 * Keeps a message's body bytes until decodeBody parses them once through the subclass's readBody;
 * subclasses also supply header parsing, lengths and writing.
 */
package com.norvilix.socklib;

import com.norvilix.nextstep.NSObject;
import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.nio.ByteBuffer;

public abstract class NSSockMessage extends NSObject {
	ByteBuffer bodyData;
	/**
	 * Copies only the remaining bytes into a new flipped buffer; null keeps any previous body.
	 */
	void setBodyData(ByteBuffer buf) {
		if (buf != null) {
			bodyData = ByteBuffer.allocate(buf.remaining());
			bodyData.put(buf);
			bodyData.flip();
		}
	}
	public void decodeBody() throws InvalidParameterException {
		if (bodyData != null) {
			readBody(bodyData);
			// Clearing makes later calls do nothing; if readBody throws, the body stays.
			bodyData = null;
		}
	}

	protected abstract int getHeaderLength();

	protected abstract void readHeader(ByteBuffer buf) throws InvalidParameterException;

	protected abstract int getBodyLength();

	public abstract void write(ByteBuffer buf);

	protected abstract void readBody(ByteBuffer buf) throws InvalidParameterException;
}
