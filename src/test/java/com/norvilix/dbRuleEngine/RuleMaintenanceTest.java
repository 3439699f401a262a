/*
 * Tests rule changes made while the engine is running, using one engine loaded in @BeforeClass
 * from the sample rules. Changes go to the database through DBRuleManager and, separately, into
 * the engine's memory through MemoryLoadedRuleManageInterface. The assertions show that a database
 * change has no effect on matching until the matching live call loads it. The file also checks
 * domain checks on new rules, rule reload and iteration, parser error messages, and the
 * DBRuleEngine demo main.
 */
package com.norvilix.dbRuleEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.parser.ParseException;

/**
 * Live maintenance of loaded rules, the DBRuleManager API, the rule parser's errors and the
 * DBRuleEngine demo, on the sample rules of uasys/rating/rule (sys.conf section RATING).
 */
public class RuleMaintenanceTest {
	static DBRuleEngine engine;

	@BeforeClass
	public static void load() throws Exception {
		// Recreates the tables, loads the sample rules and reloads the RATING engine once for the
		// whole class.
		engine = RuleMatchTest.loadSampleRules();
	}

	@Test(timeout = 60000)
	public void addLoadAndDeleteOneRuleWithoutFullReload() throws Exception {
		MemoryLoadedRuleManageInterface live = engine.getMemoryLoadedRuleManager();
		DBRuleManager dbm = new DBRuleManager(engine.getDBRuleManager().getDBInterface());
		// addRule returns the new rule's id, which loadRule, getRuleCondition and both deletes
		// below need.
		int id = dbm.addRule("charging_priority", NFRuleParser.newLCNFRule("sms : scode = HYBRID , stype = SMS , priority = 7", "test", 1));
		// The rule is stored but not yet loaded into memory, so matching still finds nothing.
		assertNull(engine.matchRule("charging_priority", RuleMatchTest.cond("scode", "HYBRID", "stype", "SMS")));
		live.loadRule("charging_priority", "sms", id);
		assertEquals("sms", engine.matchRule("charging_priority", RuleMatchTest.cond("scode", "HYBRID", "stype", "SMS")).getRuleName());
		// The stored condition prints each comma-separated term in parentheses, joined by "and".
		assertEquals("sms : (scode = HYBRID) and (stype = SMS) and (priority = 7)", dbm.getRuleCondition("charging_priority", "sms", id).toString());

		// The rule is removed from memory and then from the database, so neither holds it when the
		// test ends.
		live.deleteRule("charging_priority", "sms", id);
		assertNull(engine.matchRule("charging_priority", RuleMatchTest.cond("scode", "HYBRID", "stype", "SMS")));
		dbm.deleteRule("charging_priority", "sms", id);

		// the domain of scode (rule : value = (PPS, POST, HYBRID)) refuses other codes
		try {
			// The domain check runs in addRule and throws InvalidParameterException with the
			// rejected value in its message.
			dbm.addRule("charging_priority", NFRuleParser.newLCNFRule("bad : scode = OTHER , priority = 8", "test", 2));
			fail("OTHER is outside the domain of scode");
		} catch (InvalidParameterException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("OTHER"));
		}
		// The rejected rule must not have been stored.
		assertEquals(0, dbm.getRuleList("charging_priority", "bad").length);
		// a factor whose domain names a table makes its rule set refer to that table
		RuleFactor account = new RuleFactor("account", RuleFieldType.STRING, 32);
		// A domain of the form "value in table account_tab" becomes the table reference of any
		// rule set that uses this factor.
		account.setDomain(null, "rule", "value in table account_tab");
		assertEquals("[account_tab]", java.util.Arrays.toString(new DBRuleSet("RATING", "accounts", new RuleFactor[] { account }).getTableReference()));

		// reloading one rule set from its file keeps the set and brings its rules back
		dbm.reloadRuleFromFile("charging_priority", System.getProperty("com.norvilix.uasys_home") + "/rating/rule/charging.rule");
		assertEquals(1, dbm.getRuleList("charging_priority", "general").length);

		// an iteration stopped after the first rule closes its rows
		RuleIterator rules = dbm.getRuleIterator("charging_priority");
		assertTrue(rules.hasNext());
		// Keeps the iterator's result set so it can be checked after close.
		java.sql.ResultSet rows = rules.rs;
		rules.close();
		assertTrue(rows.isClosed());
	}

	@Test(timeout = 60000)
	public void newValueAndEnumValueReachMatching() throws Exception {
		DBRuleManager dbm = new DBRuleManager(engine.getDBRuleManager().getDBInterface());
		dbm.addValue("vip_accounts", "GOLD_VOICE");
		dbm.addEnum("grade", 4, "PLATINUM");
		// addValue, addEnum and addRule change only the database; the live calls below bring the
		// changes into the engine.
		int id = new DBRuleManager(dbm.getDBInterface()).addRule("tariff", NFRuleParser.newLCNFRule("platinum : grade = PLATINUM , rate = 0.4", "test", 1));

		MemoryLoadedRuleManageInterface live = engine.getMemoryLoadedRuleManager();
		live.loadValues();
		// Reloads charging_priority after loadValues, so the vip rule also matches the new
		// GOLD_VOICE account.
		live.loadRuleSetCache("charging_priority", false);
		live.loadRule("tariff", "platinum", id);
		assertEquals("vip", engine.matchRule("charging_priority", RuleMatchTest.cond("scode", "PPS", "stype", "VOICE", "account", "GOLD_VOICE")).getRuleName());
		MatchedRule platinum = engine.matchRule("tariff", RuleMatchTest.cond("grade", "PLATINUM", "age", 40));
		assertEquals("platinum", platinum.getRuleName());
		assertEquals(0.4, platinum.getDoubleValue("rate"), 1e-9);
	}

	@Test(timeout = 10000)
	public void malformedRuleNamesItsLine() throws Exception {
		try {
			// != is not an accepted operator, and the file name and line number passed in must
			// appear in the error message.
			NFRuleParser.newLCNFRule("r9 : scode = PPS , stype != VOICE", "charging.rule", 17);
			fail("!= parsed");
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("charging.rule, line no 17"));
		}
	}

	@Test(timeout = 60000)
	public void mainPrintsTheChargingPriorityMatches() throws Exception {
		// Runs the demo main in its own JVM and expects exit status 0.
		String output = DBRuleUtilTest.runJava(0, DBRuleEngine.class.getName());
		assertTrue(output, output.contains("arr[0] = general : scode = PPS , stype = VOICE , account = GENERAL_REMAINS , priority = 1"));
		assertTrue(output, output.contains("arr[4] = bonus : "));
	}
}
