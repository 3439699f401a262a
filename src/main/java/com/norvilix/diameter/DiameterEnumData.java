/*
 * Holds one enumerated Diameter value as an int, with an optional dictionary name for it, behind
 * the DiameterPrimitiveData accessors. decode reads a 4-byte value and looks up its name through
 * DiameterParameterInfo, and getString prefers that name over the number. Each setter that stores
 * a number clears the name, so an old label never outlives a new value. isNull gates every getter.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.IntUtil;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;

public class DiameterEnumData implements DiameterPrimitiveData {
	boolean isNull;
	int data;
	/**
	 * Name for data, set by decode or setString; when it is null, getString falls back to the
	 * decimal number.
	 */
	String string;
	
	@Override
	public Object getData() {
		if ( isNull )
			return null;
		
		return data;
	}

	@Override
	public void setData(Object data) {
		Integer d = IntUtil.toInteger(data);
		if ( d != null ) {
			this.data = (int)d;
			this.string = null;
			isNull = false;
		} else {
			isNull = true;
		}
	}

	@Override
	public Boolean getBoolean() {
		if ( isNull )
			return null;

		return data != 0;
	}

	@Override
	public Date getDate() {
		if ( isNull )
			return null;

		// data counts seconds; the 1000L makes the product a long, so 2,000,000,000 seconds does
		// not wrap as an int product would.
		return new Date(data*1000L);
	}

	@Override
	public Integer getInt() {
		if ( isNull )
			return null;

		return data;
	}

	@Override
	public Long getLong() {
		if ( isNull )
			return null;

		return (long)data;
	}

	@Override
	public String getString() {
		if ( isNull )
			return null;
		
		if ( string != null )
			return string;
		return (String.valueOf(data));
	}

	@Override
	public String toString() {
		return getString();
	}
	
	/**
	 * Sets only the label and leaves isNull as it is, so on a null value getString still returns
	 * null.
	 */
	public void setString(String string) {
		this.string = string;
	}

	@Override
	public void setLong(long data) {
		// Keeps the low 32 bits: 4294967297L is stored as 1.
		this.data = (int)data;
		this.string = null;
		isNull = false;
	}

	@Override
	public void setInt(int data) {
		this.data = data;
		this.string = null;
		isNull = false;
	}

	@Override
	public boolean isNull() {
		return isNull;
	}

	@Override
	public void decode(int appId, DiameterParameterFactory generator,
			DiameterParameterInfo paraInfo, int length, ByteBuffer buf,
			HashMap<String, Class> expectedSubClasses) {
		if ( length == 4 ) {
			this.data = buf.getInt();
			this.isNull = false;
			string = paraInfo.getEnumString(data);
		} else {
			// Any other length is skipped after the bounds check, so the buffer lands on the next
			// item; the previous value and isNull stay as they were.
			if ( length < 0 || length > buf.remaining() )
				throw new BufferUnderflowException();
			buf.position(buf.position() + length);
			uaLog.major("para %s , tag %d is float64 type.. but length is not 8", paraInfo.getParaName(), paraInfo.getAvpCode().getAvpCode());
		}
	}

	@Override
	public int encode(int appId, DiameterDictionary dictionary, DiameterParameterInfo paraInfo, ByteBuffer buf) {
		buf.putInt(data);
		return 4;
	}

}
