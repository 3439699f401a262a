/*
 * Formatting and parsing helpers for dates, numbers and strings. Date work goes through a
 * per-thread DateFormats holder, built on a thread's first use and reused after, so its formatter
 * objects are never shared between threads. getDate picks a formatter from the input's length and
 * separators, while each other date method uses one fixed formatter. The rest covers digit and
 * IPv4 checks, printf-style formatting and null-tolerant string conversion.
 */
package com.norvilix.utms.uTMS_Util;

import com.norvilix.ualib.syslib.uaLog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import org.mozilla.javascript.Wrapper;

public class StringUtil {
	
	private static ThreadLocal<DateFormats> formats = new ThreadLocal<DateFormats>();

	/**
	 * Creates a fresh formatter on each call, fixed to the US locale.
	 */
	public static String sprintf(String format, Object ...args){
		return new LockFreeFormatter(Locale.US).format(format, args).toString();
	}	
	
	private static DateFormats getDateFormats() {
		DateFormats ret = formats.get();
		if (ret == null) {
			ret = new DateFormats();
			formats.set(ret);
		}
		return ret;
	}	
	
	/**
	 * An empty string counts as digits; Character.isDigit also accepts non-ASCII Unicode digits.
	 */
	public static boolean isDigitString(String str){
		for(int i=0; i < str.length(); ++i){
			if(!Character.isDigit(str.charAt(i)))
				return false;
		}
		return true;
	}
	
	/**
	 * StringTokenizer merges adjacent dots and drops leading or trailing ones, so "1..2.3.4" still
	 * gives four tokens; the string checks reject those shapes. Leading zeros pass, and
	 * "99999999999" is clamped by parseInt to the int maximum and so fails the 255 check.
	 */
	public static boolean isIp4Address(String str){
		StringTokenizer stk = new StringTokenizer(str, ".");
		if(stk.countTokens() != 4 || str.startsWith(".") || str.endsWith(".") || str.contains(".."))
			return false;
		while(stk.hasMoreElements()){
			String token = stk.nextToken();
			if(isDigitString(token)){
				int t = IntUtil.parseInt(token);
				if(t > 255 || t < 0)
					return false;
			}else{
				return false;
			}
		}
		return true;
	}	
	
	public static String getDateTimeMilisStr(Date date) {
		String ret = getDateFormats().dateFormatYearTimeSS.format(date); //yyyyMMddHHmmssSS
		return ret;
	}	
	
	public static String getDateTimeStr(Date date) {
		String ret = getDateFormats().dateFormatYearTime.format(date); //yyyyMMddHHmmss
		return ret;
	}

	public static String getDateStr(Date date) {
		String ret = getDateFormats().dateFormatYear.format(date); //yyyyMMdd
		return ret;
	}	
	
	public static String getDateStrShortYear(Date date) {
		String ret = getDateFormats().dateFormatShortYear.format(date); //yyMMdd
		return ret;
	}		
	
	public static String getDateStrDash(Date date) {
		String ret = getDateFormats().dateFormatYearDash.format(date); //yyyy-MM-dd
		return ret;
	}	
	
	public static String getDateStrDot(Date date) {
		String ret = getDateFormats().dateFormatYearDot.format(date); //yyyy.MM.dd
		return ret;
	}	
	
