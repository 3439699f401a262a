/*
 * Indexes rules by an ordered key, grouping rules with equal keys into a DBRulesGroup held in a
 * descending TreeMap. Keyed lookups visit only groups whose key is at or below the lookup key,
 * largest first, so the nearest lower bound is tried first. Without a key, searches scan every
 * group. match ignores its key and matches every group.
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
import java.util.TreeMap;

public class BetweenIndex<K extends Comparable<K>> extends AbstractDBRuleIndex {
	
	/**
	 * Shared by every BetweenIndex and raised by matchOne, matchFromAll, and search or searchOne
	 * when given a key.
	 */
	public static int search_count = 0; 
	
	// descending order, so tailMap(key) yields the keys at or below the given key
	TreeMap<K, DBRulesGroup> between = new TreeMap<K, DBRulesGroup>(new Comparator<K>() {
		@SuppressWarnings("unchecked")
		@Override
		public int compare(K o1, K o2) {
			// Negating compareTo reverses the natural order; keys must be mutually comparable
			// instances of K.
			return -((Comparable<K>)o1).compareTo(o2);
		}		
	});
	
	/**
	 * The same factor list is given to every group this index creates.
	 */
	RuleFactor factors[];	
	
	
	
	public BetweenIndex(List<RuleFactor> list) {
		super();
		factors = list.toArray(new RuleFactor[0]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public MatchedRule matchOne(JavaScriptContext context, Object key, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) {
		MatchedRule ret = null;
		search_count++;
		// With keys 10, 20 and 30 and key 25, groups 20 then 10 are tried and the first match
		// wins; key must not be null here, unlike in search and searchOne.
		for (DBRulesGroup rules : between.tailMap((K)key).values()) {			
			ret = rules.match(context, valueCache, conditionMap);
			if (ret != null) 
				return ret;
		}			
		return null;
	}
	
	/**
	 * Ignores any key and tries every group from the largest key down.
	 */
	public MatchedRule matchFromAll(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) {
		MatchedRule ret = null;
		search_count++;
		for (DBRulesGroup rules : between.values()) {
			ret = rules.match(context, valueCache, conditionMap);
			if (ret != null)
				return ret;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void addRule(Object key, RuleSupplementsCache valueCache,
			DBRuleCache rule) {
		super.addRule(key, valueCache, rule);		
		// A group is created on the first rule for a key, and later rules with that key join it.
		if (!between.containsKey(key)) {			
			between.put((K)key, new DBRulesGroup(key, Arrays.asList(factors)));			
		}
		between.get(key).addRule(valueCache, rule);
	}

	@Override
	public void removeRule(Object key, RuleSupplementsCache valueCache,
			DBRuleCache rule) {
		super.removeRule(key, valueCache, rule);
		DBRulesGroup group = between.get(key);
		if (group != null) {
			group.removeRule(valueCache, rule);
			// Empty groups are dropped so lookups no longer visit them.
			if (group.size() == 0)
				between.remove(key);
		}
	}

	@Override
	public void match(JavaScriptContext context, Object key, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Collection<MatchedRule> ret) {		
		// The key is unused, so every group contributes matches, not only those at or below the
		// key.
		for (DBRulesGroup ruleGroup : between.values()) 
			ruleGroup.matchRules(context, valueCache, conditionMap, ret);		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void search(JavaScriptContext context, Object key, RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Collection<MatchedRule> ret) {
		// With a key, results come from groups at or below it; with null, from every group.
		if (key != null) {
			search_count++;
			for (DBRulesGroup rules : between.tailMap((K)key).values()) {			
				rules.search(context, valueCache, conditionMap, ret);				
			}			
		}
		else {
			for (DBRulesGroup ruleGroup : between.values())
				ruleGroup.search(context, valueCache, conditionMap, ret);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public MatchedRule searchOne(JavaScriptContext context, Object key,
			RuleSupplementsCache valueCache,
			HashMap<String, Object> conditionMap) {
		MatchedRule ret = null;
		// Returns the first non-null result, trying larger keys first.
		if (key != null) {
			search_count++;
			for (DBRulesGroup rules : between.tailMap((K)key).values()) {			
				ret = rules.searchOne(context, valueCache, conditionMap);
				if (ret != null)
					return ret;			
			}			
		}
		else {
			for (DBRulesGroup ruleGroup : between.values()) {
				ret = ruleGroup.searchOne(context, valueCache, conditionMap);
				if (ret != null)
					return ret;
			}
		}
		return null;
	}
}
