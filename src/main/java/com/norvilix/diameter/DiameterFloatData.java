/*
 * Holds one Diameter 32-bit float value with a null flag and converts it to boolean, integer and
 * string views; there is no date view. decode takes the value only when the length is four bytes,
 * and encode always writes four, so a round trip keeps the value. Other lengths are skipped.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.DoubleUtil;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;

public class DiameterFloatData implements DiameterPrimitiveData {
	boolean isNull;
	float data;
	
	@Override
	public Object getData() {
		if ( isNull )
			return null;
		
		return data;
	}

	@Override
	public void setData(Object data) {
		// Parses through Double and then narrows to float; input DoubleUtil cannot convert marks
		// the value null but keeps the old number.
		Double d = DoubleUtil.valueOf(data);
		if ( d != null ) {
			this.data = d.floatValue();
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
		return null;
	}

	@Override
	public Integer getInt() {
		if ( isNull )
			return null;
		
		// The cast truncates toward zero: 2.7f gives 2 and -2.7f gives -2.
		return (int)data;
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
		
		return String.valueOf(data);
	}

	@Override
	public String toString() {
		return getString();
	}

	@Override
	public void setLong(long data) {
		// Widening a long to float can round: 16777217 is stored as 16777216.
		this.data = data;
		isNull = false;
	}

	@Override
	public void setInt(int data) {
		this.data = data;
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
			this.data = buf.getFloat();
			this.isNull = false;
		} else {
			// The bounds check comes first, so a bad length throws instead of moving position past
			// the limit; a valid length is skipped and the old value stays.
			if ( length < 0 || length > buf.remaining() )
				throw new BufferUnderflowException();
			buf.position(buf.position() + length);
			uaLog.major("para %s , tag %d is float64 type.. but length is not 8", paraInfo.getParaName(), paraInfo.getAvpCode().getAvpCode());
		}
	}

	@Override
	public int encode(int appId, DiameterDictionary dictionary, DiameterParameterInfo paraInfo, ByteBuffer buf) {
		buf.putFloat(data);
		return 4;
	}

}
