/*
 * Holds one UTF8String value as a Java String and converts it between wire bytes and the typed
 * getters. decode reads exactly length bytes from the buffer's position as UTF-8; encode writes
 * the UTF-8 bytes back and returns their count. The numeric setters store decimal text, and the
 * numeric getters pass that text to IntUtil and LongUtil.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.IntUtil;
import com.norvilix.utms.uTMS_Util.LongUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;

// diameter data중 UTF8String 데이터를 정의한다. 
public class DiameterUTF8StringData implements DiameterPrimitiveData
{
	String data;
	
	@Override
	public Object getData() {
		return data;
	}

	@Override
	public void setData(Object data) {
		// Any object is stored as its toString text; a null argument throws NullPointerException.
		this.data = data.toString();
	}
	
	@Override
	public Boolean getBoolean() {
		if (data == null) {
			return null;
		}
		// Only the exact lowercase text "true" gives true; "TRUE" or "1" give false.
		return data.equals("true");
	}

	@Override
	public Date getDate() {
		return null;
	}

	@Override
	public Integer getInt() 
	{
		if (data == null)
			return null;
		return IntUtil.toInteger(data);
	}

	@Override
	public Long getLong() 
	{
		if (data == null)
			return null;
		return LongUtil.valueOf(data);
	}
	
	@Override
	public String getString() {
		return data;
	}
	
	@Override
	public String toString() {
		return getString();
	}
	
	@Override
	public void setLong(long data) {
		this.data=String.valueOf(data);
	}

	@Override
	public void setInt(int data) {
		this.data=String.valueOf(data); 
	}

	@Override
	public boolean isNull() {
		if (data == null) {
			return true; }
		else {
			return false; }
	}
	
	@Override
	public void decode(int appId, DiameterParameterFactory generator, DiameterParameterInfo paraInfo, int length, ByteBuffer buf, HashMap<String, Class> expectedSubClasses) {
		// Advances buf by length bytes; if fewer remain, buf.get throws BufferUnderflowException
		// and data is left unchanged.
		byte[] temp = new byte[length];
		buf.get(temp);
		try {
			data = new String(temp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			uaLog.printStackTrace(e);
			// Falls back to the platform default charset.
			data = new String(temp);
		}
	}

	@Override
	public int encode(int appId, DiameterDictionary dictionary, DiameterParameterInfo paraInfo, ByteBuffer buf) {
		byte[] bytes;
		try {
			// Requires data to be set or decoded first, since a null value throws
			// NullPointerException here; buf also needs room for every byte or put throws
			// BufferOverflowException.
			bytes = data.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			bytes = data.getBytes();
		}
		buf.put(bytes);
		
		return bytes.length;
	}
}
