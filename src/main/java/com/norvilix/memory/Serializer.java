/*
 * Converts objects to and from byte arrays for storing map values natively.
 */
package com.norvilix.memory;

import java.io.IOException;

public interface Serializer {
	public byte[] serialize(Object obj) throws IOException;
	public Object deserialize(byte[] data) throws IOException,ClassNotFoundException;
}
