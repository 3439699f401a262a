/*
 * Keeps factor values in an in-memory HashMap and passes that same map to the DBRuleEngine on each
 * match or search call, so the engine sees every value put so far.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class HashMapFactorValuePool implements Serializable, FactorValuePool {
	private static final long serialVersionUID = 5787720687818929450L;
	
	/**
	 * Keys are factor names. Deleting a name removes its key, while putting null keeps the key
	 * with a null value.
	 */
	HashMap<String,Object> pool = new HashMap<String,Object>();
	
	@Override
	public void put(String name, Object value) {
		pool.put(name, value);
	}
	@Override
	public Object get(String name) {
		return pool.get(name);
	}
	@Override
	public MatchedRule matchRule(DBRuleEngine ruleEngine, String ruleSetName) throws InvalidParameterException {
		return ruleEngine.matchRule(ruleSetName, pool);
	}
	@Override
	public MatchedRule searchOneRule(DBRuleEngine ruleEngine, String ruleSetName) throws InvalidParameterException {
		return ruleEngine.searchOneRule(ruleSetName, pool);
	}
	@Override
	public Collection<MatchedRule> matchRules(DBRuleEngine ruleEngine, String ruleSetName) throws InvalidParameterException {
		return ruleEngine.matchRules(ruleSetName, pool);
	}
	@Override
	public Collection<MatchedRule> searchRule(DBRuleEngine ruleEngine, String ruleSetName) throws InvalidParameterException {
		return ruleEngine.searchRule(ruleSetName, pool);
	}
	@Override
	public Iterator<String> factorIterator() {
		// The iterator is a live view of the keys, so adding new names or deleting names while
		// iterating makes the next step throw ConcurrentModificationException.
		return this.pool.keySet().iterator();
	}
	@Override
	public void clear() {
		this.pool.clear();
	}
	@Override
	public void delete(String name) {
		this.pool.remove(name);
	}
	
}
