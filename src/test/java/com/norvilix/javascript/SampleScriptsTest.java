/*
 * Loads the sample rule tables into the database of section RATING once per class, dropping any
 * earlier tables first. It then runs the sample scripts and round-trips a matched rule and one of
 * its conditions through the compressed serializer.
 */
package com.norvilix.javascript;

import static org.junit.Assert.assertEquals;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbRuleEngine.DBRuleUtil;
import com.norvilix.dbRuleEngine.MatchedCondition;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbif.DBInterface;
import com.norvilix.runtimeobject.RuntimeObjectPool;
import com.norvilix.serialize.UalibObjectInputStream;
import com.norvilix.serialize.UalibObjectOutputStream;

import java.sql.SQLException;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample scripts of uasys/script_test and rule results, against the MariaDB of sys.conf
 * section RATING with the sample rules of uasys/rating/rule loaded as DBRuleUtil does.
 */
public class SampleScriptsTest {

	@BeforeClass
	public static void loadSampleRules() throws Exception {
		DBInterface dbif = DBInterface.DBInterfaceFromSysConf("RATING");
		try {
			// Any SQLException from the drop is ignored, so the first run, with no tables yet,
			// goes on to create them.
			DBRuleUtil.runDrop("rating", dbif, DBRuleUtil.Target.TABLES);
		} catch (SQLException e) {
			// the tables do not exist yet
		}
		DBRuleUtil.runCreate("rating", dbif, DBRuleUtil.Target.TABLES);
		DBRuleUtil.runLoad("rating", dbif, DBRuleUtil.Target.ALL, new String[0]);
	}

	/** Every host object group and a rule-match flow, checked by the scripts themselves. */
	@Test(timeout = 60000)
	public void scriptRunnerRunsTheSampleScripts() throws Exception {
		// Called with empty arguments. The test passes when main returns within 60 seconds without
		// throwing.
		ScriptFramework.main(new String[0]);
	}

	@Test(timeout = 30000)
	public void matchedRuleTravelsAsCompressedBytes() throws Exception {
		DBRuleEngine engine = new DBRuleEngine(DBInterface.DBInterfaceFromSysConf("RATING"));
		engine.reloadRuleDB();
		HashMap<String, Object> call = new HashMap<String, Object>();
		call.put("scode", "POST");
		call.put("stype", "VOICE");
		call.put("account", "VOICE_REMAINS");
		// With scode POST, stype VOICE and account VOICE_REMAINS, the expected match is rule
		// "remains" with priority 3.
		MatchedRule rule = engine.matchRule("charging_priority", call);

		RuntimeObjectPool pool = new RuntimeObjectPool();
		// The engine goes into the pool that both the writer and the reader are given.
		pool.put(engine);
		byte[] bytes = UalibObjectOutputStream.toCompressedBytes(pool, rule);
		MatchedRule back = (MatchedRule) UalibObjectInputStream.compressedToObject(pool, bytes);

		assertEquals("remains", back.getRuleName());
		assertEquals(3, ((Number) back.getValue("priority")).intValue());
		// The first condition the engine gives for factor "account" on the original rule. After
		// its own round trip it prints as "account = VOICE_REMAINS".
		MatchedCondition cond = engine.getFactorConditions(rule, "account")[0];
		MatchedCondition condBack = (MatchedCondition) UalibObjectInputStream.compressedToObject(pool,
				UalibObjectOutputStream.toCompressedBytes(pool, cond));
		assertEquals("account = VOICE_REMAINS", condBack.toString());
	}
}
