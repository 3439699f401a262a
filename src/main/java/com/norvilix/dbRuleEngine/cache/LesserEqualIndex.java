/*
 * Indexes rules under comparable keys so that a lookup value finds every group whose key is
 * greater than or equal to it. Groups are kept in an ascending TreeMap, so tailMap(value) starts
 * at the smallest key not below the value and walks upward; with keys 10, 20 and 30 and value 15,
 * it visits 20 and then 30. Groups are created on first add and removed once they empty. search
 * and searchOne with a null key scan all groups, while match with a null key adds nothing.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbRuleEngine.RuleFactor;
import com.norvilix.javascript.JavaScriptContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class LesserEqualIndex<K extends Comparable<K>> extends AbstractDBRuleIndex {
	public static int search_count = 0;
	TreeMap<K,DBRulesGroup> index;
	
	RuleFactor[] factors;
	public  LesserEqualIndex(List<RuleFactor> list) {
		// ascending order, so tailMap(key) yields all keys >= key
		this.index = new TreeMap<K,DBRulesGroup>(new Comparator<K>() {
			@Override
			public int compare(K o1,K o2) {
				// This comparator gives the same order as the keys' natural ordering.
				return o1.compareTo(o2);
			}			
		});
			
		this.factors = list.toArray(new RuleFactor[0]);
		
	}
	
	@Override
	public void addRule(Object key, RuleSupplementsCache valueCache, DBRuleCache rule) {
		super.addRule(key,valueCache, rule);
		if(!index.containsKey(key)) {
			index.put((K)key, new DBRulesGroup(key,Arrays.asList(this.factors)));
		}
		index.get(key).addRule(valueCache,rule);
	}
	
	@Override
	public void removeRule(Object key,RuleSupplementsCache valueCache,DBRuleCache rule) {
		super.removeRule(key, valueCache, rule);
		DBRulesGroup group = index.get(key);
		if(group!=null) {
			group.removeRule(valueCache,rule);
			if(group.size()==0) {
				// Empty groups are dropped so tailMap walks and full scans skip them.
				index.remove(key);
			}
		}
		
	}

	@Override
	public MatchedRule matchOne(JavaScriptContext context,Object key, RuleSupplementsCache valueCache, HashMap<String,Object> conditionMap) {
		MatchedRule ret = null;
		search_count++;
		// Walking up from the smallest qualifying key means the first hit comes from the nearest
		// key at or above the value.
		SortedMap<K,DBRulesGroup> matches = index.tailMap((K)key);
		
		for(DBRulesGroup rules: matches.values()) {
			ret = rules.match(context,valueCache,conditionMap);
			if(ret!=null) {
				break;
			}
		}
		return ret;
		
	}
	
	/**
	 * Visits groups from the smallest key upward and ignores any lookup value.
	 */
	public MatchedRule matchFromAll(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String,Object> conditionMap) {
		MatchedRule ret = null;
		search_count++;
		for(DBRulesGroup rules: index.values()) {
			ret = rules.match(context,valueCache,conditionMap);
			if(ret!=null) {
				break;
			}
		}
		return ret;
	}

	@Override
	public void search(JavaScriptContext context,Object key, RuleSupplementsCache valueCache, HashMap<String,Object> conditionMap, Collection<MatchedRule> ret) {
		
		if(key!=null) {
			// Only keyed lookups bump the shared counter; the full scan below does not.
			search_count++;
			SortedMap<K,DBRulesGroup> matches = index.tailMap((K)key);
			for(DBRulesGroup rules:matches.values()) {
				rules.search(context,valueCache, conditionMap,ret);
			}
		} else {
			for(DBRulesGroup ruleGroup:this.index.values()) {
				ruleGroup.search(context,valueCache,conditionMap,ret);
			}			
		}
	}

	@Override
	public void match(JavaScriptContext context,Object key, RuleSupplementsCache valueCache,HashMap<String,Object> conditionMap, Collection<MatchedRule> ret) {
		
		if(key!=null) {
			search_count++;
			SortedMap<K,DBRulesGroup> matches = index.tailMap((K)key);
			for(DBRulesGroup rules: matches.values()) {
				// Each qualifying group appends its matches to ret in ascending key order.
				rules.matchRules(context,valueCache,conditionMap,ret);
			}
		}
	}


	@Override
	public MatchedRule searchOne(JavaScriptContext context,Object key, RuleSupplementsCache valueCache, HashMap<String,Object> conditionMap) {
		if(key!=null) {
			search_count++;
			SortedMap<K,DBRulesGroup> matches = index.tailMap((K)key);
			for(DBRulesGroup rules:matches.values()) {
				MatchedRule rule = rules.searchOne(context,valueCache, conditionMap);
				if(rule!=null) {
					return rule;
				}
			}
			return null;
		} else {
			for(DBRulesGroup ruleGroup:this.index.values()) {
				MatchedRule rule = ruleGroup.searchOne(context,valueCache, conditionMap);
				if(rule!=null) {
					return rule;
				}
			}
			return null;
		}
	}
}
