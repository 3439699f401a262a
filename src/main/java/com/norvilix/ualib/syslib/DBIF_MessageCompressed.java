/*
 * Reads and writes a DBIF message whose parameter entries and type bytes are sized to nPara
 * instead of MAX_PARA_NUM, so its byte form is shorter than the parent's.
 */
package com.norvilix.ualib.syslib;

import java.nio.ByteBuffer;

/**
 * class DBIF_MessageCompressed
 * DBIF message carrying only nPara parameters and types
 * 
 */
public class DBIF_MessageCompressed extends DBIF_Message {

	public DBIF_MessageCompressed(int nPara)
	{
		super(nPara);
	}
	
	public DBIF_MessageCompressed(ByteBuffer buf)
	{
		nPara = buf.getShort();
		dataLen = buf.getShort();
		// nPara sizes the arrays, so it is checked first; for example, nPara 3 reads three
		// parameter entries, then three type bytes, then dataLen data bytes.
		if(nPara < 0 || nPara > MAX_PARA_NUM) throw new IllegalArgumentException("invalid nPara = "+nPara);
		if(dataLen < 0) throw new IllegalArgumentException("invalid dataLen = "+dataLen);
		para = new para[nPara];
		data = new byte[dataLen];
		int i;
		for(i = 0; i < nPara; i++) {
			para[i] = new para (buf);
		}

		byte[] comType = new byte[nPara];
		buf.get(comType);
		this.type = comType;
		buf.get(data, 0, dataLen);

	}
	/**
	 * method: toBytes
	 * description: writes the message into the bytebuffer
	 * @param buf ByteBuffer
	 */
	@Override
	public void toBytes(ByteBuffer buf)
	{
		buf.putShort(nPara);
		buf.putShort(dataLen);

		for(int i = 0; i < nPara; i++) {
			if(para[i] == null) 
				null_para.toBytes(buf);
			else 
				para[i].toBytes(buf);
		}
		
		// One type byte per parameter, matching the nPara type bytes the ByteBuffer constructor
		// reads back.
		for(int i = 0; i < nPara; i++) {
			buf.put(type[i]);
		}
		buf.put(data, 0, dataLen);
	}
}
