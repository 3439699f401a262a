package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.stringFormatTable.PropertyTableFormatter;

import java.nio.ByteBuffer;

/**
 * class DBIF_Message
 * parameter message for communication with DBIF
 * 
 */
public class DBIF_Message implements UalibQData{
	/**
	 * maximum number of parameters
	 */
	public static final int MAX_PARA_NUM = 32;
	/**
	 * integer parameter type
	 */
	public static final int TYPE_INT 	= 0x01;
	/**
	 * string parameter type
	 */
	public static final int TYPE_STRING = 0x04;
	/**
	 * OCTET parameter type
	 */
	public static final int TYPE_OCTET 	= 0x07;


	/**
	 * Wire layout: nPara and dataLen as shorts, MAX_PARA_NUM para entries, MAX_PARA_NUM type
	 * bytes, then dataLen bytes of data.
	 */
	short 		nPara;
	short 		dataLen;

	para 		para[] 	= null;

	byte 		type[] 	= null;
	byte 		data[] 	= null;
	
	/**
	 * Written for unset slots so that toBytes always emits MAX_PARA_NUM entries.
	 */
	para null_para = new para();
	
	@Override
	public String toString()
	{
		PropertyTableFormatter propTable = new PropertyTableFormatter(2);
		propTable.addValue("dataLen", dataLen);
		propTable.addValue("nPara", nPara);
		return propTable.toString();
	}

	/**
	 * method: DBIF_Message
	 * description: constructor
	 * @param nPara number of parameters
	 */
	public DBIF_Message(int nPara)
	{
		init(nPara);
	}
	DBIF_Message()
	{
	}

	/**
	 * Builds a message from the bytes in the given ByteBuffer.
	 * @param buf ByteBuffer 
	 */
	public DBIF_Message(ByteBuffer buf)
	{
		// All MAX_PARA_NUM entries and type bytes are read whatever nPara says.
		nPara = buf.getShort();
		dataLen = buf.getShort();
		if(dataLen < 0) throw new IllegalArgumentException("invalid dataLen = "+dataLen);
		para = new para[MAX_PARA_NUM];
		type = new byte[MAX_PARA_NUM];
		// data is exactly dataLen long, so the overflow check rejects any later setStr or setOctet
		// on a parsed message.
		data = new byte[dataLen];
		int i;
		for(i = 0; i < MAX_PARA_NUM; i++) {
			para[i] = new para (buf);
		}

		buf.get(type);
		buf.get(data, 0, dataLen);

	}

	/**
	 * method: init
	 * description: resets the message to empty parameters
	 * @param nPara 
	 */
	public void init(int nPara)
	{
		this.nPara = (short)nPara;
		dataLen = 0;

		para = new para[MAX_PARA_NUM];
		for(int i = 0 ; i < MAX_PARA_NUM ; i ++)
			para[i] = null;
		type = new byte[MAX_PARA_NUM];
		// The overflow check uses >=, so at most 4095 of these 4096 bytes can be filled.
		data  = new byte[4096];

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

			for(int i = 0; i < MAX_PARA_NUM; i++) {
				if(para[i] == null) 
					null_para.toBytes(buf);
				else 
					para[i].toBytes(buf);
			}

			buf.put(type);
			buf.put(data, 0, dataLen);
	}

	/**
	 * method: setInt
	 * description: sets an int parameter.
	 * @param idx parameter index
	 * @param value int value.
	 */
	@Override
	public void setInt(int idx, int value) throws InvalidParameterException
	{
		if(idx >= MAX_PARA_NUM) throw new InvalidParameterException("index is over MAX_PARA_NUM idx = "+idx);

		type[idx] = TYPE_INT;
		if(para[idx] == null)  para[idx] = new para();
		para[idx].value = value;
	}

	/**
	 * method: getObject
	 * description: returns the parameter according to its type
	 * @param paraIdx parameter index.
	 */
	@Override
	public Object getObject(int paraIdx) throws InvalidParameterException
	{
		if(getType(paraIdx) == TYPE_INT) return getInt(paraIdx);
		else if(getType(paraIdx) == TYPE_STRING) return getStr(paraIdx);
		else if(getType(paraIdx) == TYPE_OCTET) return getOctet(paraIdx);

		return null;
	}

	/**
	 * method: getInt
	 * description: returns an int parameter.
	 * @param paraIdx parameter index.
	 */
	@Override
	public int getInt(int paraIdx) throws InvalidParameterException
	{
		if(getType(paraIdx) != TYPE_INT) throw new InvalidParameterException("parameter type not int paraIdx = "+paraIdx);

		return para[paraIdx].value;
	}

