/*
 * Holds one message parameter: either a 4-byte int stored inline, or a String or byte array kept
 * in a separate data area, and converts it to and from that layout. The flag byte carries the type
 * in its low nibble. decode rebuilds a parameter from the flag and two buffers, and toBytes writes
 * the flag, the inline slot and any data bytes into three buffers. The getters convert between
 * int, String and bytes according to the stored type.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.utms.uTMS_Util.ByteUtil;
import com.norvilix.utms.uTMS_Util.IntUtil;

import java.nio.ByteBuffer;

public class UaMessageParameter
{
	/**
	 * Default instance: flag 0, type NULL, no data.
	 */
	public static UaMessageParameter NULL_PARA = new UaMessageParameter(); 
	
	boolean hasData = false;
	byte flag = 0;
	int value = 0;
	Object data; 
	
	public static boolean isDataFlag(byte flag) {
	    // Any flag with bit 0x04 set counts as data, so types 4 through 7 carry an offset and size
	    // instead of an int.
	    if ( (flag & 0x04) == 0x04 ||
	         (flag & 0x07) == 0x07) {
	        return true;
	    }
	    else {
	        return false;
	    }
	}
	
	public int getType() {
        // 0x0 : NULL
        // 0x1 : INT
        // 0x2 : Reg Ptn
        // 0x3 : PRIM_NUM
        // 0x4 : String
        // 0x5 : BCD
        // 0x6 : NBCD
        // 0x7 : OCTET

        return flag & 0x0F;
	}
	
	public static UaMessageParameter decode(byte flag, ByteBuffer buf, ByteBuffer dataBuf) {
	    UaMessageParameter ret = new UaMessageParameter();
	    
	    
    	ret.flag = flag;
    	ret.hasData = isDataFlag(ret.flag);
    	if (ret.hasData) {
    	    // Offset and size are signed 16-bit values. An offset above 32767 comes back negative
    	    // and fails the bounds check, which leaves data null.
    	    int offset = buf.getShort();
    	    int size = buf.getShort();
    	    if (size > 0 && offset >= 0 && offset <= dataBuf.limit() - size) {
        	    if (ret.getType() == 0x4) {
        	        // A string size counts its terminating byte: offset 10 and size 6 read five
        	        // bytes, 10 through 14, and skip byte 15.
        	        byte[] data = new byte[size-1];
        	        dataBuf.position(offset);
        	        dataBuf.get(data, 0, size-1);
        	        dataBuf.get();
        	        ret.data = new String(data);
        	    }
        	    else {
        	        byte[] data = new byte[size];
        	        dataBuf.position(offset);
        	        dataBuf.get(data, 0, size);
        	        ret.data = data;
        	    }
    	    }
    	}
    	else {
    	    ret.value = buf.getInt();
    	}
    	
    	return ret;
	}

	public UaMessageParameter()
	{
		
	}
	
	public UaMessageParameter(int data)
	{
		// 0x10 is the PARA_USED bit from UalibQData, and the low nibble 0x1 is TYPE_INT; the two
		// constructors below use the same high bit with TYPE_STRING and TYPE_OCTET.
		flag = 0x11;
		hasData = false;
		value = data;
	}
	
	public UaMessageParameter(String data)
	{
		flag = 0x14;
		hasData = true;
		this.data = data;
	}
	
	public UaMessageParameter(byte[] data)
	{
		flag = 0x17;
		hasData = true;
		this.data = data;
	}
	
	public void toBytes(ByteBuffer paraBuf, ByteBuffer typeBuf, ByteBuffer dataBuf)
	{
		typeBuf.put(flag);
		if(hasData)
		{
			// Offsets are dataBuf positions: writing "abc" at position 8 puts 8 and 4 into paraBuf
			// and a, b, c, 0 into dataBuf.
			int offset = dataBuf.position();
    		int size = 0;
    		byte[] bytes = null;
    		
    		if(data instanceof String)
    		{
    			bytes = ((String)data).getBytes();
    			size = bytes.length;
    			paraBuf.putShort((short)offset);
    			paraBuf.putShort((short)(size+1));
    			dataBuf.put(bytes);
    			dataBuf.put((byte)0);
    		}
    		else if(data instanceof byte[])
    		{
    			bytes = (byte[])data;
    			size = bytes.length;
    			paraBuf.putShort((short)offset);
    			paraBuf.putShort((short)(size));
    			dataBuf.put(bytes);
    		}
    		else{
    			// Any other data object writes its offset with size 0 and no bytes, which decode
    			// leaves as null data.
    			paraBuf.putShort((short)offset);
    			paraBuf.putShort((short)(size));
    		}
		}
		else
		{
			paraBuf.putInt(value);
		}
	}
	
	public int getInt(){
		if(getType() == UalibQData.TYPE_INT){
			return value;
		}
		else{
			if(data instanceof String){
				return IntUtil.toInteger(data);
			}
			else if(data instanceof byte[]){
				byte[] bytes = (byte[])data;
				return ByteUtil.toInt(bytes);
			}
		}
		// -1 is returned when a non-int parameter holds neither a String nor bytes.
		return -1;
	}
	
	public String getString(){
		if(getType() == UalibQData.TYPE_INT){
			return String.valueOf(value);
		}
		else{
			if(data instanceof String){
				return (String)data;
			}
			else if(data instanceof byte[]){
				byte[] bytes = (byte[])data;
				return ByteUtil.toString(bytes);
			}
		}
		return "-1";
	}
	
	public Object getObject(){
		if(getType() == UalibQData.TYPE_INT){
			return value;
		}
		else{
			return data;
		}
	}
	
	public byte[] getOctet(){
		if(getType() == UalibQData.TYPE_INT){
			return ByteUtil.toBytes(value);
		}
		else{
			if(data instanceof String){
				return ((String)data).getBytes();
			}
			else if(data instanceof byte[]){
				byte[] bytes = (byte[])data;
				return bytes;
			}
		}
		return null;
	}
	
}
