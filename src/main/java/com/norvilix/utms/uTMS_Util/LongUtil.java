/*
 * Parses text into long and builds int or long values from big-endian byte arrays; valueOf
 * combines both to turn any object into a Long or null.
 */
package com.norvilix.utms.uTMS_Util;

public class LongUtil {
	public static long parseLong(String s){
		if(s.startsWith("0x"))
			return Long.parseLong(s.substring(2), 16);
		else if(s.indexOf('.') >= 0)
			return (long) Double.parseDouble(s);
		else
			return Long.parseLong(s);
	}
	
	/**
	 * Masks off sign extension, so byte -128 gives 128.
	 */
	public static int unsignedByteToInt(byte b) {
		return (int) b & 0xFF;
	}	
	
	/**
	 * Big-endian: a single byte stays signed, two to four bytes are read unsigned, though four
	 * bytes with the top bit set come out negative. Any other length, empty included, gives -1.
	 */
	public static int toInt(byte[] data){
		if(data.length == 1){
			return data[0];
		}else if(data.length == 2){
			return (unsignedByteToInt(data[0])<<8) + unsignedByteToInt(data[1]);
		}else if(data.length == 3){
			return (unsignedByteToInt(data[0])<<16)
				   + (unsignedByteToInt(data[1])<<8)
				   + unsignedByteToInt(data[2]);
		}else if(data.length == 4){
			return (unsignedByteToInt(data[0])<<24)
				   + (unsignedByteToInt(data[1])<<16)
				   + (unsignedByteToInt(data[2])<<8)
				   + unsignedByteToInt(data[3]);
		}else{
			return -1;
		}
	}

	/**
	 * Up to four bytes defers to toInt and keeps its sign rules; five to eight are shifted in
	 * big-endian; longer arrays give -1.
	 */
	public static long toLong(byte[] data){
		if(data.length <= 4)
			return toInt(data);
		if(data.length <= 8){
			long ret = 0;
			for (byte b : data)
				ret = (ret << 8) + unsignedByteToInt(b);
			return ret;
		}else{
			return -1;
		}
	}
	
	/**
	 * Strings use Long.parseLong directly, so hex or decimal-point text fails here, unlike the
	 * toString fallback. Null input and any failure return null.
	 */
	public static Long valueOf(Object value) {
		try {
			if(value instanceof Long)
				return (Long) value;
			if(value instanceof Number)
				return ((Number) value).longValue();
			if(value instanceof String)
				return Long.parseLong((String)value);
			if(value instanceof byte[])
				return toLong((byte[])value);
			if(value instanceof Boolean) {
				if((Boolean)value)
					return 1L;
				return 0L;
			}
			return LongUtil.parseLong(value.toString());
		} catch (Exception e) {
			return null;
		}
	}
}
