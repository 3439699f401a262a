/*
 * Holds one 4-byte parameter slot read both as an int and as an offset-and-size pair, and writes
 * back whichever form is set.
 */
package com.norvilix.ualib.syslib;

import java.nio.ByteBuffer;

class para
{
	int value;
	/**
	 * -1 marks no data, so a new para writes value.
	 */
	short offset = -1;
	short size;
	
	public para(ByteBuffer buf)
	{
		int pos = buf.position();
		value = buf.getInt();
		// Rewinds so the same four bytes are read again as two shorts.
		buf.position(pos);
		offset = buf.getShort();
		size = buf.getShort();
	}
	
	public para()
	{
		
	}
	
	public void toBytes(ByteBuffer buf)
	{	
		if(offset >= 0 && size > 0){
			buf.putShort(offset);
			buf.putShort(size);
		}
		else{
			buf.putInt(value);
		}
	}
}
