package com.norvilix.dbRuleEngine;

public interface MatchedDistinctRule {
	
	/**
	 * @return the ruleName
	 */
	public abstract String getRuleName();

	/**
	 * @return the rule set name
	 */
	public abstract String getRuleSetName();

	/**
	 * @return the factorList
	 */
	public abstract String[] getFactorList();

	/**
	 * @return the rule_id
	 */
	public abstract int getRule_id();
	
	/**
	 * Conditions are stored and fetched per field name. One field may hold several conditions, so
	 * get returns an array.
	 */
	public void addCondition(String field_name, MatchedCondition cond);
	
	public MatchedCondition[] get(String field_name);
}
