/*
 * A fixed 36-byte message header made of four shorts, six ints and two shorts, in field order. The
 * ByteBuffer constructor and toBytes read and write that same order at the buffer's position, in
 * the buffer's byte order, so the two must change together. getResponse builds a reply header sent
 * back to the original sender.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.stringFormatTable.PropertyTableFormatter;

import java.nio.ByteBuffer;

public class IXPC_Message
{
	short srcSubSysId;
	short srcProcId;
	short dstSubSysId;
	short dstProcId;
	int srcQid;
	int dstQid;
	int msgId;
	int cmdId;
	int userData;
	int fdIdx;
	/**
	 * Set to 0 by the full constructor and left 0 by getResponse; only setLength or a parsed
	 * buffer gives it another value.
	 */
	short length;
	short result;
	
	public IXPC_Message()
	{
		
	}
	
	/**
	 * Each short field keeps only the low 16 bits of its int argument, so 70000 becomes 4464.
	 */
	public IXPC_Message(int srcSubSysId,int srcProcId,int dstSubSysId,int dstProcId,int srcQid,int dstQid,int msgId,int cmdId,int userData,int fdIdx,int result)
	{
		this.srcSubSysId=(short)srcSubSysId;
		this.srcProcId=(short)srcProcId;
		this.dstSubSysId=(short)dstSubSysId;
		this.dstProcId=(short)dstProcId;
		this.srcQid=srcQid;
		this.dstQid=dstQid;
		this.msgId=msgId;
		this.cmdId=cmdId;
		this.userData=userData;
		this.fdIdx=fdIdx;
		this.length=(short)0;
		this.result=(short)result;
	}
	/**
	 * Reads 36 bytes and moves the buffer's position forward; with fewer bytes left, ByteBuffer
	 * throws BufferUnderflowException.
	 */
	public IXPC_Message(ByteBuffer buf)
	{
		this.srcSubSysId=buf.getShort();
		this.srcProcId=buf.getShort();
		this.dstSubSysId=buf.getShort();
		this.dstProcId=buf.getShort();
		this.srcQid=buf.getInt();
		this.dstQid=buf.getInt();
		this.msgId=buf.getInt();
		this.cmdId=buf.getInt();
		this.userData=buf.getInt();
		this.fdIdx=buf.getInt();
		this.length=buf.getShort();
		this.result=buf.getShort();
	}
	/**
	 * 4 shorts (8) + 6 ints (24) + 2 shorts (4) = 36 bytes, which must match the constructor and
	 * toBytes.
	 */
	public int getTypeLength()
	{
		return 36;
	}
	/**
	 * Needs 36 bytes of room at the current position, or ByteBuffer throws
	 * BufferOverflowException.
	 */
	public void toBytes(ByteBuffer buf)
	{
		buf.putShort(srcSubSysId);
		buf.putShort(srcProcId);
		buf.putShort(dstSubSysId);
		buf.putShort(dstProcId);
		buf.putInt(srcQid);
		buf.putInt(dstQid);
		buf.putInt(msgId);
		buf.putInt(cmdId);
		buf.putInt(userData);
		buf.putInt(fdIdx);
		buf.putShort(length);
		buf.putShort(result);
	}
	public String toString()
	{
		PropertyTableFormatter props=new PropertyTableFormatter(2);
		props.addValue("srcSubSysId",srcSubSysId);
		props.addValue("srcProcId",srcProcId);
		props.addValue("dstSubSysId",dstSubSysId);
		props.addValue("dstProcId",dstProcId);
		props.addValue("srcQid",srcQid);
		props.addValue("dstQid",dstQid);
		props.addValue("msgId",msgId);
		props.addValue("cmdId",cmdId);
		props.addValue("userData",userData);
		props.addValue("fdIdx",fdIdx);
		props.addValue("length",length);
		props.addValue("result",result);
		return props.toString();
	}
	/**
	 * Swaps the subsystem, process and queue ids of source and destination, and keeps msgId, cmdId
	 * and fdIdx. userData and length are 0, and the result is cut to a short.
	 */
	public IXPC_Message getResponse(int result)
	{
		IXPC_Message ret=new IXPC_Message();
		ret.srcSubSysId=dstSubSysId;
		ret.srcProcId=dstProcId;
		ret.dstSubSysId=srcSubSysId;
		ret.dstProcId=srcProcId;
		ret.msgId=msgId;
		ret.cmdId=cmdId;
		ret.userData=0;
		ret.srcQid=dstQid;
		ret.dstQid=srcQid;
		ret.result=(short)result;
		ret.fdIdx=fdIdx;
		return ret;
	}
	
	
	public short getSrcSubSysId() {
		return srcSubSysId;
	}
	public void setSrcSubSysId(short srcSubSysId) {
		this.srcSubSysId = srcSubSysId;
	}
	public short getSrcProcId() {
		return srcProcId;
	}
	public void setSrcProcId(short srcProcId) {
		this.srcProcId = srcProcId;
	}
	public short getDstSubSysId() {
		return dstSubSysId;
	}
	public void setDstSubSysId(short dstSubSysId) {
		this.dstSubSysId = dstSubSysId;
	}
	public short getDstProcId() {
		return dstProcId;
	}
	public void setDstProcId(short dstProcId) {
		this.dstProcId = dstProcId;
	}
	public int getSrcQid() {
		return srcQid;
	}
	public void setSrcQid(int srcQid) {
		this.srcQid = srcQid;
	}
	public int getDstQid() {
		return dstQid;
	}
	public void setDstQid(int dstQid) {
		this.dstQid = dstQid;
	}
	public int getMsgId() {
		return msgId;
	}
	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}
	public int getCmdId() {
		return cmdId;
	}
	public void setCmdId(int cmdId) {
		this.cmdId = cmdId;
	}
	public int getUserData() {
		return userData;
	}
	public void setUserData(int userData) {
		this.userData = userData;
	}
	public int getFdIdx() {
		return fdIdx;
	}
	public void setFdIdx(int fdIdx) {
		this.fdIdx = fdIdx;
	}
	public short getLength() {
		return length;
	}
	public void setLength(short length) {
		this.length = length;
	}
	public short getResult() {
		return result;
	}
	public void setResult(short result) {
		this.result = result;
	}

}
