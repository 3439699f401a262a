/*
 * Contract for one AVP value: typed accessors over a single payload, a null check, decode from a
 * buffer given the raw data length, factory and expected subclasses, and encode through the
 * dictionary, which returns an int.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;

public interface DiameterData {
	Object getData();
	Integer getInt();
	Long getLong();
	Boolean getBoolean();
	Date getDate();
	String getString();
	boolean isNull();
	void decode(int appId, DiameterParameterFactory generator, DiameterParameterInfo para, int rawDataLength, ByteBuffer buff, HashMap<String, Class> expectedSubClasses) throws InvalidParameterException;
	int encode(int appId, DiameterDictionary dictionary, DiameterParameterInfo para, ByteBuffer buff);
}
