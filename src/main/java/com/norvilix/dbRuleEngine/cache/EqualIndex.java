/*
 * Indexes rules for exact-match lookup: each distinct key maps to a DBRulesGroup built with the
 * same factor list, and a keyed lookup touches only that one group. addRule creates a group on
 * first use of a key, and removeRule drops a group once it empties, each after passing the change
 * to the superclass. search and searchOne with a null key scan every group, whereas match with a
 * null key adds nothing.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbRuleEngine.RuleFactor;
import com.norvilix.javascript.JavaScriptContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class EqualIndex<K> extends AbstractDBRuleIndex {
	/**
	 * Shared by every EqualIndex instance whatever K is; each lookup call adds one, however many
	 * groups it visits.
	 */
	public static int search_count = 0;
	HashMap<K,DBRulesGroup> equals;
	RuleFactor[] factors;
	public EqualIndex(List<RuleFactor> list) {
		this.equals = new HashMap<K,DBRulesGroup>();
		this.factors = list.toArray(new RuleFactor[0]);
	}
	
	@Override
	public MatchedRule matchOne(JavaScriptContext context, Object key, RuleSupplementsCache valueCache, HashMap<String,Object> conditionMap) {
		MatchedRule ret = null;
		search_count++;
		if(equals.containsKey(key)) {
			ret = equals.get(key).match(context,valueCache,conditionMap);
		}
			
		return ret;
	}

	/**
	 * Groups are tried in HashMap iteration order, so which group answers when several could match
	 * is unspecified.
	 */
	public MatchedRule matchFromAll(JavaScriptContext context, RuleSupplementsCache valueCache, HashMap<String,Object> conditionMap) {
		MatchedRule ret = null;
		search_count++;
		for(DBRulesGroup rules: equals.values()) {
			ret = rules.match(context,valueCache,conditionMap);
			if(ret!=null) {
				break;
			}
		}
		return ret;
	}	
	
	@Override
	public void addRule(Object key,RuleSupplementsCache valueCache,DBRuleCache rule) {
		super.addRule(key,valueCache, rule);
		if(!equals.containsKey(key)) {
			// Each new group gets a list view over the same shared factor array.
			equals.put((K)key, new DBRulesGroup(key,Arrays.asList(this.factors)));
		}
		equals.get(key).addRule(valueCache,rule);
	}
	
	@Override
	public void removeRule(Object key,RuleSupplementsCache valueCache,DBRuleCache rule) {
		super.removeRule(key, valueCache, rule);
		DBRulesGroup group = equals.get(key);
		if(group!=null) {
			group.removeRule(valueCache,rule);
			// Empty groups are removed so later lookups and full scans skip them.
			if(group.size()==0) {
				equals.remove(key);
			}
		}
	}

	@Override
	public void search(JavaScriptContext context,Object key, RuleSupplementsCache valueCache,HashMap<String,Object> conditionMap, Collection<MatchedRule> ret) {
		search_count++;
		if(key==null) {
			// no key given: search every group
			for(DBRulesGroup ruleGroup:this.equals.values()) {
				ruleGroup.search(context,valueCache,conditionMap,ret);
			}			
		} else {
			DBRulesGroup group = this.equals.get(key);
			if(group!=null) {
				group.search(context,valueCache,conditionMap,ret);
			}			
		}
	}


	@Override
	public void match(JavaScriptContext context,Object key, RuleSupplementsCache valueCache,HashMap<String,Object> conditionMap, Collection<MatchedRule> ret) {
		search_count++;
		if(key!=null) {
			DBRulesGroup group = this.equals.get(key);
			if(group!=null) {
				group.matchRules(context,valueCache,conditionMap,ret);
			}			
		}
	}

	@Override
	public MatchedRule searchOne(JavaScriptContext context,Object key, RuleSupplementsCache valueCache, HashMap<String,Object> conditionMap) {
		search_count++;
		if(key==null) {
			for(DBRulesGroup ruleGroup:this.equals.values()) {
				MatchedRule rule = ruleGroup.searchOne(context,valueCache,conditionMap);
				if(rule!=null) {
					return rule;
				}
			}
		} else {
			DBRulesGroup group = this.equals.get(key);
			if(group!=null) {
				return group.searchOne(context,valueCache,conditionMap);
			}
		}
		return null;
	}


}
