/*
 * Converts any object to a Double, falling back to null instead of throwing.
 */
package com.norvilix.utms.uTMS_Util;

public class DoubleUtil {
	/**
	 * Returns null for null or any failed conversion.
	 */
	public static Double valueOf(Object value) {
		try {
			if (value instanceof Double)
				return (Double) value;
			if (value instanceof Number)
				return ((Number) value).doubleValue();
			// A null value throws NullPointerException here, and the catch turns that into null.
			// "1e3" parses to 1000.0.
			return Double.parseDouble(value.toString());
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isDoubleString(String str) {
		return str != null && valueOf(str) != null;
	}
}
