/*
 * Keeps rule data loaded through DBRuleManager in memory: a DBRuleSetCache per rule set,
 * FactorInfo by factor field name, each rule set's condition factors including super rule sets,
 * and a RuleSupplementsCache. reloadRuleDB stamps the load time, reloads the supplements, then
 * rebuilds every rule set into fresh maps that replace the old references only after all rule sets
 * load. Lookups read whichever maps are current and return null for unknown rule sets, except
 * getFactorConditions. loadRule, loadRules, deleteRule and deleteRules edit one cached rule set in
 * place and do nothing when it is not cached.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.dbRuleEngine.cache.DBRuleSetCache;
import com.norvilix.dbRuleEngine.cache.DBRuleSetCacheFactory;
import com.norvilix.dbRuleEngine.cache.RuleSupplementsCache;
import com.norvilix.dbRuleEngine.cache.ValueListCache;
import com.norvilix.dbif.DBInterface;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.syslib.uaLog;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.HashMap;

public class MemoryLoadedRuleManager implements MemoryLoadedRuleManageInterface {
	DBInterface dbif;
	DBRuleManager dbm;
	/**
	 * Despite its name this holds the whole RuleSupplementsCache; loadValues replaces it and the
	 * delete methods hand the current one to the rule set cache.
	 */
	RuleSupplementsCache valueList;
	/**
	 * volatile so the reference assigned at the end of a full load is visible to readers on other
	 * threads; the single-rule-set load instead puts into whichever map is current.
	 */
	volatile HashMap<String, DBRuleSetCache> rulesetCache = new HashMap<String, DBRuleSetCache>();
	HashMap<String, FactorInfo> factorCache = new HashMap<String, FactorInfo>();
	/**
	 * Milliseconds since the epoch; 0 means reloadRuleDB has never run.
	 */
	long lastLoadTime = 0;

	/**
	 * Filled only by the full load; loading one rule set does not add to it.
	 */
	HashMap<String, RuleFactor[]> rulesetFactorsIncludeSuper = new HashMap<String, RuleFactor[]>();

	public MemoryLoadedRuleManager(DBInterface dbif) {
		this.dbif = dbif;
		this.dbm = new DBRuleManager(dbif);
		// Starts with a supplements cache built around dbm, replaced by the one
		// dbm.loadRuleSupplements returns once loadValues runs.
		this.valueList = new RuleSupplementsCache(dbm);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#isLoaded()
	 */
	@Override
	public boolean isLoaded() {
		// True once reloadRuleDB has set the timestamp, which happens before loading, so it stays
		// true even if that load throws.
		return (lastLoadTime != 0);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getRuleSupplements()
	 */
	@Override
	public RuleSupplementsCache getRuleSupplements() {
		return valueList;
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getValueListCache()
	 */
	@Override
	public ValueListCache getValueListCache() {
		return valueList.getValueList();
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#loadValues()
	 */
	@Override
	public synchronized void loadValues() throws SQLException {
		// Only this method is synchronized, so concurrent calls run one at a time; the assignment
		// swaps the cache the other methods read.
		valueList = dbm.loadRuleSupplements();
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#loadRuleSetCache(java.lang.String, boolean)
	 */
	@Override
	public void loadRuleSetCache(String ruleSetName, boolean needResultConditionInfo)
			throws SQLException, IOException, ParseException {
		DBRuleSetCache ruleset = DBRuleSetCacheFactory.ruleSetCacheFromDB(
				this, dbm.getRuleSet(ruleSetName), needResultConditionInfo, false);
		// An existing entry for the name is replaced; factorCache and rulesetFactorsIncludeSuper
		// are left unchanged.
		rulesetCache.put(ruleSetName, ruleset);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getFactorConditions(java.lang.String, java.lang.String, int, java.lang.String)
	 */
	@Override
	public MatchedCondition[] getFactorConditions(String ruleSet,
			String ruleName, int rule_id, String fieldName) {
		// An uncached rule set name gives null here, so the next line throws NullPointerException.
		DBRuleSetCache ruleset = rulesetCache.get(ruleSet);
		return ruleset.getFactorConditions(ruleName, rule_id, fieldName);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getFactorConditions(com.norvilix.dbRuleEngine.MatchedRule, java.lang.String)
	 */
	@Override
	public MatchedCondition[] getFactorConditions(MatchedRule rule,
			String fieldName) {
		DBRuleSetCache ruleset = rulesetCache.get(rule.getRuleSetName());
		return ruleset.getFactorConditions(rule.getRuleName(), rule.getRule_id(), fieldName);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#loadRuleSetCache(boolean)
	 */
	@Override
	public void loadRuleSetCache(boolean needResultConditionInfo)
			throws SQLException, IOException, ParseException {
		Runtime.getRuntime().totalMemory();
		// Everything is built into new maps, so an exception from the database or parser partway
		// through leaves all current caches as they were.
		HashMap<String, DBRuleSetCache> newCache = new HashMap<String, DBRuleSetCache>();
		HashMap<String, FactorInfo> newFactorCache = new HashMap<String, FactorInfo>();
		HashMap<String, RuleFactor[]> newRuleFactorsSuper = new HashMap<String, RuleFactor[]>();
		RuleFactor factor[] = dbm.getFactors();
		for (int i = 0; i < factor.length; i++) {
			// Keyed by field name; a repeated field name keeps the last factor's info.
			newFactorCache.put(factor[i].getFieldName(),
					factor[i].getFactorInfo());
		}
		String ruleSetList[] = dbm.getRuleSetList();
		long total = 0;
		for (String ruleSetName : ruleSetList) {
			// Per rule set timing covers both the factor query and the cache build; the sum is
			// logged below.
			long start = System.currentTimeMillis();
			RuleFactor[] factors = dbm
					.getRuleSetConditionFactorsIncludeSuperRuleSet(ruleSetName);
			newRuleFactorsSuper.put(ruleSetName, factors);
			DBRuleSetCache ruleset = DBRuleSetCacheFactory.ruleSetCacheFromDB(this,
					dbm.getRuleSet(ruleSetName), needResultConditionInfo, false);
			newCache.put(ruleSetName, ruleset);
			long end = System.currentTimeMillis();
			total += end - start;
		}
		uaLog.major("total ruleset load time = %d ms", total);

		// swap in the freshly built caches; the old map is left intact for readers still using it
		rulesetCache = newCache;
		factorCache = newFactorCache;
		rulesetFactorsIncludeSuper = newRuleFactorsSuper;
		Runtime.getRuntime().freeMemory();
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getRuleFactorsCache(java.lang.String)
	 */
	@Override
	public RuleFactor[] getRuleFactorsCache(String ruleSetName) {
		// Same result as getRulesetFactors: all factors of the cached rule set.
		return getRulesetFactors(ruleSetName);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getRuleSetCache(java.lang.String)
	 */
	@Override
	public DBRuleSetCache getRuleSetCache(String ruleSetName) {
		return rulesetCache.get(ruleSetName);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getRuleSet(java.lang.String)
	 */
	@Override
	public DBRuleSet getRuleSet(String ruleSetName) {
		DBRuleSetCache cache = rulesetCache.get(ruleSetName);
		if (cache != null)
			return cache.getRuleSet();
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getFactor(java.lang.String)
	 */
	@Override
	public FactorInfo getFactor(String factorName) {
		return factorCache.get(factorName);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getRulesetFactor(java.lang.String, java.lang.String)
	 */
	@Override
	public RuleFactor getRulesetFactor(String ruleSetName, String factorName) {
		DBRuleSetCache cache = rulesetCache.get(ruleSetName);
		if (cache != null)
			return cache.getRuleFactor(factorName);
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#reloadRuleDB()
	 */
	@Override
	public void reloadRuleDB() throws SQLException, IOException,
			ParseException {
		// Reloads without result-factor condition information.
		reloadRuleDB(false);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#reloadRuleDB(boolean)
	 */
	@Override
	public void reloadRuleDB(boolean needResultConditionInfo)
			throws SQLException, IOException, ParseException {
		uaLog.info("reloadRuleDB");
		// The timestamp is set before either load, then supplements are reloaded before the rule
		// sets are rebuilt.
		lastLoadTime = System.currentTimeMillis();
		loadValues();
		loadRuleSetCache(needResultConditionInfo);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getLastLoadTimeStr()
	 */
	@Override
	public String getLastLoadTimeStr() {
		// Formats with the default locale; before any load this formats time 0, the epoch.
		return DateFormat.getDateTimeInstance().format(new Date(lastLoadTime));
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getDBRuleManager()
	 */
	@Override
	public DBRuleManager getDBRuleManager() {
		return dbm;
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getRulesetList()
	 */
	@Override
	public String[] getRulesetList() {
		// Names come from the current map, in no particular order.
		return rulesetCache.keySet().toArray(new String[0]);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getFactors()
	 */
	@Override
	public String[] getFactors() {
		return factorCache.keySet().toArray(new String[0]);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getRulesetFactors(java.lang.String)
	 */
	@Override
	public RuleFactor[] getRulesetFactors(String ruleSetName) {
		DBRuleSetCache cache = rulesetCache.get(ruleSetName);
		if (cache != null)
			return cache.getRuleFactors();
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getRuleConditionFactorsCache(java.lang.String)
	 */
	@Override
	public RuleFactor[] getRuleConditionFactorsCache(String ruleSetName) {
		DBRuleSetCache cache = rulesetCache.get(ruleSetName);
		if (cache != null)
			return cache.getConditionFactors();
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#getRuleConditionFactorsCacheIncludeSuperRuleSet(java.lang.String)
	 */
	@Override
	public RuleFactor[] getRuleConditionFactorsCacheIncludeSuperRuleSet(
			String ruleSetName) {
		// Uses the map from the last full load, so a rule set that was loaded alone or never
		// loaded gives null.
		return rulesetFactorsIncludeSuper.get(ruleSetName);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#deleteRule(java.lang.String, java.lang.String, int)
	 */
	@Override
	public void deleteRule(String ruleSetName, String ruleName, int rule_id) {
		DBRuleSetCache cache = rulesetCache.get(ruleSetName);
		// The current supplements cache is passed along; a rule set that is not cached is ignored.
		if (cache != null)
			cache.deleteRule(valueList, ruleName, rule_id);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#deleteRules(java.lang.String, java.lang.String)
	 */
	@Override
	public void deleteRules(String ruleSetName, String ruleName) {
		DBRuleSetCache cache = rulesetCache.get(ruleSetName);
		if (cache != null)
			cache.deleteRules(valueList, ruleName);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#loadRule(java.lang.String, java.lang.String, int)
	 */
	@Override
	public void loadRule(String ruleSetName, String ruleName, int rule_id)
			throws SQLException {
		DBRuleSetCache cache = rulesetCache.get(ruleSetName);
		// This manager is passed to the rule set cache; nothing happens if the rule set is not
		// cached.
		if (cache != null)
			cache.loadRule(this, ruleName, rule_id);
	}

	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface#loadRules(java.lang.String, java.lang.String)
	 */
	@Override
	public void loadRules(String ruleSetName, String ruleName)
			throws SQLException {
		DBRuleSetCache cache = rulesetCache.get(ruleSetName);
		if (cache != null)
			cache.loadRules(this, ruleName);
	}

}
