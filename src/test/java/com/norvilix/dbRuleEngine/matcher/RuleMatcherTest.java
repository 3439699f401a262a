/*
 * Runs a rule-match flow and the factor generator against sample rules that are loaded once per
 * class, then checks the values they return and the contents of the pool. The static engine is
 * filled in @BeforeClass, so both tests read the same rules. The run helper builds a fresh script
 * context for each call, so variables from one call do not carry into the next.
 */
package com.norvilix.dbRuleEngine.matcher;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbRuleEngine.RuleMatchTest;
import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.javascript.ScriptFramework;

/**
 * The rule-match flow and the factor pool of the sample rules (uasys/rating/rule/rating.match*,
 * rating.factorpool) on sys.conf section RATING.
 */
public class RuleMatcherTest {
	static DBRuleEngine engine;

	@BeforeClass
	public static void load() throws Exception {
		engine = RuleMatchTest.loadSampleRules();
	}

	/**
	 * Puts the three call attributes into a new context as scode, stype and account, runs flow
	 * "charging" with a null last argument, and returns the result as a string, or null when the
	 * flow gives null.
	 */
	static Object run(RuleMatcher matcher, String scode, String stype, String account) throws Exception {
		JavaScriptContext context = ScriptFramework.newJavaScriptContext();
		context.put_var("scode", scode);
		context.put_var("stype", stype);
		context.put_var("account", account);
		Object ret = matcher.execute(context, engine, "charging", null);
		return ret == null ? null : ret.toString();
	}

	@Test(timeout = 60000)
	public void flowReturnsWhatItsScriptsGive() throws Exception {
		RuleMatcher matcher = new RuleMatcher(engine.getDBRuleManager().getDBInterface());
		assertEquals("vip", run(matcher, "PPS", "VOICE", "FREE_VOICE"));
		// no match: the flow's setup value comes back
		assertEquals("none", run(matcher, "POST", "SMS", "FREE_VOICE"));
		// An unknown flow name gives null, not an exception.
		assertEquals(null, matcher.execute(ScriptFramework.newJavaScriptContext(), engine, "no_such_flow", null));
	}

	@Test(timeout = 60000)
	public void factorGeneratorFillsThePool() throws Exception {
		FactorGenerator generator = new FactorGenerator(engine.getDBRuleManager().getDBInterface());
		HashMapFactorValuePool pool = new HashMapFactorValuePool();
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("scode", "PPS");
		request.put("stype", "VOICE");
		// INITIAL fills scode, stype, account; the matched rule "general" then adds discount
		generator.generateFactors(engine, "charging_priority", pool, request);
		// scode keeps the request's PPS, while account is filled by INITIAL and was never in the
		// request.
		assertEquals("PPS", String.valueOf(pool.get("scode")));
		assertEquals("GENERAL_REMAINS", String.valueOf(pool.get("account")));
		assertEquals(10, ((Number) pool.get("discount")).intValue());
	}
}