	//input can be dd, MMdd, yyyyMMdd, yy-MM-dd, yyyy-MM-dd, ISO 8601 or MM-dd-yyyy HH:mm:ss
	public static Date getDate(String date) throws ParseException {
		// Two- and four-character inputs take the missing fields from today in the default zone
		// and are truncated to local midnight.
		if(date.length() == 2){ //dd
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, IntUtil.parseInt(date));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		}else if(date.length() == 4){ //mmdd
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MONTH, IntUtil.parseInt(date.substring(0, 2))-1);
			cal.set(Calendar.DAY_OF_MONTH, IntUtil.parseInt(date.substring(2, 4)));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		}else if(date.length() == 8){
			// A dash after the first character selects the two-digit-year dashed pattern;
			// otherwise eight characters are read as yyyyMMdd.
			if(date.indexOf('-') > 0){
				Date ret = getDateFormats().dateFormatShortYearDash.parse(date); //yy-MM-dd
				return ret;
			}else{
				Date ret = getDateFormats().dateFormatYear.parse(date); //yyyyMMdd
				return ret;
			}
		}else if(date.length() == 10){ //yyyy-MM-dd
			return getDateFormats().dateFormatYearDash.parse(date);
		}else{
			// Input with a T matching neither ISO length falls through to the 19-character check,
			// then to ParseException.
			if(date.indexOf('T') > 0){
				// The ISO formatter is chosen by comparing the input length with the length of the
				// pattern text less the quote marks around T.
				if(date.length() == getDateFormats().ISO8601_Combine_Time_Seconds.toPattern().replace("'", "").length())
					return getDateFormats().ISO8601_Combine_Time_Seconds.parse(date);
				
				if(date.length() == getDateFormats().ISO8601_Combine_Time_Minutes.toPattern().replace("'", "").length()) 
					return getDateFormats().ISO8601_Combine_Time_Minutes.parse(date);
			}
			
			if(date.length() == 19) //MM-dd-yyyy HH:mm:ss
				return getDateFormats().longDateTimeFormat.parse(date);
			
			throw new ParseException("unkown format", 0);
		}
	}
	
	public static String getMonthDayStr(Date date){
		return getDateFormats().dateFormatMonthDay.format(date);
	}
	
	public static String getYearMonthStr(Date date){
		return getDateFormats().dateFormatYearMonth.format(date);
	}
	
	public static String getMonthDayTimeStr(Date date){
		return getDateFormats().dateFormatMonthDayTime.format(date);
	}

	/**
	 * Both this and getISO8601DateStr use the minute-precision ISO formatter.
	 */
	public static String getLongDateStr(Date date){
		return getDateFormats().ISO8601_Combine_Time_Minutes.format(date);
	}
	
	public static String getISO8601DateStr(Date date) { 
		return getDateFormats().ISO8601_Combine_Time_Minutes.format(date); 
	}
	
	public static String getLongDateTimeStr(Date date){
		return getDateFormats().longDateTimeFormat.format(date); //MM-dd-yyyy HH:mm:ss
	}
	
	public static String getHourMinute(Date date) {
		return getDateFormats().HourMinute.format(date);
	}	
	
	public static String getEnglishDayOfWeek(Date date){
		return getDateFormats().weekEnglish.format(date);
	}
	
	public static String getTime(Date date){
		return getDateFormats().time.format(date);
	}
	
	/**
	 * Round-trips a 16-digit sample through the yyyyMMddHHmmssSS parser and logs the milliseconds
	 * in hex beside the reformatted text.
	 */
	public static void main(String[] args) {
		uaLog.info("time = %s", getTime(new Date()));
		
		String time = "2010012210000010";
		long cvtTime = 0;
		try {
			cvtTime = cvtyyyyMMddHHmmssSS2time(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		uaLog.info("befor[%s] cvtTime = %x, %s", time , cvtTime, getDateTimeMilisStr(new Date(cvtTime)));
	}
	
	/**
	 * Each cvt method returns the epoch milliseconds of the text as read by this thread's
	 * formatter, throwing ParseException when it cannot parse.
	 */
	public static long cvtyyyyMMdd2time(String time) throws ParseException{
		return getDateFormats().dateFormatYear.parse(time).getTime(); //yyyyMMdd	
	}
	
	public static long cvtyyyyMMddHHmmss2time(String time) throws ParseException{
		return getDateFormats().dateFormatYearTime.parse(time).getTime(); //yyyyMMddHHmmss		
	}
	
	/**
	 * @param time : yyyyMMddHHmmssSS
	 */
	public static long cvtyyyyMMddHHmmssSS2time(String time) throws ParseException{
		return getDateFormats().dateFormatYearTimeSS.parse(time).getTime(); //yyyyMMddHHmmssSS		
	}
	
	/**
	 * Rhino wrappers are unwrapped first; numbers with no fractional part print as integers, so
	 * Double 3.0 gives "3" while 3.5 keeps its usual text.
	 */
	public static String toString(Object someThing){
		if(someThing == null)
			return null;
			
		if (someThing instanceof Wrapper) 
			someThing = ((Wrapper) someThing).unwrap();
		
		if((someThing instanceof Number) && (((Number)someThing).longValue() == ((Number)someThing).doubleValue()))
				return String.valueOf(((Number)someThing).longValue());
		
		return someThing.toString();
	}
	
	/**
	 * Returns alterStr only for null; an empty str is returned as is.
	 */
	public static String nvl(String str, String alterStr){
		if(str == null)
			return alterStr;
		return str;
	}
	
	public static String nvl(String str){
		return nvl(str, "");
	}
}
