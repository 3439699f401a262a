package com.norvilix.dbRuleEngine;

import com.norvilix.dbRuleEngine.cache.DBRuleSetCache;
import com.norvilix.dbRuleEngine.cache.RuleSupplementsCache;
import com.norvilix.dbRuleEngine.cache.ValueListCache;
import com.norvilix.ualib.parser.ParseException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Keeps rule sets, factors and supplement values from the rule DB in memory. Lookups are served
 * from these caches, and the load and reload methods refresh them.
 */
public interface MemoryLoadedRuleManageInterface {
	public boolean isLoaded();

	public RuleSupplementsCache getRuleSupplements();

	public ValueListCache getValueListCache();

	/**
	 * Replaces the supplement values held in memory with a fresh read from the DB.
	 */
	public void loadValues() throws SQLException;

	/**
	 * @param ruleSetName
	 *            rule set name
	 * @param needResultConditionInfo
	 *            whether result factors are loaded as well
	 */
	public void loadRuleSetCache(String ruleSetName,
			boolean needResultConditionInfo) throws SQLException, IOException,
			ParseException;

	/**
	 * @param ruleSet
	 *            rule set name
	 * @param fieldName
	 *            field name
	 */
	public MatchedCondition[] getFactorConditions(String ruleSet,
			String ruleName, int rule_id, String fieldName);

	/**
	 * @param rule
	 *            matched rule
	 * @param fieldName
	 *            field name
	 */
	public MatchedCondition[] getFactorConditions(MatchedRule rule,
			String fieldName);

	/**
	 * @param needResultConditionInfo
	 *            whether result factors are loaded as well
	 */
	public void loadRuleSetCache(boolean needResultConditionInfo)
			throws SQLException, IOException, ParseException;

	/**
	 * @return RuleFactor array
	 */
	public RuleFactor[] getRuleFactorsCache(String ruleSetName);

	/**
	 * Returns the cached rule set wrapper; getRuleSet returns the rule set inside it.
	 */
	public DBRuleSetCache getRuleSetCache(String ruleSetName);

	public DBRuleSet getRuleSet(String ruleSetName);

	public FactorInfo getFactor(String factorName);

	public RuleFactor getRulesetFactor(String ruleSetName, String factorName);

	/**
	 * Reloads values and rule sets together, unlike the single-purpose load methods.
	 */
	public void reloadRuleDB() throws SQLException, IOException, ParseException;

	public void reloadRuleDB(boolean needResultConditionInfo)
			throws SQLException, IOException, ParseException;

	public String getLastLoadTimeStr();

	public DBRuleManager getDBRuleManager();

	/**
	 * Names of the rule sets currently cached, not those stored in the DB.
	 */
	public String[] getRulesetList();

	public String[] getFactors();

	/**
	 * get all RuleFactors which belong to target rule set
	 */
	public RuleFactor[] getRulesetFactors(String ruleSetName);

	/**
	 * get condition factors which belong to target rule set. don't include
	 * result factors
	 */
	public RuleFactor[] getRuleConditionFactorsCache(String ruleSetName);

	/**
	 * get condition factors which belong to target rule set, including super
	 * rulesets factors.
	 */
	public RuleFactor[] getRuleConditionFactorsCacheIncludeSuperRuleSet(
			String ruleSetName);

	/**
	 * delete target rule in target ruleset cache
	 */
	public void deleteRule(String ruleSetName, String ruleName, int rule_id);

	/**
	 * delete all rules which have target rulename in target ruleset cache
	 */
	public void deleteRules(String ruleSetName, String ruleName);

	/**
	 * load target rule into target ruleset cache
	 */
	public void loadRule(String ruleSetName, String ruleName, int rule_id)
			throws SQLException;

	/**
	 * load all rules which have target rule name into target ruleset cache
	 */
	public void loadRules(String ruleSetName, String ruleName)
			throws SQLException;
}
