/*
 * Holds a Diameter OctetString as a raw byte array, where a null array means no value. setData
 * turns several Java types into bytes, and the getters read those bytes back as numbers or text.
 * decode and encode copy the array to and from the buffer unchanged.
 */
package com.norvilix.diameter;

import com.norvilix.utms.uTMS_Util.ByteUtil;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;

public class DiameterOctetStringData implements DiameterPrimitiveData {
	byte [] data;
	
	@Override
	public Object getData() {
		return data;
	}

	@Override
	public void setData(Object value) {
		if ( value == null )
			data = null;
		
		if ( value instanceof byte [] )
			data = (byte [] )value;
		else if ( value instanceof Integer )
			data = ByteUtil.toBytes(((Integer)value).intValue());
		else if ( value instanceof Long )
			data = ByteUtil.toBytes(((Long)value).longValue());
		else if ( value instanceof Number )
			data = ByteUtil.toBytes(((Number)value).intValue());
		else if ( value instanceof Date )
			data = ByteUtil.toBytes((int)(((Date)value).getTime() / 1000));
		else if ( value instanceof String ) {
			// A 0x prefix means hex text; otherwise the string's bytes in the platform default
			// charset are kept.
			if ( ((String) value).startsWith("0x") )
				data = ByteUtil.hexStrToOctet((String) value);
			else
				data = ((String) value).getBytes();
		}
		
	}

	@Override
	public Boolean getBoolean() {
		if ( data == null )
			return null;

		return (DiameterParameter.toInt(data) != 0);
	}

	@Override
	public Date getDate() {
		return null;
	}

	@Override
	public Integer getInt() {
		if ( data == null )
			return null;

		return DiameterParameter.toInt(data);
	}

	@Override
	public Long getLong() {
		if ( data == null )
			return null;

		return DiameterParameter.toLong(data);
	}

	@Override
	public String getString() {
		if ( data == null )
			return null;
		
		// Printable ASCII bytes become text directly; anything else is formatted by StringUtil
		// instead.
		if ( ByteUtil.isAsciiString(data) ) {
			return new String(data);
		}
		return StringUtil.sprintf("%s", data);
	}
	
	@Override
	public String toString() {
		return getString();
	}

	@Override
	public void setLong(long data) {
		this.data = ByteUtil.toBytes(data);
	}

	@Override
	public void setInt(int data) {
		this.data = ByteUtil.toBytes(data);
	}

	@Override
	public boolean isNull() {
		if ( data == null )
			return true;
		else
			return false;
	}

	@Override
	public void decode(int appId, DiameterParameterFactory generator,
			DiameterParameterInfo paraInfo, int length, ByteBuffer buf,
			HashMap<String, Class> expectedSubClasses) {
		// Checks before allocating, so a negative or oversized length throws rather than creating
		// the array; a length of zero gives an empty array.
		if ( length < 0 || length > buf.remaining() )
			throw new BufferUnderflowException();
		data = new byte [length];
		
		buf.get(data);
	}

	@Override
	public int encode(int appId, DiameterDictionary dictionary, DiameterParameterInfo paraInfo, ByteBuffer buf) {
		buf.put(data);
		
		// The byte count written equals the array length, since the whole array is put.
		return data.length;
	}

}
