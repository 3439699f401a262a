/*
 * Callbacks used while an item executes: the two boolean methods can veto a single matched rule
 * before it counts, and the void methods report the item's final outcome after its script has run.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbRuleEngine.DBRuleMatchInterface;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.javascript.JavaScriptContext;

public interface RuleMatchListener {
	public boolean singleTargetRuleMatched(JavaScriptContext context, DBRuleMatchInterface ruleEngine, RuleMatchFlowState flowState, String matchName, MatchedRule rule);
	public boolean singleRuleMatched(JavaScriptContext context, DBRuleMatchInterface ruleEngine, RuleMatchFlowState flowState, String matchName, MatchedRule rule);
	public void if_matched(JavaScriptContext context, DBRuleMatchInterface ruleEngine, RuleMatchFlowState flowState, String matchName);
	public void if_not_matched(JavaScriptContext context, DBRuleMatchInterface ruleEngine, RuleMatchFlowState flowState, String matchName);
}
