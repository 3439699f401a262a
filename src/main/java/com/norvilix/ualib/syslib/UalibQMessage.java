/*
 * Represents a queue message made of an mtype, an IXPC_Message header and a body that is either a
 * DBIF_Message or an MMIF_Message. Parsing reads mtype at native long width, then the header, then
 * the body type chosen by isDBIF_Message. Serialization writes mtype, reserves room for the
 * header, writes the body, and then goes back to fill in the header with the computed length.
 * Parameter accessors delegate to the body, and header fields go through getters and setters.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UalibQMessage implements UalibQData
{
    public final static int MTYPE_OTHER = 99;
    public final static int MTYPE_DB = 3;
    public final static int MESSH_PRI = 2;
    public final static int MTYPE_SLEE = 1;
    long mtype;
    IXPC_Message header;
    
    public enum UalibQType{NONE, MMIF, DBIF};
    /**
     * Null until a constructor sets it or isDBIF_Message chooses it from mtype.
     */
    UalibQType type = null;
    UalibQData data;

    public UalibQMessage(ByteBuffer buf, UalibQType type)
    {
        // The mtype field is as wide as a native long, 4 or 8 bytes, so the buffer layout follows
        // the platform.
        if (NativeSizeOf.nativeSizeOfLong() == 4) {
            mtype = buf.getInt();
        } else {
            mtype = buf.getLong();
        }
        this.type = type;
        
        uaLog.info("UalibQMessage mtype=%d", mtype);
        header = new IXPC_Message(buf);
        if (isDBIF_Message()) {
            data = new DBIF_Message(buf);
        }
        else {
            data = new MMIF_Message(buf);
        }
    }
    
	/**
	 * With no explicit type, the body type is decided from mtype.
	 */
	public UalibQMessage(ByteBuffer buf)
	{
	    if (NativeSizeOf.nativeSizeOfLong() == 4) {
            mtype = buf.getInt();
        } else {
            mtype = buf.getLong();
        }
	    uaLog.info("UalibQMessage mtype=%d", mtype);
	    header = new IXPC_Message(buf);
	    if (isDBIF_Message()) {
	        data = new DBIF_Message(buf);
	    }
	    else {
	        data = new MMIF_Message(buf);
	    }
	}
    
    public UalibQMessage(long mtype, UalibQType type)
    {
        this.mtype = mtype;
        this.type = type;
        header = new IXPC_Message();
        // Builds an empty body of the chosen type for an outgoing message.
        if (isDBIF_Message())
            data = new DBIF_Message(0);
        else data = new MMIF_Message();
    }
    
    private boolean isDBIF_Message()
    {
        if (type == null) {
            // mtype 2, 3 or 99 selects MMIF and any other value selects DBIF; for example, mtype 1
            // gives a DBIF body. The choice is stored, so later calls reuse it.
            if (mtype == MTYPE_DB || mtype == MTYPE_OTHER || mtype == MESSH_PRI) {
                type = UalibQType.MMIF;
            }
            else {
                type = UalibQType.DBIF;
            }
        }
        if (type == UalibQType.DBIF) {
            return true;
        }
        
        return false;
    }

    public int getType(int idx) throws InvalidParameterException
    {
        return data.getType(idx);
    }
	public void setInt(int idx, int value) throws InvalidParameterException
	{
	    data.setInt(idx, value);
	}
    public void setStr(int idx, String value) throws InvalidParameterException
    {
        data.setStr(idx, value);
    }
	
    public int getNPara() {
        return data.getNPara();
    }

    public int getInt(int paraIdx) throws InvalidParameterException
    {
        return data.getInt(paraIdx);
    }

    public byte[] getOctet(int paraIdx) throws InvalidParameterException
    {
        return data.getOctet(paraIdx);
    }

    public void setOctet(int idx, byte[] value) throws InvalidParameterException
    {
        data.setOctet(idx, value);
    }
    
    public String getStr(int paraIdx) throws InvalidParameterException
    {
        // For MMIF bodies, an int parameter that MMC_Shm marks as an enum for this msgId and index
        // is returned as its enum string; a null lookup falls back to the body's own string.
        if (type == UalibQType.MMIF) {
            if (data.getType(paraIdx) == TYPE_INT &&
                MMC_Shm.MMC_isEnum(getMsgId(), paraIdx))
            {
                String ret = MMC_Shm.MMC_getEnumString(getMsgId(), paraIdx, data.getInt(paraIdx));
                if (ret != null) return ret;
            }
        }
        return data.getStr(paraIdx);
    }
	
	public int getCmdId(){
		return header.getCmdId();
	}
	
	public int getMsgId(){
		return header.getMsgId();
	}
	
	public UalibQMessage getResponse(int result){
		// The reply keeps mtype and body type, gets a new empty body, and takes its header from
		// header.getResponse.
		UalibQMessage ret = new UalibQMessage(mtype, type);
		ret.header = header.getResponse(result);
		
		return ret;
	}
	
    public void send(){
        MessageQueue queue = new MessageQueue(header.dstQid);
        // Fixed 30000-byte buffer in native byte order; a longer message makes toBytes throw
        // BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(30000);
        buf.order(ByteOrder.nativeOrder());
        toBytes(buf);
        uaLog.info("message send to mtype=%d Qid=%d", mtype, header.dstQid);
        queue.sendMessage(buf);
    }
	
	public void toBytes(ByteBuffer buf)
	{
        if (NativeSizeOf.nativeSizeOfLong() == 4) {
            buf.putInt((int) mtype);
        } else {
            buf.putLong(mtype);
        }
        
        if (!isDBIF_Message()) {
            // MMIF user data comes from the body and is copied into the header before the header
            // is written.
            header.userData = data.getUserData();
        }

		int pos;
		
		// reserve room for the header, write the data, then fill in the header
		pos = buf.position();
		buf.position(pos+header.getTypeLength());
		
		data.toBytes(buf);
		int dataEnd = buf.position();
		
		// The length counts header and body but not mtype: a header type length of 20 plus 100
		// body bytes gives 120, stored as a short.
		header.length = (short)(buf.position() - pos);
		buf.position(pos);
		header.toBytes(buf);
		// Leaves buf just after the body, so the caller sees the whole message as written.
		buf.position(dataEnd);
	}

	public short getResult() {
		return header.getResult();
	}
	
	public int getUserData(){
		return header.getUserData();
	}
	
	public void setResult(short result){
		header.setResult(result);
	}
	
	public void setUserData(int userData){
		header.setUserData(userData);
	}
	
	public void setMtype(long mtype) {
        this.mtype = mtype;
    }

	public void setMsgId(int msgId) {
		header.setMsgId(msgId);
	}

	public void setCmdId(int cmdId) {
		header.setCmdId(cmdId);
	}

    @Override
    public void init(int nFixedPara, int nExtendedPara)
    {
        data.init(nFixedPara, nExtendedPara);
    }
    
    public IXPC_Message getHeader() {
        return header;
    }

    public void setHeader(IXPC_Message header) {
        this.header = header;
    }

    public long getMtype() {
        return mtype;
    }

    public int getLength()
    {
        return data.getLength();
    }

    public Object getObject(int paraIdx) throws InvalidParameterException
    {
        return data.getObject(paraIdx);
    }
	
}
