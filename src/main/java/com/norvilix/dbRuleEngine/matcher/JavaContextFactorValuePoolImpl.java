/*
 * Stores factor values as variables of a single JavaScriptContext. put and get write and read
 * script variables, and factor generation can therefore run directly in that context. Rule
 * matching and searching pass the context's scope to jsRuleDB and convert each jsMatchedRule
 * result into a MatchedRule.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.javascript.jsMatchedRule;
import com.norvilix.javascript.jsRuleDB;
import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class JavaContextFactorValuePoolImpl implements JavaContextFactorValuePool {
	private static final long serialVersionUID = -4995945587660598845L;
	
	JavaScriptContext context;
	
	public JavaContextFactorValuePoolImpl(JavaScriptContext context) {
		this.context = context;
	}
	
	@Override
	public Object get(String name) {
		return context.get_var(name);
	}
	@Override
	public MatchedRule matchRule(DBRuleEngine ruleEngine, String rulesetName) throws InvalidParameterException {
		jsMatchedRule rule =  jsRuleDB.matchRule(ruleEngine, context.getScope(), rulesetName);
		if ( rule != null ) {
			return rule.getMatchedRule();
		}
		return null;
	}
	
	@Override
	public Collection<MatchedRule> matchRules(DBRuleEngine ruleEngine, String rulesetName) throws InvalidParameterException {
		// A null array from jsRuleDB is passed on as null rather than as an empty list, while an
		// empty array gives an empty list.
		jsMatchedRule[] rule =  jsRuleDB.matchRules(ruleEngine, context.getScope(), rulesetName);
		if ( rule != null ) {
			ArrayList<MatchedRule>ret = new ArrayList<MatchedRule>();
			for(jsMatchedRule jsRule :  rule ) {
				ret.add(jsRule.getMatchedRule());
			}
			return ret;
		}
		return null;
	}
	
	@Override
	public void put(String name, Object value) {
		context.put_var(name, value);
	}
	@Override
	public MatchedRule searchOneRule(DBRuleEngine ruleEngine, String rulesetName) throws InvalidParameterException {
		jsMatchedRule rule =  jsRuleDB.searchOneRule(ruleEngine, context.getScope(), rulesetName);
		if ( rule != null ) {
			return rule.getMatchedRule();
		}
		return null;
	}
	@Override
	public Collection<MatchedRule> searchRule(DBRuleEngine ruleEngine, String rulesetName) throws InvalidParameterException {
		jsMatchedRule[] rule =  jsRuleDB.searchRule(ruleEngine, context.getScope(), rulesetName);
		if ( rule != null ) {
			ArrayList<MatchedRule>ret = new ArrayList<MatchedRule>();
			for(jsMatchedRule jsRule :  rule ) {
				ret.add(jsRule.getMatchedRule());
			}
			return ret;
		}
		return null;
	}

	@Override
	public JavaScriptContext getJavaScriptContext() {
		return context;
	}

	@Override
	public Iterator<String> factorIterator() {
		// Only String ids are kept, so non-String scope ids are skipped. The list is built up
		// front, so later changes to the scope do not affect the returned iterator.
		Object[] ids = context.getScope().getIds();
		ArrayList<String> arr = new ArrayList<String>(); 
		for(int i=0;i<ids.length;i++) {
			if ( ids[i] instanceof String ) {
				arr.add((String)ids[i]);
			}
		}
		return arr.iterator();
	}

	@Override
	public void clear() {
		context.clear();
		
	}
	@Override
	public void delete(String name) {
		context.getScope().delete(name);
	}

}
