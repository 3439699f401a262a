/*
 * Maps epoch timestamps onto local calendar positions: day differences, the start of a day or
 * month, and the midnight that follows a given day, month end or coming weekday. Several methods
 * accept seconds as well as milliseconds and tell them apart by size against the two cutline
 * fields. The string overloads apply compact yyyyMMdd, MMdd or dd text on top of the current time.
 * Every method that needs a Calendar works on a clone of one shared template. Midnight results
 * come from setting hour 24, which the lenient Calendar rolls into 00:00 of the next day.
 */
package com.norvilix.utms.uTMS_Util;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	// values below these are treated as relative or as seconds rather than milliseconds
	public static long time_t_cutline = 1000000000L;
	/**
	 * 1,000,000,000,000 ms; a value below it is read as seconds in dayDiff and as an offset in
	 * getAbsoluteTime.
	 */
	public static long timeInMillis_cutline = time_t_cutline * 1000;
	
	/**
	 * Template only: methods clone it and never set its fields, so every result uses the default
	 * time zone and locale in effect when the class loaded.
	 */
	static Calendar cal_instance = Calendar.getInstance();

	/**
	 * An until below the millisecond cutline is an offset from baseTime, e.g. base
	 * 1,300,000,000,000 with until 60,000 gives 1,300,000,060,000; larger values are absolute and
	 * returned as is.
	 */
	public static long getAbsoluteTime(long baseTime, long until) {
		if (until < timeInMillis_cutline) {
			return baseTime + until;
		} else {
			return until;
		}
	}

	/**
	 * Counts local date changes, not 24-hour spans, and is positive when day1 is the later date:
	 * dayDiff(next day 00:01, 23:59) is 1. Values under the millisecond cutline are scaled from
	 * seconds first.
	 */
	public static int dayDiff(long day1InMillis, long day2InMillis) {
		if (day1InMillis < timeInMillis_cutline)
			day1InMillis *= 1000;
		if (day2InMillis < timeInMillis_cutline)
			day2InMillis *= 1000;		
		
		Calendar cal1 = (Calendar) cal_instance.clone();
		cal1.setTimeInMillis(day1InMillis);

		Calendar cal2 = (Calendar) cal_instance.clone();
		cal2.setTimeInMillis(day2InMillis);

		int daysBetween = 0;
		// When the years differ, the earlier calendar moves back to 1 January, with its day of
		// year made up in the count, then forward one whole year at a time, each adding or
		// removing 365 or 366 days until both years match.
		if (cal2.get(Calendar.YEAR) < cal1.get(Calendar.YEAR)) {
			// cal1[2011, 0] //2011.1.1
			// cal2[2010, 11] //2010.12.31
			// to avoid error
			daysBetween -= cal2.get(Calendar.DAY_OF_YEAR) - 1;
			cal2.set(Calendar.DAY_OF_YEAR, 1);
			while (cal2.get(Calendar.YEAR) < cal1.get(Calendar.YEAR)) {
				daysBetween += cal2.getActualMaximum(Calendar.DAY_OF_YEAR);
				cal2.add(Calendar.YEAR, 1);
			}
		} else if (cal2.get(Calendar.YEAR) > cal1.get(Calendar.YEAR)) {
			daysBetween += cal1.get(Calendar.DAY_OF_YEAR) - 1;
			cal1.set(Calendar.DAY_OF_YEAR, 1);
			while (cal2.get(Calendar.YEAR) > cal1.get(Calendar.YEAR)) {
				daysBetween -= cal1.getActualMaximum(Calendar.DAY_OF_YEAR);
				cal1.add(Calendar.YEAR, 1);
			}
		}
		// Both calendars now share a year. For 2011.1.1 against 2010.12.31 this gives -364 + 365 +
		// (1 - 1) = 1.
		daysBetween += (cal1.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR));

		return daysBetween;
	}

	/**
	 * Takes milliseconds only; no seconds scaling here or in the next three methods.
	 */
	public static int getDay(long timeInMillis) {
		Calendar cal = (Calendar) cal_instance.clone();
		cal.setTimeInMillis(timeInMillis);
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	public static int getNumDaysInMonth(long timeInMillis) {
		Calendar cal = (Calendar) cal_instance.clone();
		cal.setTimeInMillis(timeInMillis);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static long startTimeOfMonth(long timeInMillis) {
		Calendar cal = (Calendar) cal_instance.clone();
		cal.setTimeInMillis(timeInMillis);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static long startTimeOfDay(long timeInMillis) {
		Calendar cal = (Calendar) cal_instance.clone();
		cal.setTimeInMillis(timeInMillis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}	
	
	/**
	 * Only values strictly between the two cutlines are scaled, so small relative values stay as
	 * they are. Days are fixed 86,400,000 ms blocks, not calendar days, and the long literal keeps
	 * a large numDay from int overflow.
	 */
	public static long timeAfterDays(long timeInMillis, int numDay) {
		if ((timeInMillis < timeInMillis_cutline)
				&& (timeInMillis > time_t_cutline))
			timeInMillis *= 1000;
		return (timeInMillis + (numDay * 86400000L));
	}

	/**
	 * Adds to MONTH and lets the lenient calendar carry over: December plus 2 lands in February of
	 * the next year. A day the target month lacks spills forward, so 31 January plus one month
	 * gives 3 March in a non-leap year.
	 */
	public static long timeAfterMonths(long timeInMillis, int numMonth) {
		if ((timeInMillis < timeInMillis_cutline)
				&& (timeInMillis > time_t_cutline))
			timeInMillis *= 1000;
		Calendar cal = (Calendar) cal_instance.clone();

		cal.setTimeInMillis(timeInMillis);
		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + numMonth);
		return cal.getTimeInMillis();
	}

	/**
	 * Returns 00:00 of the day after the given instant, e.g. 30 May 15:00 gives 31 May 00:00.
	 */
	public static long midnightTimeOfTheDay(long timeInMillis) {
		if ((timeInMillis < timeInMillis_cutline)
				&& (timeInMillis > time_t_cutline))
			timeInMillis *= 1000;
		Calendar cal = (Calendar) cal_instance.clone();
		cal.setTimeInMillis(timeInMillis);
		cal.set(Calendar.HOUR_OF_DAY, 24);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Starts from now and overrides fields from 8-character yyyyMMdd, 4-character MMdd or
	 * 2-character dd text; null or any other length keeps today. Months are one-based in the text
	 * and zero-based in Calendar, hence the minus one.
	 */
	public static long midnightTimeOfTheDay(String dateStr) {
		Calendar cal = (Calendar) cal_instance.clone();
		cal.setTimeInMillis(System.currentTimeMillis());

		if (dateStr != null) {
			if (dateStr.length() == 8) {
				cal.set(Calendar.YEAR, IntUtil.parseInt(dateStr.substring(0, 4)));
				cal.set(Calendar.MONTH, IntUtil.parseInt(dateStr.substring(4, 6)) - 1);
				cal.set(Calendar.DAY_OF_MONTH, IntUtil.parseInt(dateStr.substring(6, 8)));
			} else if (dateStr.length() == 4) {
				cal.set(Calendar.MONTH, IntUtil.parseInt(dateStr.substring(0, 2)) - 1);
				cal.set(Calendar.DAY_OF_MONTH, IntUtil.parseInt(dateStr.substring(2, 4)));
			} else if (dateStr.length() == 2) {
				cal.set(Calendar.DAY_OF_MONTH, IntUtil.parseInt(dateStr));
			}
		}

		cal.set(Calendar.HOUR_OF_DAY, 24);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Returns 00:00 on the first of the month after the chosen one, e.g. "201002" gives 1 March
	 * 2010. Here 8 and 6 characters give year and month, but 4 characters give only a month from
	 * their first two digits, and 2 characters are a month, not a day.
	 */
	public static long midnightTimeEndOfTheMonth(String dateStr) {
		Calendar cal = (Calendar) cal_instance.clone();
		cal.setTimeInMillis(System.currentTimeMillis());

		if (dateStr != null) {
			if (dateStr.length() == 8) {
				cal.set(Calendar.YEAR, IntUtil.parseInt(dateStr.substring(0, 4)));
				// Day 1 goes in before the month so today's day of month cannot overflow a shorter
				// target month; today the 31st with February requested would otherwise resolve
				// into March.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, IntUtil.parseInt(dateStr.substring(4, 6)) - 1);
			} else if (dateStr.length() == 6) {
				cal.set(Calendar.YEAR, IntUtil.parseInt(dateStr.substring(0, 4)));
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, IntUtil.parseInt(dateStr.substring(4, 6)) - 1);
			} else if (dateStr.length() == 4) {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, IntUtil.parseInt(dateStr.substring(0, 2)) - 1);
			} else if (dateStr.length() == 2) {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, IntUtil.parseInt(dateStr) - 1);
			}
		}

		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, 24);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * The instant's own day is valid in its month, so the maximum can be read directly.
	 */
	public static long midnightTimeEndOfTheMonth(long timeInMillis) {
		if ((timeInMillis < timeInMillis_cutline)
				&& (timeInMillis > time_t_cutline))
			timeInMillis *= 1000;
		
		Calendar cal = (Calendar) cal_instance.clone();
		
		cal.setTimeInMillis(timeInMillis);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, 24);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	
	/**
	 * Maps an English weekday name to Calendar's DAY_OF_WEEK numbers, Sunday 1 to Saturday 7,
	 * ignoring case and reading at most three letters: "su" is Sunday, any other 's' Saturday, 't'
	 * with third letter 'e' Tuesday, other 't' Thursday. Other first letters throw
	 * InvalidParameterException; text too short for a letter read throws
	 * StringIndexOutOfBoundsException.
	 */
	public static int convertWeekStr(String weekStr) throws InvalidParameterException {	
		weekStr = weekStr.toLowerCase();

		if (weekStr.charAt(0) == 's') {
			if (weekStr.charAt(1) == 'u')
				return 1;
			else
				return 7;
		} else if (weekStr.charAt(0) == 'm')
			return 2;
		else if (weekStr.charAt(0) == 't') {
			if (weekStr.charAt(2) == 'e')
				return 3;
			else
				return 5;
		} else if (weekStr.charAt(0) == 'w')
			return 4;
		else if (weekStr.charAt(0) == 'f')
			return 6;
		else
			throw new InvalidParameterException("invalid week day str = " + weekStr);
	}
	
	/**
	 * Finds the next local date with the requested weekday, the day itself if it already matches,
	 * then returns 00:00 after it. From Wednesday (4) with "mon" (2) it steps back 2 days and
	 * forward 7, giving Tuesday 00:00 of next week; with "fri" (6) it steps forward 2.
	 */
	public static long midnightTimeOfTheWeekDay(long timeInMillis, String weekStr) throws InvalidParameterException {
		if ((timeInMillis < timeInMillis_cutline)
				&& (timeInMillis > time_t_cutline))
			timeInMillis *= 1000;
		Calendar cal = (Calendar) cal_instance.clone();
		cal.setTimeInMillis(timeInMillis);

		final int day_of_week = convertWeekStr(weekStr);

		int current_day_of_week = cal.get(Calendar.DAY_OF_WEEK);
		if (current_day_of_week > day_of_week) {
			cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + day_of_week - current_day_of_week);
			// Reading DAY_OF_MONTH resolves the day set above. A result past month end rolls
			// into the next month through leniency.
			cal.set(Calendar.DAY_OF_MONTH, (cal.get(Calendar.DAY_OF_MONTH) + 7));
		} else {
			cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + day_of_week - current_day_of_week);
		}
		cal.set(Calendar.HOUR_OF_DAY, 24);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Same weekday search, starting from the current time adjusted by yyyyMMdd, MMdd or dd text as
	 * in midnightTimeOfTheDay(String).
	 */
	public static long midnightTimeOfTheWeekDay(String dateStr, String weekStr) throws InvalidParameterException {
		Calendar cal = (Calendar) cal_instance.clone();
		cal.setTimeInMillis(System.currentTimeMillis());

		if (dateStr != null) {
			if (dateStr.length() == 8) {
				cal.set(Calendar.YEAR, IntUtil.parseInt(dateStr.substring(0, 4)));
				cal.set(Calendar.MONTH, IntUtil.parseInt(dateStr.substring(4, 6)) - 1);
				cal.set(Calendar.DAY_OF_MONTH, IntUtil.parseInt(dateStr.substring(6, 8)));
			} else if (dateStr.length() == 4) {
				cal.set(Calendar.MONTH, IntUtil.parseInt(dateStr.substring(0, 2)) - 1);
				cal.set(Calendar.DAY_OF_MONTH, IntUtil.parseInt(dateStr.substring(2, 4)));
			} else if (dateStr.length() == 2) {
				cal.set(Calendar.DAY_OF_MONTH, IntUtil.parseInt(dateStr));
			}
		}

		final int day_of_week = convertWeekStr(weekStr);

		int current_day_of_week = cal.get(Calendar.DAY_OF_WEEK);
		if (current_day_of_week > day_of_week) {
			cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + day_of_week - current_day_of_week);
			cal.set(Calendar.DAY_OF_MONTH, (cal.get(Calendar.DAY_OF_MONTH) + 7));
		} else {
			cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + day_of_week - current_day_of_week);
		}
		cal.set(Calendar.HOUR_OF_DAY, 24);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Logs the boundary after 30 May 2010, which is 31 May 00:00.
	 */
	public static void main(String[] args) throws InvalidParameterException, ParseException {
		String dateStr = "20100530";
		uaLog.info("until the month = %s", new Date(midnightTimeOfTheDay(dateStr)));
	}
}
