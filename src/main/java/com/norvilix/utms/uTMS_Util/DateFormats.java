/*
 * Holds one set of fixed-pattern SimpleDateFormat instances for formatting and parsing dates in
 * compact, dashed, dotted and ISO-style layouts. SimpleDateFormat keeps mutable state, so one
 * DateFormats instance should not be shared across threads without outside coordination.
 */
package com.norvilix.utms.uTMS_Util;

import java.text.SimpleDateFormat;
import java.util.Locale;

class DateFormats {

    /**
     * In SimpleDateFormat, S is milliseconds, so "SS" pads to at least two digits: 7 ms prints
     * "07" and 123 ms prints "123".
     */
    final SimpleDateFormat dateFormatYearTimeSS = new SimpleDateFormat("yyyyMMddHHmmssSS");
    final SimpleDateFormat dateFormatYearTime = new SimpleDateFormat("yyyyMMddHHmmss");
    final SimpleDateFormat dateFormatYear = new SimpleDateFormat("yyyyMMdd");
    final SimpleDateFormat dateFormatYearDash = new SimpleDateFormat("yyyy-MM-dd");
    final SimpleDateFormat dateFormatYearDot = new SimpleDateFormat("yyyy.MM.dd");
    final SimpleDateFormat dateFormatShortYear = new SimpleDateFormat("yyMMdd");
    final SimpleDateFormat dateFormatShortYearDash = new SimpleDateFormat("yy-MM-dd");
    final SimpleDateFormat ISO8601_Combine_Time_Minutes = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    final SimpleDateFormat ISO8601_Combine_Time_Seconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    final SimpleDateFormat longDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final SimpleDateFormat dateFormatYearMonth = new SimpleDateFormat("yyyyMM");
    final SimpleDateFormat dateFormatMonthDay = new SimpleDateFormat("MMdd");
    final SimpleDateFormat dateFormatMonthDayTime = new SimpleDateFormat("MMddHHmmss");
    final SimpleDateFormat HourMinute = new SimpleDateFormat("HHmm");
    final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
    /**
     * Fixed to Locale.US so day names come out as English abbreviations such as "Mon", whatever
     * the default locale; every other formatter uses the default locale.
     */
    final SimpleDateFormat weekEnglish = new SimpleDateFormat("EEE", Locale.US);
}
