/*
 * Exposes date and time helpers to Rhino scripts in two ways: init registers the class, binds one
 * instance to the scope property dateUtil, whose jsFunction_ methods format or parse a millisecond
 * time, and also installs the static varargs methods as global functions on the same scope. Most
 * helpers take an epoch millisecond value or a date string and pass the arithmetic and formatting
 * to DateUtil and StringUtil. Calendar work clones the shared class-level Calendar, so each call
 * changes only its own copy. init must run, with a Rhino Context entered on the current thread,
 * before scripts can use either set of names.
 */
package com.norvilix.javascript;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.DateUtil;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class jsDateUtil extends ScriptableObject implements Serializable {

    private static final long serialVersionUID = 5242371824636547357L;

    /**
     * Created once at class load with the default time zone and locale; every method here clones
     * it instead of setting fields on it, so this instance itself is never changed.
     */
    static Calendar cal_instance = Calendar.getInstance();


    public String getClassName() {
        // Must match the name passed to cx.newObject in init, because Rhino looks the constructor
        // up by this class name.
        return "dateUtil" ;
    }

    /**
     * Empty script-side constructor, so both new dateUtil() and the instance made in init carry no
     * state of their own.
     */
    public void jsConstructor()
    {
    }


    public static void init(ScriptableObject scope) throws IllegalAccessException, InstantiationException, InvocationTargetException
    {
        // Registers the constructor and prototype, turning each jsFunction_ method into a method
        // of dateUtil instances.
        ScriptableObject.defineClass(scope, jsDateUtil.class);

        // Returns null unless a Context is entered on this thread, so init needs to be called from
        // inside one.
        Context cx = Context.getCurrentContext();
        Scriptable obj = cx.newObject(scope , "dateUtil");
        // Scripts reach the instance methods through this single object, e.g. dateUtil.getDate(t).
        org.mozilla.javascript.ScriptableObject.putProperty(scope, "dateUtil", obj);

        // Each name is a static method with Rhino's (Context, Scriptable, Object[], Function)
        // signature, so it receives the raw argument array and becomes a global on scope, called
        // as forDays(t, 3) rather than dateUtil.forDays.
        String[] functions = new String[]{ "now", "startTimeOfMonth", "startTimeOfDay" , "forDays" , "forMonths" ,
                "untilTheMonth" , "untilTheDay" , "untilTheWeekDay" , 
        "dayDiff" };
        // Attribute 2 is ScriptableObject.DONTENUM, so these globals are hidden from for-in
        // enumeration of the scope.
        scope.defineFunctionProperties(functions, jsDateUtil.class, 2);        

    }

    public static Object now(Context cx, Scriptable thisObj,
            Object[] args, Function funObj)
    {
        // Ignores every argument and returns the current epoch milliseconds as a Java long.
        return System.currentTimeMillis();
    }


    /**
     * Yields the same month-day string as getDate; the day-of-week name comes from getWeek
     * instead.
     */
    public Object jsFunction_getDay(Double arg1){
        return this.jsFunction_getDate(arg1);
    }

    public Object jsFunction_getDate(Double arg1){
        // Rhino turns an omitted or undefined argument into NaN; boxed Double.equals matches NaN
        // to NaN, unlike ==, so such calls format the current time.
        if(arg1.equals(Double.NaN)){
            arg1 = (double)System.currentTimeMillis();
        }
        // longValue truncates any fraction, so 1500.9 becomes the instant at 1500 ms.
        Date dd = new Date(arg1.longValue());
        return Context.javaToJS(StringUtil.getMonthDayStr(dd),this.getParentScope());
    }

    
    public Object jsFunction_getFullDate(Double arg1){
        // Same NaN-to-now fallback and truncation as getDate; only the StringUtil formatter
        // differs, and the other formatting methods below repeat the pattern.
        if(arg1.equals(Double.NaN)){
            arg1 = (double)System.currentTimeMillis();
        }
        Date dd = new Date(arg1.longValue());
        return Context.javaToJS(StringUtil.getDateStr(dd),this.getParentScope());
    }

    public Object jsFunction_getFullDay(Double arg1){
        return this.jsFunction_getFullDate(arg1);
    }

    public Object jsFunction_getFullDayDash(Double arg1){
        if(arg1.equals(Double.NaN)){
            arg1 = (double)System.currentTimeMillis();
        }
        Date dd = new Date(arg1.longValue());
        return Context.javaToJS(StringUtil.getDateStrDash(dd),this.getParentScope());
    }

    public Object jsFunction_getTime(Double arg1){
        if(arg1.equals(Double.NaN)){
            arg1 = (double)System.currentTimeMillis();
        }
        Date dd = new Date(arg1.longValue());
        return Context.javaToJS(StringUtil.getHourMinute(dd),this.getParentScope());
    }


    public Object jsFunction_getWeek(Double arg1){
        if(arg1.equals(Double.NaN)){
            arg1 = (double)System.currentTimeMillis();
        }
        Date dd = new Date(arg1.longValue());
        // The day name is lowercased before conversion, so scripts must compare against
        // all-lowercase text.
        return Context.javaToJS(StringUtil.getEnglishDayOfWeek(dd).toLowerCase(),this.getParentScope());
    }


    /**
     * func params : cur time in millisec , 4 digit time ,ie 1901
     * @param arg1
     * @param arg2
     * @return
     */
    public long jsFunction_getNextDateFromTime(Double arg1 , String arg2) {
        // 0 - 24  :   0 -- 60
        int hh = Integer.parseInt(arg2.substring(0, 2));
        // arg2 needs at least four characters with digits in the first four: "0930" gives hh 9 and
        // mm 30, a shorter string throws StringIndexOutOfBoundsException and non-digits throw
        // NumberFormatException.
        int mm = Integer.parseInt(arg2.substring(2, 4));

        // Cloned so the fields set below never reach the shared instance.
        Calendar tmp = (Calendar) cal_instance.clone();

        // Any fraction of arg1 is dropped by longValue.
        tmp.setTimeInMillis(arg1.longValue());

        int curr_hour = tmp.get(Calendar.HOUR_OF_DAY);
        int curr_min = tmp.get(Calendar.MINUTE);

        // 如果起始时间比当前时间要早 ， 那么就从下一天开始计算
        if ( hh < curr_hour || (hh == curr_hour && mm < curr_min))
        {
            // On a lenient calendar, the last day of a month plus one rolls into the next month,
            // so month and year ends need no special case. Example: arg1 at 14:30 with arg2 "0900"
            // gives 09:00 the next day, "1500" stays on the same day, and an equal hour and minute
            // also stays on the same day.
            tmp.set(Calendar.DAY_OF_MONTH, tmp.get(Calendar.DAY_OF_MONTH) + 1);
        }

        // 设置到开始时间
        tmp.set(Calendar.HOUR_OF_DAY, hh);
        tmp.set(Calendar.MINUTE , mm);
        // SECOND and MILLISECOND are cleared, so the result is exactly on the minute.
        tmp.set(Calendar.SECOND, 0);
        tmp.set(Calendar.MILLISECOND, 0);

        // 返回此时间的毫秒数

        return tmp.getTimeInMillis(); 

    }


    /**
     * 给定一个毫秒数 ， 求该月初始化时间
     * @return
     */
    public static long startTimeOfMonth(Context cx, Scriptable thisObj,
            Object[] args, Function funObj)
    {
        // Any Number is accepted, with a script double truncated to long; a missing or non-numeric
        // first argument, such as a date string, falls back to the current time without error.
        if ( args.length > 0 && args[0] instanceof Number ) 
        {
            // 传入了一个数字参数

            return DateUtil.startTimeOfMonth (( (Number) args[0]).longValue());
        }
        else 
        {
            return DateUtil.startTimeOfMonth (System.currentTimeMillis());
        }
    }

    public static long forDays( Context cx, Scriptable thisObj,
            Object[] args, Function funObj) throws InvalidParameterException 
    {
        // Two leading Numbers mean (time, days) and further arguments are ignored; the count goes
        // through intValue, so 2.7 days becomes 2.
        if ( args.length > 1 && args[0] instanceof Number
                && args[1] instanceof Number )
        {
            return DateUtil.timeAfterDays(((Number) args[0]).longValue() ,
                    ((Number) args[1]).intValue());
        }
        else if ( args.length == 1 && args[0] instanceof Number)
        {
            // A single Number is a day count from the current time; two or more arguments where
            // either of the first two is not a Number miss both branches and reach the exception.
            return DateUtil.timeAfterDays(System.currentTimeMillis() ,
                    ((Number) args[0]).intValue());
        }
        else 
        {
            throw new InvalidParameterException("invalid parameter for forDays function. require time , num days");
        }
    }

    public static long startTimeOfDay(Context cx, Scriptable thisObj,
            Object[] args, Function funObj)
    {
        // Same rule as startTimeOfMonth: only a Number first argument is used, and anything else
        // means the current time.
        if ( args.length > 0 && args[0] instanceof Number ) 
        {
            return DateUtil.startTimeOfDay(( (Number) args[0]).longValue());
        }
        else 
        {
            return DateUtil.startTimeOfDay(System.currentTimeMillis());
        }
    }

    public static long forMonths( Context cx, Scriptable thisObj,
            Object[] args, Function funObj) throws InvalidParameterException 
            {
        // Mirrors forDays but calls DateUtil.timeAfterMonths, with the same argument rules and the
        // same truncation of the count.
        if ( args.length > 1 && args[0] instanceof Number
                && args[1] instanceof Number )
        {
            return DateUtil.timeAfterMonths (((Number) args[0]).longValue() ,
                    ((Number) args[1]).intValue());
        }
        else if ( args.length == 1 && args[0] instanceof Number)
        {
            return DateUtil.timeAfterMonths (System.currentTimeMillis() ,
                    ((Number) args[0]).intValue());
        }
        else 
        {
            throw new InvalidParameterException("invalid parameter for forMonths function. require time , num days");
        }
            }

    /**
     * 本函数的意思就是： 求该时间的“次日 0点的时间”
     * @param cx
     * @param thisObj
     * @param args
     * @param funObj
     * @return
     */
    public static long untilTheDay( Context cx, Scriptable thisObj,
            Object[] args, Function funObj)  
            {
        Calendar tmp = (Calendar) cal_instance.clone();

        // The runtime type of the first argument picks the DateUtil overload: a String or Number
        // goes straight through, anything else is turned into text with toString; extra arguments
        // are ignored.
        if ( args.length > 0 ) 
        {
            if (args[0] instanceof String)
            {
                return DateUtil.midnightTimeOfTheDay (( (String) args[0]));
            }
            else if (args[0] instanceof Number)
            {
                return DateUtil.midnightTimeOfTheDay (( (Number) args[0]).longValue());
            }
            else 
            {
                return DateUtil.midnightTimeOfTheDay((args[0].toString()));
            }

        }
        else 
        {

            // 设置到当前时间
            tmp.setTimeInMillis(System.currentTimeMillis());

            // On a lenient Calendar, hour 24 rolls over to 00:00 of the next day. MILLISECOND
            // is cleared as well.
            tmp.set(Calendar.HOUR_OF_DAY, 24);
            tmp.set(Calendar.MINUTE, 0);
            tmp.set(Calendar.SECOND, 0);
            tmp.set(Calendar.MILLISECOND, 0);

            // Only the no-argument branch logs the computed boundary.
            uaLog.info(tmp.getTime().toString());

            // Example: called at 15:20, this returns 00:00:00.000 of the following day in the
            // calendar's time zone.
            return tmp.getTimeInMillis();
        }
            }
    /**
     * 本函数的意思就是： 求该月“次月的1号 0点的时间”
     * @param cx
     * @param thisObj
     * @param args
     * @param funObj
     * @return
     */
    public static long untilTheMonth( Context cx, Scriptable thisObj,
            Object[] args, Function funObj)
    {
        Calendar tmp = (Calendar) cal_instance.clone();

        // Same type dispatch as untilTheDay, to the month-end overloads of DateUtil.
        if ( args.length > 0 ) 
        {
            if (args[0] instanceof String)
            {
                return DateUtil.midnightTimeEndOfTheMonth (( (String) args[0]));
            }
            else if (args[0] instanceof Number)
            {
                return DateUtil.midnightTimeEndOfTheMonth (( (Number) args[0]).longValue());
            }
            else 
            {
                return DateUtil.midnightTimeEndOfTheMonth((args[0].toString()));
            }

        }
        else 
        {

            // 设置到当前时间
            tmp.setTimeInMillis(System.currentTimeMillis());

            // 设置到一个月的最后一天 ， 然后设为24点 ， 之后就是次月1号的0点
            tmp.set(Calendar.DAY_OF_MONTH , tmp.getActualMaximum(Calendar.DAY_OF_MONTH));
            // getActualMaximum above gives 30 in a 30-day month and 28 or 29 in February, so hour
            // 24 on that day rolls to 00:00 on the first of the next month, December rolling into
            // January of the next year.
            tmp.set(Calendar.HOUR_OF_DAY, 24);
            tmp.set(Calendar.MINUTE, 0);
            tmp.set(Calendar.SECOND, 0);
            tmp.set(Calendar.MILLISECOND, 0);

            uaLog.info(tmp.getTime().toString());

            return tmp.getTimeInMillis();
        }
    }

    public static long untilTheWeekDay( Context cx, Scriptable thisObj,
            Object[] args, Function funObj) throws InvalidParameterException 
            {
        Calendar tmp = (Calendar) cal_instance.clone();

        // Both a date and a weekday are required, and the weekday is passed on in its toString
        // form whatever its type; the date follows the same type dispatch as untilTheDay.
        if ( args.length > 1 ) 
        {
            if (args[0] instanceof String)
            {
                return DateUtil.midnightTimeOfTheWeekDay (( (String) args[0]) ,
                        args[1].toString());
            }
            else if (args[0] instanceof Number)
            {
                return DateUtil.midnightTimeOfTheWeekDay (( (Number) args[0]).longValue() ,
                        args[1].toString());
            }
            else 
            {
                return DateUtil.midnightTimeOfTheWeekDay((args[0].toString()) ,
                        args[1].toString());
            }
        }
        else 
        {
            // parameters missing 
            throw new InvalidParameterException("invalid parameter , requires date , weekday");
        }
    }

    public static long dayDiff( Context cx, Scriptable thisObj,
            Object[] args, Function funObj) throws InvalidParameterException
            {
        Calendar tmp = (Calendar) cal_instance.clone();

        // Fewer than two arguments throws; any beyond the second are ignored.
        if(args.length > 1)
        {
            // Both values are epoch milliseconds, the first taken as the end and the second as the
            // start, in the order DateUtil.dayDiff receives them.
            if (args[0] instanceof Number && args[1] instanceof Number)
            {
                return DateUtil.dayDiff(((Number) args[0]).longValue() , ((Number) args[1]).longValue());
            }
            else 
            {
                // A string that fails to parse is logged and an InvalidParameterException is
                // thrown.
                long end_time = 0;
                try 
                {
                    // Reached when either argument is not a Number, so both go through the string
                    // parser; a Number mixed with a string is parsed from its toString text.
                    end_time = StringUtil.getDate(args[0].toString()).getTime();
                } 
                catch (ParseException e) 
                {
                    uaLog.printStackTrace(e);
                    throw new InvalidParameterException("invalid end date for dayDiff function");
                }
                long start_time = 0;
                try 
                {
                    start_time = StringUtil.getDate(args[1].toString()).getTime();
                } 
                catch (ParseException e) 
                {
                    uaLog.printStackTrace(e);
                    throw new InvalidParameterException("invalid start date for dayDiff function");
                }
                return DateUtil.dayDiff(end_time, start_time);       
            }
        }
        else 
        {
            throw new InvalidParameterException("invalid parameter , requires end date , start date");
        }
            }       
    /**
     * Unlike getDate, the Java String is returned without Context.javaToJS; the NaN fallback to
     * the current time is the same.
     */
    public Object jsFunction_getyyyyMMStr(Double arg1) {
        if(arg1.equals(Double.NaN)){
            arg1 = (double)System.currentTimeMillis();
        }
        Date dd = new Date(arg1.longValue());
        return  StringUtil.getYearMonthStr(dd);
    }


    public Object jsFunction_getyyyyMMddHHmmssStr(Double arg1) {
        if(arg1.equals(Double.NaN)){
            arg1 = (double)System.currentTimeMillis();
        }
        Date dd = new Date(arg1.longValue());
        return  StringUtil.getDateTimeStr(dd);
    }


    public Object jsFunction_cvtyyyyMMdd2time(String arg1) {
        try {
            // A parse failure prints a stack trace and falls through to return null, so scripts
            // receive null instead of an exception.
            return StringUtil.cvtyyyyMMdd2time(arg1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;

    }


    public Object jsFunction_cvtyyyyMMddHHmmss2time(String arg1) {
        try {
            // Same null-on-failure behaviour as cvtyyyyMMdd2time.
            return StringUtil.cvtyyyyMMddHHmmss2time(arg1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;    
    }


    public Object jsFunction_getyyyyMMddWithDot(Double arg1) {
        if(arg1.equals(Double.NaN)){
            arg1 = (double)System.currentTimeMillis();
        }
        Date dd = new Date(arg1.longValue());
        return  StringUtil.getDateStrDot(dd);
    }

    public static void main(String[] args) 
    {
        // Only constructs a bare instance with no scope or Context; nothing is registered.
        new jsDateUtil();


    }

}
