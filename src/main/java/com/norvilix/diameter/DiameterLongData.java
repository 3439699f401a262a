/*
 * Holds one Diameter 64-bit integer with a null flag and offers boolean, Date, int, long and
 * string views. decode accepts only an 8-byte payload and encode always writes 8 bytes, so the two
 * stay symmetric.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.LongUtil;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;

public class DiameterLongData implements DiameterPrimitiveData {
	boolean isNull;
	long data;
	
	@Override
	public Object getData() {
		if ( isNull )
			return null;
		
		return data;
	}

	@Override
	public void setData(Object data) {
		// If LongUtil yields null, isNull is set and the previous number stays in data.
		Long d = LongUtil.valueOf(data);
		if ( d != null ) {
			this.data = d;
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
		
		// Unlike the 32-bit types, the value is taken directly as milliseconds since the epoch,
		// not as seconds.
		return new Date(data);
	}

	@Override
	public Integer getInt() {
		if ( isNull )
			return null;
		
		// The cast keeps the low 32 bits: 4294967297L gives 1.
		return (int)data;
	}

	@Override
	public Long getLong() {
		if ( isNull )
			return null;
		
		return data;
	}

	@Override
	public String getString() {
		if ( isNull )
			return null;
		
		return String.valueOf(data);
	}

	@Override
	public String toString() {
		return getString();
	}

	@Override
	public void setLong(long data) {
		this.data = data;
		isNull = false;
	}

	@Override
	public void setInt(int data) {
		this.data = (long)data;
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
		if ( length == 8 ) {
			this.data = buf.getLong();
			this.isNull = false;
		} else {
			// A length other than 8 is skipped after the bounds check, so the buffer moves on to
			// the next item without changing the value.
			if ( length < 0 || length > buf.remaining() )
				throw new BufferUnderflowException();
			buf.position(buf.position() + length);
			uaLog.major("para %s , tag %d is float64 type.. but length is not 8", paraInfo.getParaName(), paraInfo.getAvpCode().getAvpCode());
		}
	}

	@Override
	public int encode(int appId, DiameterDictionary dictionary, DiameterParameterInfo paraInfo, ByteBuffer buf) {
		buf.putLong(data);
		return 8;
	}

}
