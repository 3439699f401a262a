/*
 * Holds an ordered list of up to 500 typed parameters plus two short counters, and converts it to
 * and from a fixed-layout byte record. The record is four shorts (data length, nData, parameter
 * count, nExtPara), then a slot area of 4 bytes for each of the 500 slots, then 500 type bytes,
 * then a variable data area. The byte constructor and toBytes locate these areas by the same
 * offsets. Setters append or place parameters by index, and getters reject indexes that are out of
 * range or hold null.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.stringFormatTable.PropertyTableFormatter;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MMIF_Message implements UalibQData {
	public static final int MAX_PARA_NUM = 500;
	short nData, nExtPara;
	/**
	 * Entries may be null where an indexed setter skipped ahead; such entries are written as null
	 * parameters and are rejected by every getter.
	 */
	ArrayList<UaMessageParameter> paraList = new ArrayList<UaMessageParameter>();
	
	public String toString() {
		PropertyTableFormatter propTable = new PropertyTableFormatter(2);
		// The data length exists only as a local value while reading or writing bytes, so it is
		// not known here.
		propTable.addValue("dataLen","unknown");
		propTable.addValue("nData",nData);
		propTable.addValue("nPara",paraList.size());
		propTable.addValue("nExtPara", nExtPara);
		StringBuilder buf = new StringBuilder();
		for(int i=0;i<paraList.size();i++) {
			try {
				buf.append(StringUtil.sprintf("para[%d] = %s\n", i,getPara(i)));
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}
		return StringUtil.sprintf("%s\n%s", propTable.toString(),buf);
	}
	
	public MMIF_Message(int nData, int nExtPara) {
		this.nData = (short)nData;
		this.nExtPara = (short)nExtPara;
	}

	@Override
	public void init(int nData, int nExtPara) {
		this.nData = (short)nData;
		this.nExtPara = (short)nExtPara;
	}
	
	public MMIF_Message() {

	}
	
	public MMIF_Message(ByteBuffer buf) {
		// The counts are read as signed shorts, so a parameter count above 32767 arrives negative
		// and is rejected below along with counts over 500.
		int dataLen = buf.getShort();
		nData = buf.getShort();
		int nPara = buf.getShort();
		nExtPara = buf.getShort();
		if( nPara < 0 || nPara > MAX_PARA_NUM ) {
			throw new IllegalArgumentException("invalid parameter count nPara = " + nPara);
		}
		
		// The slot area starts here, the type bytes start 2000 bytes later and the data area 2500
		// bytes later; the type buffer is limited to the 500 type bytes.
		int paraPos = buf.position();
		buf.position(paraPos+MAX_PARA_NUM*4);
		ByteBuffer typeBuf = buf.slice();
		typeBuf.limit(MAX_PARA_NUM);
		
		buf.position(paraPos + MAX_PARA_NUM*4 +MAX_PARA_NUM);
		ByteBuffer dataBuf = buf.slice();
		// The data length is checked against what remains after the data area's start, so a short
		// record fails here rather than during decoding.
		if( dataLen < 0 || dataLen > dataBuf.capacity() ) {
			throw new IllegalArgumentException("invalid data length dataLen = " + dataLen);
		}
		dataBuf.limit(dataLen);
		
		// Rewinds to the slot area; each decode call takes the next type byte from typeBuf and is
		// also handed buf and dataBuf.
		buf.position(paraPos);
		
		for(int i=0;i<nPara;i++) {
			UaMessageParameter para = UaMessageParameter.decode(typeBuf.get(),buf,dataBuf);
			paraList.add(para);
		}
	}
	
	public void toBytes(ByteBuffer buf) {
		
		// The data length is written as 0 first and patched at the end, because it is known only
		// once every parameter has written its data.
		int posDataLen = buf.position();
		buf.putShort((short)0);
		buf.putShort(nData);
		buf.putShort((short)paraList.size());
		buf.putShort(nExtPara);
		
		int pos = buf.position();
		buf.position(pos+MAX_PARA_NUM*4);
		ByteBuffer typeBuf = buf.slice();
		typeBuf.limit(MAX_PARA_NUM);
		
		buf.position(pos + MAX_PARA_NUM*4 +MAX_PARA_NUM);
		ByteBuffer dataBuf = buf.slice();
		buf.position(pos);
		int i = 0;
		// Null entries are written as NULL_PARA so slot positions stay aligned with parameter
		// indexes.
		for(i=0;i<paraList.size(); i++) {
			UaMessageParameter para = paraList.get(i);
			if( para != null ) {
				para.toBytes(buf, typeBuf, dataBuf);
			} else {
				UaMessageParameter.NULL_PARA.toBytes(buf, typeBuf, dataBuf);
			}
		}
		
		// pad the remaining slots with null parameters
		for( i = paraList.size(); i< MAX_PARA_NUM; i++) {
			UaMessageParameter.NULL_PARA.toBytes(buf, typeBuf, dataBuf);
		}
		
		// dataBuf.position() is the number of data bytes written; buf is then moved past the data
		// area, e.g. with 12 data bytes it ends 2512 bytes after pos.
		buf.position(posDataLen);
		buf.putShort((short)dataBuf.position());
		buf.position(pos+MAX_PARA_NUM*4 +MAX_PARA_NUM + dataBuf.position());
	}
	
	/**
	 * Appends at the next index and fails once 500 parameters exist.
	 */
	public void setInt(int value) throws InvalidParameterException {
		if( paraList.size() == MAX_PARA_NUM ) {
			throw new InvalidParameterException("index is over MAX_PARA_NUM idx = " + paraList.size());
		}
		
		paraList.add(new UaMessageParameter(value));
	}
	
	@Override
	public void setInt(int idx, int value) throws InvalidParameterException {
		// Indexes of 500 or more are rejected. With 2 parameters, setInt(4, v) adds nulls at 2 and
		// 3 and then v at 4; an existing index is overwritten.
		if( idx >= MAX_PARA_NUM ) {
			throw new InvalidParameterException("index is over MAX_PARA_NUM idx = " + idx);
		}
		
		if( idx > paraList.size() ) {
			while( idx > paraList.size() ) paraList.add(null);  // expand parameter list 
			paraList.add(new UaMessageParameter(value));
		} else if( idx == paraList.size()) {
			paraList.add(new UaMessageParameter(value));
		} else {
			paraList.set(idx, new UaMessageParameter(value));
		}
	}
	
	public int getInt(int paraIdx) throws InvalidParameterException {
		if( paraList.size() <= paraIdx ||  paraList.get(paraIdx) == null) {
			throw new InvalidParameterException("no such parameter paraIdx = " + paraIdx);
		}
		return paraList.get(paraIdx).getInt();
	}
	
	public String getStr(int  paraIdx) throws InvalidParameterException{
		if( paraList.size() <= paraIdx || paraList.get(paraIdx) == null) {
			throw new InvalidParameterException("no such parameter paraIdx = " + paraIdx);
		}
		return paraList.get(paraIdx).getString();
	}
	
	public Object getObject(int  paraIdx) throws InvalidParameterException{
		return getPara(paraIdx);
	}
	
	/**
	 * getObject and toString both go through this check.
	 */
	public Object getPara(int  paraIdx) throws InvalidParameterException{
		if( paraList.size() <= paraIdx || paraList.get(paraIdx) == null) {
			throw new InvalidParameterException("no such parameter paraIdx = " + paraIdx);
		}
		return paraList.get(paraIdx).getObject();
	}
	
	public void setStr(String value ) throws InvalidParameterException {
		if( paraList.size() == MAX_PARA_NUM ) {
			throw new InvalidParameterException("index is over MAX_PARA_NUM idx = " + paraList.size());
		}
		paraList.add(new UaMessageParameter(value));
	}
	
	@Override
	public void setStr(int idx, String value) throws InvalidParameterException {
		if( idx >= MAX_PARA_NUM ) {
			throw new InvalidParameterException("index is over MAX_PARA_NUM idx = " + idx);
		}
		
		if( idx > paraList.size() ) {
			while( idx > paraList.size() ) paraList.add(null);
			paraList.add(new UaMessageParameter(value));
		} else if( idx == paraList.size()) {
			paraList.add(new UaMessageParameter(value));

		} else {
			paraList.set(idx, new UaMessageParameter(value));
		}
	}
	
	public byte[] getOctet(int paraIdx) throws InvalidParameterException {
		if(paraList.size() <= paraIdx || paraList.get(paraIdx) == null) {
			throw new InvalidParameterException("no such parameter paraIdx = " + paraIdx);
		}
		return paraList.get(paraIdx).getOctet();
	}
	
	public void setOctet(byte[] value) throws InvalidParameterException {
		if( paraList.size() == MAX_PARA_NUM ) {
			throw new InvalidParameterException("index is over MAX_PARA_NUM idx = " + paraList.size());
		}
		paraList.add(new UaMessageParameter(value));
	}
	
	@Override
	public void setOctet(int idx, byte[] value) throws InvalidParameterException {
		if( idx >= MAX_PARA_NUM ) {
			throw new InvalidParameterException("index is over MAX_PARA_NUM idx = " + idx);
		}
		
		if( idx > paraList.size() ) {
			while( idx > paraList.size() ) paraList.add(null);
			paraList.add(new UaMessageParameter(value));
		} else if( idx == paraList.size()) {
			paraList.add(new UaMessageParameter(value));

		} else {
			paraList.set(idx, new UaMessageParameter(value));
		}
	}
	
	/**
	 * Counts only the fixed part: 8 header bytes + 2000 slot bytes + 500 type bytes = 2508; the
	 * data area written by toBytes is not included.
	 */
	@Override
	public int getLength() {
		int ret = 8+MAX_PARA_NUM*4+MAX_PARA_NUM;
		return ret;
	}
	
	/**
	 * Rejects a sum of 500 or more, e.g. 400 and 100; the parameter list itself is not touched,
	 * and 0 is returned on success.
	 */
	public int change(short nData, short nExtPara) throws InvalidParameterException {
		if(nData + nExtPara  >= MAX_PARA_NUM) {
			throw new InvalidParameterException("Too many parameters");
		}
		this.nData = nData;
		this.nExtPara = nExtPara;
		return 0;
	}

	public int getNData() {
		return nData;
	}

	@Override
	public int getNPara() {
		return paraList.size();
	}

	/**
	 * Integer division, e.g. 7 parameters, nExtPara 1 and nData 2 give (7-1)/2 = 3; an nData of
	 * zero or below gives 0.
	 */
	@Override
	public int getUserData() {
		if( nData > 0 ) {
			return (paraList.size() - nExtPara) / nData;
		} else {
			return 0;
		}
	}

	@Override
	public int getType(int paraIdx) throws InvalidParameterException {
		if( paraList.size() <= paraIdx || paraList.get(paraIdx) == null) {
			throw new InvalidParameterException("no such parameter paraIdx = " + paraIdx);
		}
		return paraList.get(paraIdx).getType();
	}
}
