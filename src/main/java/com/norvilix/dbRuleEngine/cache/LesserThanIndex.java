/*
 * Indexes rules by a comparable key in an ascending TreeMap of DBRulesGroup buckets and answers
 * lookups from only those buckets whose key is strictly greater than the query key, in ascending
 * order. addRule and removeRule first pass the change to the base class, then keep one bucket per
 * distinct key, creating it on first use and dropping it once empty. The single-result methods
 * return the first non-null result from the lowest qualifying bucket, while search and match add
 * results from every qualifying bucket into the caller's collection. With a null query key, search
 * and searchOne cover every bucket but match adds nothing.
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

public class LesserThanIndex<K extends Comparable<K>> extends AbstractDBRuleIndex{
	/**
	 * Shared by all instances; bumped once per keyed lookup and by matchFromAll, while search and
	 * searchOne with a null key leave it unchanged.
	 */
	public static int search_count = 0;
	/**
	 * Natural ascending order, so tailMap(k) yields k itself and every key above it.
	 */
	TreeMap<K, DBRulesGroup> index = new TreeMap<K, DBRulesGroup>(new Comparator<K>() {
		@Override
		public int compare(K o1, K o2) {		
			return o1.compareTo(o2);
		}
	} );
	RuleFactor[] factors;
	public LesserThanIndex(List<RuleFactor> list) {

		// Every bucket created later is given this same factor list.
		factors = list.toArray(new RuleFactor[0]);
	}
	
	public void addRule(Object key ,RuleSupplementsCache valueCache, DBRuleCache rule){
		super.addRule(key, valueCache, rule);
		// Keys must be non-null instances of K, since the cast is unchecked and the comparator
		// calls compareTo on them.
		if (!index.containsKey(key)){
			index.put((K)key, new DBRulesGroup(key, Arrays.asList(factors)));
		}
		index.get(key).addRule(valueCache, rule);		
	}
	
	public void removeRule(Object key, RuleSupplementsCache valueCache, DBRuleCache rule){
		super.removeRule(key, valueCache, rule);
		DBRulesGroup group = index.get(key);
		if (group != null){
			group.removeRule(valueCache, rule);
			if (group.size() == 0){
				index.remove(key);
			}
		}
	}
	
	@Override
	public MatchedRule matchOne(JavaScriptContext context, Object key,RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) {
		MatchedRule ret = null;
		search_count ++;
		// tailMap includes the query key itself and the equals check below skips that bucket, so
		// with buckets 5, 10 and 20 a query of 10 tries only 20, while a query of 7 tries 10 and
		// then 20.
		SortedMap<K, DBRulesGroup> matches = index.tailMap((K)key);
		for(DBRulesGroup rules : matches.values()){
			if (rules.getKey().equals(key)){				
				continue;
			}
			ret = rules.match(context, valueCache, conditionMap);
			if (ret != null){
				return ret;
			}
		}
		return null;		
	}
	
	public MatchedRule matchFromAll(JavaScriptContext context,RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap) {
		MatchedRule ret = null;
		search_count ++;
		for(DBRulesGroup rules : index.values()){		
			ret = rules.match(context, valueCache, conditionMap);
			if (ret != null){
				return ret;
			}
		}
		return null;		
	}

	public void search(JavaScriptContext context, Object key,RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Collection<MatchedRule> ret) {
		if (key != null){
			search_count ++;
			SortedMap<K, DBRulesGroup> matches = index.tailMap((K) key);
			for(DBRulesGroup rules : matches.values()){
				if (rules.getKey().equals(key)){				
					continue;
				}
				rules.search(context, valueCache, conditionMap, ret);				
			}
		}
		else{
			for(DBRulesGroup ruleGroup : index.values()){
				ruleGroup.search(context, valueCache, conditionMap, ret);
			}
		}
	}
	
	public void match(JavaScriptContext context, Object key,RuleSupplementsCache valueCache, HashMap<String, Object> conditionMap, Collection<MatchedRule> ret) {
		if (key != null){
			search_count ++;
			SortedMap<K, DBRulesGroup> matches = index.tailMap((K)key);
			for(DBRulesGroup rules : matches.values()){
				if (rules.getKey().equals(key)){				
					continue;
				}
				rules.matchRules(context, valueCache, conditionMap, ret);				
			}
		}
	}
	
	@Override
	public MatchedRule searchOne(JavaScriptContext context , Object key, RuleSupplementsCache valueCache,	HashMap<String, Object> conditionMap) {
		MatchedRule rule;
		if (key != null){
			search_count ++;
			SortedMap<K, DBRulesGroup> matches = index.tailMap((K)key);
			for(DBRulesGroup rules : matches.values()){
				if (rules.getKey().equals(key)){				
					continue;
				}
				rule = rules.searchOne(context, valueCache, conditionMap);
				if (rule != null){
					return rule;
				}
			}
			return null;
		}
		else{
			for(DBRulesGroup ruleGroup : index.values()){
				rule = ruleGroup.searchOne(context, valueCache, conditionMap);
				if (rule != null){
					return rule;
				}
			}
			return null;
		}
	}
}
