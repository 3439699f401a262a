// uaLog, include, Integer, Double, HashMap and the uautil_* bit functions.
function testBasics() {
	check(includeCount == 1, "include runs a file once per scope");

	uaLog.info("basics: %s %s", "uaLog", 1);
	uaLog.info(0, "basics: log id 0, %s", "with a numeric log id");
	uaLog.trace("basics: trace");
	uaLog.debug("basics: debug");

	var i = new Integer(42);
	check(i.valueOf() == 42 && i + 1 == 43, "Integer");
	var d = new Double(1.9);
	check(d.valueOf() == 1.9, "Double keeps its fraction");

	var map = new HashMap();
	map.name = "alice";
	map.count = 2;
	check(map.name == "alice" && map.length == 2, "HashMap");

	check(uautil_checkBitMask(5, 2), "uautil_checkBitMask");
	check(!uautil_checkBitMask(5, 1), "uautil_checkBitMask unset bit");
	check(uautil_addBitMask(5, 1) == 7, "uautil_addBitMask");
	check(uautil_removeBitMask(7, 0) == 6, "uautil_removeBitMask");
	check(uautil_LongBitOp_AND(6, 3) == 2, "uautil_LongBitOp_AND");
	check(uautil_LongBitOp_OR(4, 1) == 5, "uautil_LongBitOp_OR");
	check(uautil_LongBitOp_NOT(0) == -1, "uautil_LongBitOp_NOT");
}
