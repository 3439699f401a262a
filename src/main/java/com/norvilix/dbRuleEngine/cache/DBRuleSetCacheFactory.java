/*
 * Builds DBRuleSetCache objects, either from an existing DBRuleSet whose rules are loaded and
 * indexed through the engine before the cache is returned, or as a new, empty cache.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.DBRuleSet;
import com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface;
import com.norvilix.dbRuleEngine.RuleFactor;

import java.sql.SQLException;

public class DBRuleSetCacheFactory {
	public static DBRuleSetCache ruleSetCacheFromDB(MemoryLoadedRuleManageInterface engine, DBRuleSet ruleset, boolean includeResultFactor, boolean ruleCache) throws SQLException {
		DBRuleSetCache rulesetCache = new DBRuleSetCache(ruleset);
		rulesetCache.loadAndIndexingRules(engine, includeResultFactor, ruleCache);
		return rulesetCache;
	}

	public static DBRuleSetCache newRuleSetCache(String ruleset, RuleFactor[] factorList) {
		// Wraps a new DBRuleSet made from the given name and factors, with null as its first
		// argument; no rules are loaded here.
		DBRuleSetCache rulesetCache = new DBRuleSetCache(new DBRuleSet(null, ruleset, factorList));
		return rulesetCache;
	}
}
