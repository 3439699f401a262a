/*
 * Defines a lookup structure over DBRuleCache rules filed under an object key. Rules are added or
 * removed with a key and a RuleSupplementsCache, and size reports their number. The match and
 * search methods either add every hit to a collection the caller supplies or return a single
 * MatchedRule.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.javascript.JavaScriptContext;

import java.util.Collection;
import java.util.HashMap;

public interface DBRuleIndex {
	public MatchedRule matchOne(JavaScriptContext context, Object key,RuleSupplementsCache valueList,
			HashMap<String, Object> conditionMap);
	public void match(JavaScriptContext context, Object key,RuleSupplementsCache valueList,
			HashMap<String, Object> conditionMap, Collection<MatchedRule> matchedRules);
	public void search(JavaScriptContext context, Object key,RuleSupplementsCache valueList,
			HashMap<String, Object> conditionMap, Collection<MatchedRule> matchedRules);
	public MatchedRule searchOne(JavaScriptContext context, Object key,RuleSupplementsCache valueList,
			HashMap<String, Object> conditionMap);
	public void addRule(Object key,RuleSupplementsCache valueList, DBRuleCache rule);
	public int size();
	public void removeRule(Object key,RuleSupplementsCache valueList, DBRuleCache rule);
}
