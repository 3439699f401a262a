/*
 * Rounds, floors or ceils a number after first rounding it to four decimal places; each boxed
 * overload returns null for null.
 */
package com.norvilix.ualib.util;

public class MathUtil
{
	public static long round(double number)
	{
		return Math.round(Math.round(number*10000) / 10000.0);
	}
	
	public static Long round(Double number)
	{
		if (number == null) return null;
		return Math.round(Math.round(number*10000) / 10000.0);
	}
	
	public static double floor(double number)
	{
		return Math.floor(Math.round(number*10000) / 10000.0);
	}
	
	public static Double floor(Double number)
	{
		if (number == null) return null;
		return Math.floor(Math.round(number*10000) / 10000.0);
	}
	
	public static double ceil(double number)
	{
		// 1.00001 becomes 10000.1, rounds to 10000 and gives 1.0, so ceil returns 1 rather than 2.
		return Math.ceil(Math.round(number*10000) / 10000.0);
	}
	
	public static Double ceil(Double number)
	{
		if (number == null) return null;
		return Math.ceil(Math.round(number*10000) / 10000.0);
	}
}
