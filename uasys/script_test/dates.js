// dateUtil and the global date functions.
function testDates() {
	var t = dateUtil.cvtyyyyMMddHHmmss2time("20240715103000");
	check(dateUtil.getyyyyMMddHHmmssStr(t) == "20240715103000", "dateUtil round trip");
	check(dateUtil.getyyyyMMStr(t) == "202407", "dateUtil.getyyyyMMStr");
	check(dateUtil.cvtyyyyMMdd2time("20240715") == startTimeOfDay(t), "startTimeOfDay");
	check(dateUtil.getyyyyMMddHHmmssStr(startTimeOfMonth(t)) == "20240701000000", "startTimeOfMonth");
	check(dateUtil.getyyyyMMddHHmmssStr(untilTheDay(t)) == "20240716000000", "untilTheDay");
	check(dateUtil.getyyyyMMddHHmmssStr(untilTheMonth(t)) == "20240801000000", "untilTheMonth");
	check(dayDiff(forDays(t, 10), t) == 10, "forDays and dayDiff");
	check(dateUtil.getyyyyMMStr(forMonths(t, 2)) == "202409", "forMonths");
	check(now() > t, "now");
	uaLog.info("dates: %s %s week %s", dateUtil.getFullDayDash(t), dateUtil.getTime(t), dateUtil.getWeek(t));
}
