/*
 * Matches and searches rules held in memory for one database, handing loading and lookup to a
 * MemoryLoadedRuleManager that each engine owns. The static getRuleEngine keeps one engine per
 * database name and loads its rules before first use. Each match or search overload turns its
 * conditions into a map from factor name to value. It then fetches the DBRuleSetCache for the
 * named ruleset and passes the map to it along with the rule supplements and an optional
 * JavaScriptContext. Only the map-based matchRule and searchOneRule fall back to a super ruleset
 * when nothing matches. The useCache flag is reapplied after every reload through the engine.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.dbRuleEngine.cache.DBRuleSetCache;
import com.norvilix.dbRuleEngine.cache.RuleSupplementsCache;
import com.norvilix.dbRuleEngine.cache.ValueListCache;
import com.norvilix.dbif.DBInterface;
import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.runtimeobject.AbstractRuntimeObject;
import com.norvilix.runtimeobject.UniqueRuntimeObjectByName;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.syslib.uaLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * 데이터베이스에 저장된 룰을 사용할 수 있도록 기능을 제공하는 Engine Class
 */
public class DBRuleEngine extends AbstractRuntimeObject implements DBRuleMatchInterface, MemoryLoadedRuleManageInterface, UniqueRuntimeObjectByName {
	/**
	 * This manager is the engine's only state besides useCache, and every match, search, load and
	 * lookup goes through it.
	 */
	MemoryLoadedRuleManager memoryRuleManager;
	
	/**
	 * When true, reloadRuleDB ends by enabling caching on each ruleset; enableCaching and
	 * disableCaching set it, and shouldRuleSetUseCache returns it.
	 */
	boolean useCache = false;
	
	/**
	 * Holds one shared engine per database name, filled lazily by getRuleEngine and never cleared
	 * here; every read and write synchronizes on the map itself.
	 */
	private static HashMap<String, DBRuleEngine> engines = new HashMap<String, DBRuleEngine>();
	/**
	 * @param dbif must not null
	 */
	public DBRuleEngine(DBInterface dbif) {
		// useCache stays false, so reloadRuleDB on this engine does not call enableCaching; the
		// constructor loads no rules.
		memoryRuleManager = new MemoryLoadedRuleManager(dbif);
	}
	
	/**
	 * With useCache true, each reloadRuleDB through this engine ends by enabling caching on every
	 * ruleset; the constructor itself loads no rules.
	 */
	public DBRuleEngine(DBInterface dbif, boolean useCache){
		this.memoryRuleManager = new MemoryLoadedRuleManager(dbif);
		this.useCache = useCache;
	}
	
	/**
	 * dbName 이름에 해당하는 데이터베이스 정보로 순수 Java class 에서 검색을 위해 section DB 를 사용하고자 할 때 <br>
	 * 객체 하나를 생성하여 관리하고 모두 동일 객체를 사용하는 것이 바람직함 
	 */
	public static DBRuleEngine getRuleEngine(String dbName) throws NotFoundException, ClassNotFoundException, SQLException, IOException, ParseException {
		// The lookup takes the lock, since the map is not safe to read while another thread puts,
		// and two threads racing on the same new dbName build only one engine.
		DBRuleEngine engine;
		synchronized(engines) {
			engine = engines.get(dbName);
			if(engine == null) {
				// Rules are reloaded before the engine is stored in the map, so other callers
				// never get an unloaded engine; if loading throws, nothing is stored and the next
				// call for this dbName tries again.
				DBInterface dbif = DBInterface.DBInterfaceFromSysConf(dbName);
				engine = new DBRuleEngine(dbif);
				engine.reloadRuleDB();
				engines.put(dbName, engine);
			}
		}
		
		// Returned outside the lock; every caller asking for this dbName gets the same instance.
		return engine;
	}
	
	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.DBRuleMatchInterface#match(java.lang.String, java.util.HashMap)
	 */
	@Override
	@Deprecated
	public MatchedRule match(String ruleSetName, HashMap<String, Object> conditionMap) throws InvalidParameterException {
		return matchRule(null, ruleSetName, conditionMap);
	}
	
	@Override
	@Deprecated
	public MatchedRule match(JavaScriptContext context, String ruleSetName, HashMap<String, Object> conditionMap) throws InvalidParameterException {
		return matchRule(context, ruleSetName, conditionMap);
	}
	
	@Override
	public MatchedRule matchRule(String ruleSetName, HashMap<String, Object> conditionMap) throws InvalidParameterException {
		return matchRule(null, ruleSetName, conditionMap);
	}
	
