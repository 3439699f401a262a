/*
 * Holds a time as milliseconds plus a null flag. Its int accessors treat ints as seconds,
 * multiplying by 1000 on set and dividing on get. setData accepts a Date, anything
 * LongUtil.valueOf can convert, or a string in Date.toString form, and otherwise marks the value
 * null. decode reads a 4- or 8-byte timestamp through DiameterParameter.decodeTimestamp, and
 * encode always writes DiameterParameter.timeAvpLength bytes.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.LongUtil;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DiameterTimeData implements DiameterPrimitiveData{
	
	boolean isNull;
	/**
	 * Milliseconds since the epoch.
	 */
	long data;
	
    @Override
    public Object getData(){
		if (isNull)
			return null;
		return data;
    }
 
    public void setData(Object data){
		// A Date is converted with getTime; any other object goes through LongUtil.valueOf.
		Long value=data instanceof Date ? Long.valueOf(((Date)data).getTime()) : LongUtil.valueOf(data);
		if (value == null && data instanceof String){
			// the text dump prints a time as Date.toString()
			try {
				// If parsing fails the exception is swallowed and value stays null, so the data is
				// marked null instead of throwing.
				value=new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse((String)data).getTime();
			} catch (ParseException e) {
			}
		}
		if (value != null){
			this.data=value;
			this.isNull=false;
		}else
			this.isNull=true;
	}
    
    public void setLong(long data){
    	this.data=data;
    	this.isNull=false;
    }
    
    public void setInt(int data){
    	// Seconds to milliseconds, for example 5 becomes 5000.
    	this.data=data*1000L;
    	this.isNull=false;
    }

    @Override
    public Boolean getBoolean(){
		if (isNull)
			return null;
		// Any nonzero millisecond value counts as true.
		return data != 0;
    }

    @Override
    public Date getDate(){
		if (isNull)
			return null;
		return new Date(data);
    }

    @Override
    public Integer getInt(){
		if (isNull)
			return null;
		// Milliseconds to whole seconds, truncated, for example 5999 gives 5.
		return (int) (data/1000);
    }

    @Override
    public Long getLong(){
		if (isNull)
			return null;
		return data;
    }

    @Override
    public String getString(){
		if (isNull)
			return null;
		// Date.toString drops milliseconds, so the text that setData parses back loses them.
		return new Date(data).toString();
    }

    @Override
    public boolean isNull(){
		return isNull;
    }

    @Override
    public String toString(){
		return getString();
    }
    
    @Override
    public void decode(int appId,DiameterParameterFactory generator, DiameterParameterInfo paraInfo, int length,
            ByteBuffer buf,HashMap<String,Class> expectedSubClasses){
        int length_to_decode = length;
        if(length_to_decode == 4){
            byte[] data = new byte[4];
            buf.get(data);
            this.data=DiameterParameter.decodeTimestamp(data);
        }else if(length_to_decode == 8){
            byte[] data = new byte[8];
            buf.get(data);
            this.data=DiameterParameter.decodeTimestamp(data);
        }else{
            // For other lengths, skips the declared length, limited to the remaining bytes and
            // never negative, and leaves data and isNull as they were.
            int skip = Math.max(0, Math.min(length_to_decode, buf.remaining()));
            buf.position(buf.position() + skip);
            uaLog.major("para %s , tag %d is float64 type.. but length is not 8" , paraInfo.getParaName(), paraInfo.getAvpCode().getAvpCode() );
        }
    }

    @Override
    public int encode(int appId,DiameterDictionary dictionary, DiameterParameterInfo paraInfo, ByteBuffer buf) {
        // Always writes timeAvpLength bytes, whatever length was decoded, and returns that count
        // as the encoded length.
        buf.put(DiameterParameter.encodeTimestamp(data, DiameterParameter.timeAvpLength));
        return DiameterParameter.timeAvpLength;
    }
}
