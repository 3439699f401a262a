/*
 * Declares a named store of factor values that rules are matched against. Callers put, read,
 * delete and list values, then ask a DBRuleEngine to match or search a named ruleset using the
 * stored values, with single-result and collection-result variants.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public interface FactorValuePool extends Serializable {
	public void put(String name, Object value);
	public Object get(String name);
	public void delete(String name);
	public void clear();
	public Iterator<String> factorIterator();
	public MatchedRule matchRule(DBRuleEngine ruleEngine, String rulesetName) throws InvalidParameterException;
	public MatchedRule searchOneRule(DBRuleEngine ruleEngine, String rulesetName) throws InvalidParameterException;
	public Collection<MatchedRule> matchRules(DBRuleEngine ruleEngine, String rulesetName) throws InvalidParameterException;
	public Collection<MatchedRule> searchRule(DBRuleEngine ruleEngine, String rulesetName) throws InvalidParameterException;
}
