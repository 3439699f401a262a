/*
 * Marker interface: the output stream writes any object implementing this as null.
 */
package com.norvilix.serialize;

public interface NotSerializable {
	
}
