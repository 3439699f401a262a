// RuleDB on the sample rules of the rating database (uasys/rating/rule, loaded with
// "DBRuleUtil rating load all"): matches, searches, distinct matches, value lists, enums and a
// rule-match flow.
function testRuleDB() {
	var rdb = new RuleDB("RATING");
	// the engine of a section is shared in the process: read the rules as they are now
	rdb.loadRules();

	var best = rdb.matchRule("charging_priority", { scode: "PPS", stype: "VOICE", account: "GENERAL_REMAINS" });
	check(best == "general" && best.priority == 1, "matchRule");

	var all = rdb.matchRules("charging_priority", { scode: "PPS", stype: "VOICE", account: "BONUS_VOICE" });
	var names = [];
	for (var i = 0; i < all.length; i++)
		names.push(String(all[i]));
	check(names.sort().join(",") == "bonus,vip", "matchRules with a value list and a rule set reference");

	check(rdb.searchRule("tariff", { grade: "GOLD", age: 25 })[0] == "young", "searchRule");
	check(rdb.matchRule("tariff", { grade: "NORMAL", age: 40, scode: "PPS" }).rate == 1.2, "matchRule falls back to the super rule set");

	var distinct = rdb.matchRulesDistinct("tariff", { grade: "SILVER", age: 22 });
	check(distinct.length == 1 && distinct[0] == "young", "matchRulesDistinct");

	check(rdb.valueInList("vip_accounts", "FREE_VOICE"), "valueInList");
	check(!rdb.valueInList("vip_accounts", "GENERAL_REMAINS"), "valueInList, not in the list");

	var vip = rdb.matchRule("tariff", { grade: "VIP" });
	check(vip.rate == 0.5 && vip.grade.valueOf() == 3, "enum factor by its code");
	check(("" + new jsRuleEnum(2, "GOLD")) == "GOLD", "jsRuleEnum in a string");

	// the flow's scripts read the caller's variables
	scode = "PPS";
	stype = "VOICE";
	account = "GENERAL_REMAINS";
	check(rdb.executeRuleMatch("charging") == "general", "executeRuleMatch");
}
