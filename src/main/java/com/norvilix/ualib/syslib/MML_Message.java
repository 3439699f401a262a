/*
 * Wraps an MMIF_Message parameter body with a type word and an IXPC_Message header, and writes the
 * three as one queue message. Parameter accessors delegate to the body, while getStr and the
 * parameter-name lookups also consult MMC_Shm by the header's message id. Responses are built from
 * the request's header through getResponse. sendMessageToDestQ writes the message into the calling
 * thread's queue buffer in native byte order and sends it to the header's destination queue.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MML_Message implements UalibQData {
	public final static int SDF_SERVER_MESSAGE = 80;
	public final static int SLEE_PRI = 1;
	public final static int MESSH_PRI = 2;
	public final static int CSIB_PRI = 4;
	public final static int OTHER_MESSAGE = 99;
	
	/**
	 * Written as 8 bytes when the native long is 8 bytes wide, otherwise as 4.
	 */
	long mtype;
	IXPC_Message header;
	MMIF_Message data;
	
	/**
	 * Parameter names for this message id, looked up from MMC_Shm on first use and then cached.
	 */
	String[] paraList = null;
	
	public MML_Message() {
		mtype = OTHER_MESSAGE;
		header = new IXPC_Message();
		data = new MMIF_Message();
	}
	
	public MML_Message(int nData, int nExtPara) {
		mtype = SDF_SERVER_MESSAGE;
		header = new IXPC_Message();
		data = new MMIF_Message(nData, nExtPara);
	}
	
	public static MML_Message create() {
		MML_Message mml = new MML_Message();
		mml.header = new IXPC_Message();
		mml.data = new MMIF_Message();
		return mml;
	}
	
	/**
	 * Reads the layout toBytes writes: a type word sized by nativeSizeOfLong, then the header,
	 * then the body right after it.
	 */
	public MML_Message(ByteBuffer buf) {
		
		if( NativeSizeOf.nativeSizeOfLong() == 8 ) {
			mtype = buf.getLong();
		} else {
			mtype = buf.getInt();
		}
		
		header = new IXPC_Message(buf);
		data = new MMIF_Message(buf);
	}
	
	public MML_Message(IXPC_Message header, MMIF_Message data) {
		mtype = 0l;
		this.header = header;
		this.data = data;
	}

	public int getInt(int paraIdx) throws InvalidParameterException {
		return data.getInt(paraIdx);
	}
	
	public String getStr(int paraIdx) throws InvalidParameterException {
		// integer parameters that are enums are returned as their enum string
		if( data.getType(paraIdx) == 1 && MMC_Shm.MMC_isEnum(getMsgId(), paraIdx) ) {
			// If no enum string is found, the plain string value is returned instead.
			String ret = MMC_Shm.MMC_getEnumString(getMsgId(), paraIdx, data.getInt(paraIdx));
			if( ret != null ) return ret;
		}
		return data.getStr(paraIdx);
	}
	
	public int getMsgId() {
		return header.getMsgId();
	}
	
	/**
	 * The error text is stored as parameter 0 of a body with one data item; a failure to store it
	 * is logged and the response is still returned.
	 */
	public MML_Message getErrorResponse(int errCode, String errStr) {
		MML_Message ret = new MML_Message();
		ret.mtype = SDF_SERVER_MESSAGE;	// mtype을 설정하자
		ret.header = header.getResponse(errCode);
		ret.data = new MMIF_Message(1,0);
		try {
			ret.setStr(0, errStr);
		} catch (InvalidParameterException e) {
			uaLog.printStackTrace(e);
		}
		return ret;
	}
	
	public void setResult(int errCode) {
		header.result = (short)errCode;
	}
	
	public MML_Message getResponse(int nData, int nExtPara) {
		MML_Message ret = new MML_Message();
		ret.mtype = SDF_SERVER_MESSAGE;	// mtype을 설정하자
		ret.header = header.getResponse(0);
		ret.data = new MMIF_Message(nData, nExtPara);
		return ret;
	}
	
	public MML_Message getResponse() {
		MML_Message ret = new MML_Message();
		ret.mtype = SDF_SERVER_MESSAGE;	// mtype을 설정하자
		ret.header = header.getResponse(0);
		ret.data = new MMIF_Message(0,0);
		return ret;
	}
	
	public void setStr(String value ) throws InvalidParameterException {
		data.setStr(value);
	}
	
	@Override
	public void setStr(int idx, String value) throws InvalidParameterException {
		data.setStr(idx, value);
	}

	@Override
	public void setInt(int idx, int value) throws InvalidParameterException {
		data.setInt(idx, value);
	}

	public void setInt(int value) throws InvalidParameterException {
		data.setInt(value);
	}
	
	public void setOctet(byte[] value) throws InvalidParameterException {
		data.setOctet(value);
	}
	
	public byte[] getOctet(int idx) throws InvalidParameterException {
		return data.getOctet(idx);
	}
	
	@Override
	public void setOctet(int idx,byte[] value) throws InvalidParameterException {
		data.setOctet(idx,value);
	}
	
	public void send() {
		sendMessageToDestQ();
	}
	
	public void sendMessageToDestQ() {
		// getBuffer clears and reuses the calling thread's buffer; native order is set before
		// anything is written.
		MessageQueue queue = new MessageQueue(header.dstQid);
		ByteBuffer buf = queue.getBuffer();
		buf.order(ByteOrder.nativeOrder());
		toBytes(buf);
		queue.sendMessage(buf);
	}
	
	public void toBytes(ByteBuffer buf) {
		// When the shared-memory library is not loaded, nativeSizeOfLong returns 64, so the 4-byte
		// form is used.
		if( NativeSizeOf.nativeSizeOfLong() == 8 ) {
			buf.putLong(mtype);
		} else {
			buf.putInt((int)mtype);
		}
		
		// userData is recomputed from the body on each write, with the same formula as
		// getUserData.
		if( data.nData > 0 )
			header.userData = (data.getNPara() - data.nExtPara) / data.nData;
		else
			header.userData = 0;
		
		// Header space is skipped first because header.length is the body's byte count, known only
		// after the body is written; the header then goes into the gap and the position returns to
		// the body's end.
		int pos = buf.position();
		buf.position(pos+header.getTypeLength());
		data.toBytes(buf);
		int dataEnd = buf.position();
		// Example: a body with 24 data bytes writes 2508 fixed bytes plus 24, so length is 2532.
		header.length = (short)(buf.position() - pos);
		buf.position(pos);
		header.toBytes(buf);
		buf.position(dataEnd);
	}
	
	public void sendAndContinue() {
		this.header.result = 1;	/* 일단 result 를 설정 */
		sendMessageToDestQ();
	}
	
	@Override
	public void init(int nData, int nExtPara) {
		data.init(nData, nExtPara);
	}
	
	/**
	 * Changes only the body's counts, and throws when nData + nExtPara reaches 500.
	 */
	public void change(short nData, short nExtPara) throws InvalidParameterException {		
		data.change(nData, nExtPara);
	}

	public int getNData() {
		return data.getNData();
	}
	
	/**
	 * @return the mtype
	 */
	public long getMtype() {
		return mtype;
	}

	/**
	 * @param mtype the mtype to set
	 */
	public void setMtype(long mtype) {
		this.mtype = mtype;
	}

	/**
	 * @return the header
	 */
	public IXPC_Message getHeader() {
		return header;
	}

	/**
	 * @param header the header to set
	 */
	public void setHeader(IXPC_Message header) {
		this.header = header;
	}

	/**
	 * @return the data
	 */
	public UalibQData getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(MMIF_Message data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return StringUtil.sprintf("mtype = %s\nheader=%s\ndata=%s", mtype, header, data);
	}
	
	public String[] getParaList() {
		if( paraList != null ) return paraList;
		// A null lookup result is not cached, so it is retried on the next call.
		paraList = MMC_Shm.MMC_getParaList(getMsgId());
		return paraList;
	}
	
	/**
	 * Linear search over the cached names; returns -1 when the name is absent or no list exists
	 * for the message id.
	 */
	public int getParaIdx(String paraName) {
		if(paraList == null ) {
			paraList = MMC_Shm.MMC_getParaList(getMsgId());
		}
		
		if( paraList != null ) {
			for(int i=0;i<paraList.length; i++) {
				if( paraList[i].equals(paraName) ) return i; 
			}
			return -1;

		} else {
			return -1;
		}
		
	}
	
	public int getLength() {
		return data.getLength();
	}

	@Override
	public int getNPara() {
		return data.getNPara();
	}

	@Override
	public Object getObject(int paraIdx) throws InvalidParameterException {
		return data.getObject(paraIdx);
	}

	@Override
	public int getUserData() {
		return data.getUserData();
	}

	@Override
	public int getType(int idx) throws InvalidParameterException {
		return data.getType(idx);
	}
	
	/**
	 * Round trip: two string parameters are written into a heap buffer, flipped, and decoded back.
	 */
	public static void main(String args[]) throws InvalidParameterException {
		
		MML_Message message = new MML_Message(2, 0);
		message.setStr("hello world");
		message.setStr("this is gura");
		
		ByteBuffer buf = ByteBuffer.allocate(30000);
		message.toBytes(buf);
		
		buf.flip();
		
		message = new MML_Message(buf);
		uaLog.info("message = %s", message);
	}

}
