/*
 * Lenient int parsing of hexadecimal, decimal-point and plain text, and object-to-Integer
 * conversion built on it.
 */
package com.norvilix.utms.uTMS_Util;

public class IntUtil {
	public static int parseInt(String s) {
		int retValue = 0;
		try {
			// Exactly ten characters go through long and are cast, so "0xFFFFFFFF" becomes -1;
			// text with a point truncates toward zero, "-3.9" giving -3.
			if(s.startsWith("0x")){
				if(s.length() == 10)
					retValue = (int) LongUtil.parseLong(s);
				else
					retValue = Integer.parseInt(s.substring(2), 16);
			}else if(s.indexOf('.') >= 0)
				retValue = (int) Double.parseDouble(s);
			else
				retValue = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// out of int range: clamp to the int limits
			long t = LongUtil.parseLong(s);
			if(t > Integer.MAX_VALUE)
				retValue = Integer.MAX_VALUE;
			else if(t < Integer.MIN_VALUE)
				retValue = Integer.MIN_VALUE;
			else
				retValue = (int)t;
		}
		return retValue;
	}
	
	/**
	 * Other Number types narrow through intValue; text no parser accepts yields null.
	 */
	public static Integer toInteger(Object keyValue) {
		if (keyValue == null)
			return null;
		if (keyValue instanceof Integer)
			return (Integer) keyValue;
		if (keyValue instanceof Number)
			return ((Number) keyValue).intValue();
		if (keyValue instanceof String) {
			try {
				return parseInt((String) keyValue);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		try {
			return parseInt(keyValue.toString());
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
}
