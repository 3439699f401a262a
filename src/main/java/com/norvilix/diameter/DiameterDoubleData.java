/*
 * Holds one nullable 64-bit floating point value. decode reads eight bytes as a double and skips
 * over any other length with a log line, leaving the previous value. encode always writes eight
 * bytes, and the integer getters truncate toward zero.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.DoubleUtil;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;

public class DiameterDoubleData implements DiameterPrimitiveData {
	/**
	 * Starts false, so a new instance reports 0.0 rather than null.
	 */
	boolean isNull;
	double data;
	@Override
	public Object getData() {
		if (isNull)
			return null;
		return data;
	}

	@Override
	public void setData(Object data) {
		// A value DoubleUtil cannot convert marks the data null but keeps the old number.
		Double value = DoubleUtil.valueOf(data);
		if (value != null) {
			this.data = value;
			isNull = false;
		} else
			isNull = true;
	}

	@Override
	public Boolean getBoolean() {
		if (isNull)
			return null;
		// Any non-zero value, NaN included, gives true.
		return data != 0;
	}

	@Override
	public Date getDate() {
		return null;
	}

	@Override
	public Integer getInt() {
		if (isNull)
			return null;
		// The cast truncates, e.g. 3.9 gives 3 and -3.9 gives -3, and it saturates outside the int
		// range.
		return (int) data;
	}

	@Override
	public Long getLong() {
		if (isNull)
			return null;
		return (long) data;
	}

	@Override
	public String getString() {
		if (isNull)
			return null;
		return String.valueOf(data);
	}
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
		this.data = data;
		isNull = false;
	}

	@Override
	public boolean isNull() {
		return isNull;
	}

	@Override
	public void decode(int appId, DiameterParameterFactory generator, DiameterParameterInfo paraInfo, int length, ByteBuffer buf, HashMap<String, Class> expectedSubClasses) {
		if (length == 8) {
			data = buf.getDouble();
			isNull = false;
		} else {
			// Checked before skipping so the position never passes the buffer limit.
			if (length < 0 || length > buf.remaining())
				throw new BufferUnderflowException();
			buf.position(buf.position() + length);
			uaLog.major("para %s , tag %d is float64 type.. but length is not 8", paraInfo.getParaName(), paraInfo.getAvpCode().getAvpCode());
		}
	}    

	@Override
	public int encode(int appId, DiameterDictionary dictionary, DiameterParameterInfo paraInfo, ByteBuffer buf) {
		// isNull is not consulted, so a null value is written as the stored number.
		buf.putDouble(data);
		return 8;
	}

}