	/**
	 * Walks up the ruleset chain: if ruleSetName yields no match and its ruleset names a super
	 * ruleset, the same context and conditions are tried there recursively. For example, ruleset
	 * "child" with super "base" and no match in child returns base's match, or null if base also
	 * fails and has no super.
	 */
	@Override
	public MatchedRule matchRule(JavaScriptContext context, String ruleSetName, HashMap<String, Object> conditionMap) throws InvalidParameterException {
		MatchedRule ret = null;
		DBRuleSetCache cache = null;

		cache = memoryRuleManager.getRuleSetCache(ruleSetName);

		if(cache != null) {
			// The rule supplements are fetched from the manager on every call; the engine keeps no
			// copy of them.
			ret = cache.match(context, memoryRuleManager.getRuleSupplements(), conditionMap);
			if(ret != null) {
				return ret;
			} else { // can't match anything
				if(ret == null
					&& cache.getRuleSet().getSuperRulesetName() != null) {
					return matchRule(
						context,
						cache.getRuleSet().getSuperRulesetName(),
						conditionMap);
				}
			}
		} else {
			// An unloaded ruleset, including a super ruleset reached by recursion, is logged and
			// gives null rather than an exception.
			uaLog.minor("ruleset %s not loaded", ruleSetName);
		}
		
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.DBRuleMatchInterface#match(java.lang.String, com.norvilix.dbRuleEngine.RuleSearchCondition[])
	 */
	@Override
	@Deprecated
	public MatchedRule match(String ruleSetName, RuleSearchCondition... conditions) {
		return matchRule(ruleSetName, conditions);
	}
	
	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.DBRuleMatchInterface#match(com.norvilix.javascript.JavaScriptContext, java.lang.String, com.norvilix.dbRuleEngine.RuleSearchCondition[])
	 */
	@Override
	@Deprecated
	public MatchedRule match(JavaScriptContext context, String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException {
		return matchRule(context, ruleSetName, conditions);
	}
	
	/**
	 * Catches InvalidParameterException, logs it and returns null, so for this overload a failed
	 * match looks the same as no match.
	 */
	@Override
	public MatchedRule matchRule(String ruleSetName, RuleSearchCondition... conditions) {
		try {
			return matchRule(null, ruleSetName, conditions);
		} catch(InvalidParameterException e) {
			uaLog.minor("ruleset %s match failed : %s", ruleSetName, e.getMessage());
			return null;
		}
	}
	
	/**
	 * Unlike the map-based matchRule, this form searches only the named ruleset: there is no
	 * super-ruleset fallback and no log when the ruleset is not loaded, and both cases give null.
	 */
	@Override
	public MatchedRule matchRule(JavaScriptContext context, String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException {
		HashMap<String, Object> conditionMap = new HashMap<String, Object>();
		// If two conditions share a name the later one wins, e.g. ("stype","VOICE") then
		// ("stype","SMS") leaves "SMS".
		for(RuleSearchCondition condition : conditions) {
			conditionMap.put(condition.getName(), condition.getValue());
		}
		
		System.currentTimeMillis();
		
		MatchedRule ret = null;
		DBRuleSetCache cache = null;

		cache = memoryRuleManager.getRuleSetCache(ruleSetName);

		if(cache != null) {
			ret = cache.match(context, memoryRuleManager.getRuleSupplements(), conditionMap);
		}
		
		System.currentTimeMillis();
		return ret;
	}

	/**
	 * Interactive console check. It prompts for each factor in getRuleSetFactorList order,
	 * matches, prints the rule name, and repeats. It returns at end of input; otherwise only an
	 * exception from reading or matching ends it.
	 */
	public void testRuleSet(String ruleSetName) throws SQLException, IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		
		String[] factors = memoryRuleManager.getDBRuleManager().getRuleSetFactorList(ruleSetName);
		
		// One array is reused on every round; each slot is overwritten before the match, so no
		// value carries over between rounds.
		RuleSearchCondition[] conditions = new RuleSearchCondition[factors.length];
		
		while(true) {
			for(int i=0; i<factors.length; i++) {
				System.out.printf("enter %s :", factors[i]);
				// At end of input readLine returns null, which ends the test.
				String line = in.readLine();
				if(line == null) {
					return;
				}
				// Typed input is passed on as the raw line string, with no conversion.
				conditions[i] = new RuleSearchCondition(factors[i], line);
			}
			
			// Goes through the deprecated match, which returns null both when nothing matches and
			// when an InvalidParameterException is caught, so both cases print "no rule matched".
			MatchedRule ret = match(ruleSetName, conditions);
			if(ret != null) {
				System.out.println("matched = "+ret.getRuleName());
			} else {
				System.out.println("no rule matched");
			}
		}
	}

	@Override
	public Collection<MatchedRule> searchRule(String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException {
		return searchRule(null, ruleSetName, condition);
	}
	
	/**
	 * Returns every match from this ruleset only, with no super-ruleset fallback; an unloaded
	 * ruleset is logged and gives a new empty list, not null.
	 */
	@Override
	public Collection<MatchedRule> searchRule(JavaScriptContext context, String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException {
		Collection<MatchedRule> ret = null;
		DBRuleSetCache ruleset = memoryRuleManager.getRuleSetCache(ruleSetName);
		if(ruleset != null) {
			ret = ruleset.search(context, memoryRuleManager.getRuleSupplements(), condition);
		} else {
			uaLog.minor("ruleset %s not loaded", ruleSetName);
			return new ArrayList<MatchedRule>();
		}

		return ret;
	}
	
	/**
	 * Same shape as searchRule but without logging when the ruleset is not loaded; the empty list
	 * is newly created on each such call.
	 */
	@Override
	public Collection<MatchedDistinctRule> searchRuleDistinct(JavaScriptContext context, String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException {
		Collection<MatchedDistinctRule> ret = null;
		DBRuleSetCache ruleset = memoryRuleManager.getRuleSetCache(ruleSetName);
		if(ruleset != null) {
			ret = ruleset.searchDistinct(context, memoryRuleManager.getRuleSupplements(), condition);
		} else {
			return new ArrayList<MatchedDistinctRule>();
		}

		return ret;
	}
	
	/**
	 * Not declared by DBRuleMatchInterface; performs the same distinct search with a null context.
	 */
	public Collection<MatchedDistinctRule> searchRuleDistinct(String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException {
		Collection<MatchedDistinctRule> ret = null;
		DBRuleSetCache ruleset = memoryRuleManager.getRuleSetCache(ruleSetName);
		if(ruleset != null) {
			ret = ruleset.searchDistinct(null, memoryRuleManager.getRuleSupplements(), condition);
		} else {
			return new ArrayList<MatchedDistinctRule>();
		}

		return ret;
	}

	@Override
	@Deprecated
	public MatchedRule searchOne(String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException {
		return searchOneRule(ruleSetName, condition);
	}
	
	@Override
	public MatchedRule searchOneRule(String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException {
		return searchOneRule(null, ruleSetName, condition);
	}
	
	/**
	 * When nothing matches, super rulesets are searched with the same context, as in matchRule.
	 */
	@Override
	public MatchedRule searchOneRule(JavaScriptContext context, String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException {
		MatchedRule ret = null;
		DBRuleSetCache ruleset = memoryRuleManager.getRuleSetCache(ruleSetName);
		if(ruleset != null) {
			ret = ruleset.searchOne(context, memoryRuleManager.getRuleSupplements(), condition);
			if(ret != null) {
				return ret;
			} else if(ret == null
				&& ruleset.getRuleSet().getSuperRulesetName() != null) {
				return searchOneRule(context, ruleset.getRuleSet().getSuperRulesetName(), condition);
			}
		} else {
			// Null from an unloaded ruleset at any depth of the super chain ends the walk, so a
			// loaded base behind an unloaded middle ruleset is never reached.
			uaLog.minor("ruleset %s not loaded", ruleSetName);
		}

		return null;
	}

	@Override
	public MatchedRule searchOneRule(String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException {
		return searchOneRule(null, ruleSetName, conditions);
	}
	
	/**
	 * A null varargs array, e.g. passing (RuleSearchCondition[]) null, gives an empty condition
	 * map instead of failing; the map form then applies the super-ruleset fallback.
	 */
	@Override
	public MatchedRule searchOneRule(JavaScriptContext context, String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException {
		HashMap<String, Object> cond = new HashMap<String, Object>();
		if(conditions != null) {
			for(RuleSearchCondition condition : conditions) {
				cond.put(condition.getName(), condition.getValue());
			}
		}
		return searchOneRule(context, ruleSetName, cond);
	}
	
	/* (non-Javadoc)
	 * @see com.norvilix.dbRuleEngine.DBRuleMatchInterface#search(java.lang.String, com.norvilix.dbRuleEngine.RuleSearchCondition[])
	 */
	@Override
	@Deprecated
	public Collection<MatchedRule> search(String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException {
		return searchRule(ruleSetName, conditions);
	}
	
	@Override
	public Collection<MatchedRule> searchRule(String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException {
		return searchRule(null, ruleSetName, conditions);
	}
	
	/**
	 * Same null guard as searchOneRule, but the map form it calls searches this ruleset only.
	 */
	@Override
	public Collection<MatchedRule> searchRule(JavaScriptContext context, String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException {
		HashMap<String, Object> cond = new HashMap<String, Object>();
		if(conditions != null) {
			for(RuleSearchCondition condition : conditions) {
				cond.put(condition.getName(), condition.getValue());
			}
		}
		return searchRule(context, ruleSetName, cond);
	}
	

	/**
	 * Sample run: loads the "RATING" database's rules, matches the "charging_priority" ruleset
	 * with three factors, where "account" holds an Object array, and logs each match after sorting
	 * by MatchedRule's own ordering.
	 */
	public static void main(String[] args) throws Exception {
		DBRuleEngine ruleEngine = new DBRuleEngine(DBInterface.DBInterfaceFromSysConf("RATING"));
		ruleEngine.reloadRuleDB();
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("scode", "PPS");
		map.put("stype", "VOICE");
		map.put("account", new Object[] { "GENERAL_REMAINS", "BONUS_VOICE", "FREE_VOICE", "VOICE_REMAINS" });
		 
		Collection<MatchedRule> ret = ruleEngine.matchRules("charging_priority", map);
 
		// matchRules gives an empty list for an unloaded ruleset, so this else branch runs only if
		// the ruleset cache itself returns null.
		if(ret != null) {
			MatchedRule[] arr = ret.toArray(new MatchedRule[0]);
			Arrays.sort(arr);
			
			for(int i=0; i<arr.length; i++) {
				uaLog.info("arr[%d] = %s", i, arr[i].toString());
			}
		} else {
			return;
		}
		
	}

	@Override
	public Collection<MatchedRule> matchRules(String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException {
		return matchRules(null, ruleSetName, condition);
	}
	
	/**
	 * Collects matches from this ruleset only, with no super-ruleset fallback; an unloaded ruleset
	 * is logged and gives a new empty list.
	 */
	@Override
	public Collection<MatchedRule> matchRules(JavaScriptContext context, String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException {
		Collection<MatchedRule> ret = null;
		DBRuleSetCache ruleset = memoryRuleManager.getRuleSetCache(ruleSetName);
		if(ruleset != null) {
			ret = ruleset.matchRules(context, memoryRuleManager.getRuleSupplements(), condition);
		} else {
			uaLog.minor("ruleset %s not loaded", ruleSetName);
			return new ArrayList<MatchedRule>();
		}

		return ret;
	}
	
	/**
	 * Like matchRules, but no log is written when the ruleset is not loaded.
	 */
	@Override
	public Collection<MatchedDistinctRule> matchRulesDistinct(JavaScriptContext context, String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException {
		Collection<MatchedDistinctRule> ret = null;
		DBRuleSetCache ruleset = memoryRuleManager.getRuleSetCache(ruleSetName);
		if(ruleset != null) {
			ret = ruleset.matchRulesDistinct(context, memoryRuleManager.getRuleSupplements(), condition);
		} else {
			return new ArrayList<MatchedDistinctRule>();
		}

		return ret;
	}
	
	/**
	 * The ruleset name is ignored; every ruleset gets the single engine-wide flag.
	 */
	public boolean shouldRuleSetUseCache(String rulesetName){
		return useCache;
	}

	/**
	 * Clears the flag before switching off each listed ruleset's cache, so a later reloadRuleDB
	 * through this engine leaves caching off.
	 */
	@Override
	public void disableCaching() {
		useCache = false;
		for(String ruleset : memoryRuleManager.getRulesetList()){
			memoryRuleManager.getRuleSetCache(ruleset).disableCache();
		}
	}

	/**
	 * Sets the flag, so reloadRuleDB calls this again and rulesets present after a reload get
	 * caching turned on too.
	 */
	@Override
	public void enableCaching() {
		useCache = true;
		for(String ruleset : memoryRuleManager.getRulesetList()){
			memoryRuleManager.getRuleSetCache(ruleset).enableCache();
		}
	}

	@Override
	public Collection<MatchedDistinctRule> matchRulesDistinct(String ruleSetName, HashMap<String, Object> conditionMap) throws InvalidParameterException {
		return matchRulesDistinct(null, ruleSetName, conditionMap);
	}

	@Override
	public DBRuleManager getDBRuleManager() {
		return memoryRuleManager.getDBRuleManager();
	}

	@Override
	public FactorInfo getFactor(String factorName) {
		return memoryRuleManager.getFactor(factorName);
	}

	@Override
	public MatchedCondition[] getFactorConditions(String ruleSetName, String ruleName, int ruleId, String factorName) {
		return memoryRuleManager.getFactorConditions(ruleSetName, ruleName, ruleId, factorName);
	}

	@Override
	public MatchedCondition[] getFactorConditions(MatchedRule rule, String factorName) {
		return memoryRuleManager.getFactorConditions(rule, factorName);
	}

	@Override
	public String[] getFactors() {
		return memoryRuleManager.getFactors();
	}

	@Override
	public String getLastLoadTimeStr() {
		return memoryRuleManager.getLastLoadTimeStr();
	}

	@Override
	public RuleFactor[] getRuleConditionFactorsCache(String ruleSetName) {
		return memoryRuleManager.getRuleConditionFactorsCache(ruleSetName);
	}

	@Override
	public RuleFactor[] getRuleFactorsCache(String ruleSetName) {
		return memoryRuleManager.getRuleFactorsCache(ruleSetName);
	}

	@Override
	public DBRuleSet getRuleSet(String ruleSetName) {
		return memoryRuleManager.getRuleSet(ruleSetName);
	}

	@Override
	public DBRuleSetCache getRuleSetCache(String ruleSetName) {
		return memoryRuleManager.getRuleSetCache(ruleSetName);
	}

	@Override
	public RuleSupplementsCache getRuleSupplements() {
		return memoryRuleManager.getRuleSupplements();
	}

	@Override
	public RuleFactor getRulesetFactor(String ruleSetName, String factorName) {
		return memoryRuleManager.getRulesetFactor(ruleSetName, factorName);
	}

	@Override
	public RuleFactor[] getRulesetFactors(String ruleSetName) {
		return memoryRuleManager.getRulesetFactors(ruleSetName);
	}

	@Override
	public String[] getRulesetList() {
		return memoryRuleManager.getRulesetList();
	}

	@Override
	public ValueListCache getValueListCache() {
		return memoryRuleManager.getValueListCache();
	}

	@Override
	public boolean isLoaded() {
		return memoryRuleManager.isLoaded();
	}

	@Override
	public void loadRuleSetCache(String ruleSetName, boolean includeResultFactor) throws SQLException, IOException, ParseException {
		memoryRuleManager.loadRuleSetCache(ruleSetName, includeResultFactor);
	}

	@Override
	public void loadRuleSetCache(boolean includeResultFactor) throws SQLException, IOException, ParseException {
		memoryRuleManager.loadRuleSetCache(includeResultFactor);
	}

	@Override
	public void loadValues() throws SQLException {
		memoryRuleManager.loadValues();
	}

	/**
	 * Caching is reapplied only after the manager finishes; if the reload throws, enableCaching is
	 * not reached.
	 */
	@Override
	public void reloadRuleDB() throws SQLException, IOException, ParseException {
		memoryRuleManager.reloadRuleDB();
		if (useCache) enableCaching();
	}

	/**
	 * Same as reloadRuleDB(), with includeResultFactor passed on to the manager.
	 */
	@Override
	public void reloadRuleDB(boolean includeResultFactor) throws SQLException, IOException, ParseException {
		memoryRuleManager.reloadRuleDB(includeResultFactor);
		if (useCache) enableCaching();
	}

	/**
	 * Returns the owned manager itself, so a reload made directly on it skips the useCache step
	 * that this engine's reloadRuleDB adds.
	 */
	public MemoryLoadedRuleManageInterface getMemoryLoadedRuleManager() {
		return memoryRuleManager;
	}

	@Override
	public RuleFactor[] getRuleConditionFactorsCacheIncludeSuperRuleSet(String ruleSetName) {
		return memoryRuleManager.getRuleConditionFactorsCacheIncludeSuperRuleSet(ruleSetName);
	}

	/**
	 * The runtime object name is the database identifier of the manager's DBInterface, so two
	 * engines on databases with the same identifier report the same name.
	 */
	@Override
	public String getRuntimeObjectName() {
		return memoryRuleManager.getDBRuleManager().getDBInterface().getDBIdentifier();
	}

	/**
	 * The single-rule delete and load calls go straight to the manager and do not reapply
	 * useCache.
	 */
	@Override
	public void deleteRule(String ruleSetName, String ruleName, int rule_id) {
		memoryRuleManager.deleteRule(ruleSetName, ruleName, rule_id);
	}

	@Override
	public void deleteRules(String ruleSetName, String ruleName) {
		memoryRuleManager.deleteRules(ruleSetName, ruleName);
	}

	@Override
	public void loadRule(String ruleSetName, String ruleName, int rule_id) throws SQLException {
		memoryRuleManager.loadRule(ruleSetName, ruleName, rule_id);
	}

	@Override
	public void loadRules(String ruleSetName, String ruleName) throws SQLException {
		memoryRuleManager.loadRules(ruleSetName, ruleName);
	}
}
