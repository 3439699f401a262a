package com.norvilix.dbRuleEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Matching against the sample rules of uasys/rating/rule, loaded into sys.conf section RATING.
 */
public class RuleMatchTest {
	static DBRuleEngine engine;

	@BeforeClass
	public static void load() throws Exception {
		engine = loadSampleRules();
	}

	/** (Re)creates the tables, loads the sample rules and the engine of section RATING. */
	public static DBRuleEngine loadSampleRules() throws Exception {
		DBRuleUtil.main(new String[] { "rating", "create", "tables" });
		DBRuleUtil.main(new String[] { "rating", "reload", "all" });
		DBRuleEngine engine = DBRuleEngine.getRuleEngine("RATING");
		engine.reloadRuleDB();
		return engine;
	}

	static HashMap<String, Object> cond(Object... kv) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			map.put((String) kv[i], kv[i + 1]);
		return map;
	}

	static String names(Collection<? extends Object> rules) {
		ArrayList<String> list = new ArrayList<String>();
		for (Object r : rules)
			list.add(r instanceof MatchedRule ? ((MatchedRule) r).getRuleName() : ((MatchedDistinctRule) r).getRuleName());
		java.util.Collections.sort(list);
		return list.toString();
	}

	static final Object[] ACCOUNTS = { "GENERAL_REMAINS", "BONUS_VOICE", "FREE_VOICE", "VOICE_REMAINS" };

	@Test(timeout = 60000)
	public void matchRuleTakesTheBestBySortOrder() throws Exception {
		MatchedRule best = engine.matchRule("charging_priority", cond("scode", "PPS", "stype", "VOICE", "account", ACCOUNTS));
		assertEquals("general", best.getRuleName());
		assertEquals(Integer.valueOf(1), best.getIntValue("priority"));
		// in list, starts, in ( ... ) and in ruleset, each on its own
		assertEquals("vip", engine.matchRule("charging_priority", cond("scode", "PPS", "stype", "VOICE", "account", "FREE_VOICE")).getRuleName());
		assertEquals("remains", engine.matchRule("charging_priority", cond("scode", "POST", "stype", "VOLTE", "account", "VOICE_REMAINS")).getRuleName());
		assertEquals("bonus", engine.matchRule("charging_priority", cond("scode", "PPS", "stype", "SMS", "account", "BONUS_DATA")).getRuleName());
		// is null: the rule matches only without an account
		assertEquals("data", engine.matchRule("charging_priority", cond("scode", "POST", "stype", "DATA")).getRuleName());
		assertNull(engine.matchRule("charging_priority", cond("scode", "POST", "stype", "DATA", "account", "X")));
	}

	@Test(timeout = 60000)
	public void enumBetweenNotInAndIntListWithSuperFallback() throws Exception {
		// enum as string and as code
		assertEquals("vip", engine.matchRule("tariff", cond("grade", "VIP", "age", 40)).getRuleName());
		assertEquals("vip", engine.matchRule("tariff", cond("grade", 3, "age", 40)).getRuleName());
		assertEquals(engine.getDBRuleManager().getDBInterface().getDBIdentifier() + "/grade",
				engine.getRuleSupplements().getEnumList("grade").getRuntimeObjectName());
		MatchedRule young = engine.matchRule("tariff", cond("grade", "GOLD", "age", 25));
		assertEquals("young", young.getRuleName());
		assertEquals(0.8, young.getDoubleValue("rate"), 1e-9);
		assertEquals("senior", engine.matchRule("tariff", cond("grade", "NORMAL", "age", 70)).getRuleName());
		// in list of an INT value list, grade not in (VIP)
		assertEquals("promo", engine.matchRule("tariff", cond("grade", "SILVER", "age", 18)).getRuleName());
		assertEquals("vip", engine.matchRule("tariff", cond("grade", "VIP", "age", 18)).getRuleName());
		assertEquals("[vip]", names(engine.matchRules("tariff", cond("grade", "VIP", "age", 18))));
		// nothing in tariff: the super rule set tariff_default answers
		assertEquals("prepaid", engine.matchRule("tariff", cond("grade", "NORMAL", "age", 40, "scode", "PPS")).getRuleName());
		assertEquals("other", engine.searchOneRule("tariff", cond("grade", "NORMAL", "age", 40, "msisdn", "01012345678", "scode", "POST")).getRuleName());
	}

	@Test(timeout = 60000)
	public void collectionsAndDistinctRules() throws Exception {
		HashMap<String, Object> call = cond("scode", "PPS", "stype", "VOICE", "account", ACCOUNTS);
		// vip matches twice, once per listed account
		assertEquals("[bonus, general, remains, vip, vip]", names(engine.matchRules("charging_priority", call)));
		Collection<MatchedDistinctRule> distinct = engine.matchRulesDistinct("charging_priority", call);
		assertEquals("[bonus, general, remains, vip]", names(distinct));
		// searching with scode only leaves the other factors open
		assertEquals("[bonus, general, remains, vip]", names(engine.searchRule("charging_priority", cond("scode", "PPS"))));
		// one stored rule with scode in (PPS, POST) arrives as two rows and merges into one
		Collection<MatchedDistinctRule> remains = engine.searchRuleDistinct("charging_priority", cond("account", "VOICE_REMAINS"));
		assertEquals("[remains]", names(remains));
		MatchedDistinctRule r = remains.iterator().next();
		assertEquals(2, r.get("scode").length);
		assertEquals(1, r.get("stype").length);
	}
}