	/**
	 * method: getStr
	 * description: returns a string parameter; an int parameter is returned as text.
	 * @param paraIdx parameter index.
	 */
	@Override
	public String getStr(int paraIdx) throws InvalidParameterException
	{
		// An int parameter is returned as decimal text, e.g. 42 gives "42".
		if(getType(paraIdx) != TYPE_STRING) {
			if(getType(paraIdx) == TYPE_INT) {
				return getObject(paraIdx).toString();
			}
			throw new InvalidParameterException("parameter type not string paraIdx = "+paraIdx);
		}
		checkDataRange(paraIdx);

		// string ends at the first 0 byte
		int bufLength = para[paraIdx].size;
		// setStr stores a trailing 0 inside size, e.g. "abc" has size 4 and yields 3 bytes.
		for(int i = 0; i < para[paraIdx].size; i++) {
			if(data[para[paraIdx].offset + i] == 0) {
				bufLength = i;
				break;
			}
		}
		byte[] buf = new byte[bufLength];
		System.arraycopy(data, para[paraIdx].offset, buf, 0, bufLength);
		// Decoded with the platform default charset, as setStr encodes.
		return new String(buf);
	}

	/**
	 * method: setStr
	 * description: sets a 0-terminated string parameter
	 * @param idx parameter index.
	 * @param value string value.
	 */
	@Override
	public void setStr(int idx, String value) throws InvalidParameterException
	{
		if(idx >= MAX_PARA_NUM) throw new InvalidParameterException("index is over MAX_PARA_NUM idx = "+idx);

		byte[] strBytes = value.getBytes();
		// len counts the terminating 0 byte.
		int len = strBytes.length + 1;

		//
		// data memory over check 
		//
		if(dataLen + len >= data.length) throw new InvalidParameterException("data length overflow dataLen = "+(dataLen + len));

		type[idx] = TYPE_STRING;
		if(para[idx] == null)  para[idx] = new para();
		// Each set appends at dataLen; setting the same index again leaves the old bytes counted
		// in dataLen.
		para[idx].offset = dataLen;
		para[idx].size = (short)len;

		System.arraycopy(strBytes, 0, data, para[idx].offset, strBytes.length);
		data[(int)para[idx].offset + len - 1] = 0;

		dataLen += len;
	}

	/**
	 * method: getOctet
	 * description: returns an OCTET parameter
	 * @param paraIdx parameter index.
	 */
	@Override
	public byte[] getOctet(int paraIdx) throws InvalidParameterException {
		if((type[paraIdx] & TYPE_OCTET) != TYPE_OCTET) throw new InvalidParameterException("parameter type not octet paraIdx = "+paraIdx);
		checkDataRange(paraIdx);

		byte[] buf = new byte[para[paraIdx].size];
		System.arraycopy(data, para[paraIdx].offset, buf, 0, buf.length);
		return buf;
	}
	
	/**
	 * method: setOctet
	 * description: sets an OCTET parameter
	 * @param idx parameter index.
	 * @param value octet value.
	 */
	@Override
	public void setOctet(int idx, byte[] value) throws InvalidParameterException {
		if(idx >= MAX_PARA_NUM) throw new InvalidParameterException("index is over MAX_PARA_NUM idx = "+idx);
		int len = value.length;

		//
		// data memory over check 
		//
		if(dataLen + len >= data.length) throw new InvalidParameterException("data length overflow dataLen = "+(dataLen + len));

		type[idx] = TYPE_OCTET;
		if(para[idx] == null)  para[idx] = new para();
		para[idx].offset = dataLen;
		para[idx].size = (short)len;
		byte[] strBytes = value;
		System.arraycopy(strBytes, 0, data, para[idx].offset, strBytes.length);


		dataLen += len;
	}

	/**
	 * method: getLength
	 * description: returns the length of the message in bytes
	 * @return int default
	 */
	@Override
	public int getLength()
	{
		// fixed header length plus data length
		int ret = 168 + dataLen;
		return ret;
	}

	/**
	 * method: getNPara
	 * description: returns the number of parameters
	 * @return int default
	 */
	@Override
	public int getNPara()
	{
		return nPara;
	}

	/**
	 * method: getDataLen
	 * description: returns the length of the data area in bytes
	 * @return int default
	 */
	public int getDataLen()
	{
		return dataLen;
	}

	/**
	 * method: getUserData
	 * description: always returns 0
	 * @return int default
	 */
	@Override
	public int getUserData()
	{
		return 0;
	}

	/**
	 * method: init
	 * description: same as init(para); extPara is ignored
	 */
	@Override
	public void init(int para, int extPara)
	{
		init(para);
	}

	/**
	 * method: getType
	 * description: returns the type of the parameter
	 * @return int parameter type
	 */
	@Override
	public int getType(int idx) {
		// Only the low 4 bits of the type byte form the type.
		return type[idx] & 0x0000000f;
	}

	private void checkDataRange(int paraIdx) throws InvalidParameterException
	{
		// Guards against entries whose offset or size point outside data.
		int offset = para[paraIdx].offset;
		int size = para[paraIdx].size;
		if(offset < 0 || size < 0 || offset + size > data.length)
			throw new InvalidParameterException("parameter out of data range paraIdx = "+paraIdx);
	}
}
