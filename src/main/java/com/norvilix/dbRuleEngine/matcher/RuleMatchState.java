/*
 * Records how far one flow item got in a single run. Every flag starts false, and execute and
 * executeRule only ever set flags to true. The flags follow the stages in order, from target rule
 * and target condition to rule, rule condition and the final match after listener approval. The
 * fields marked @ToString are the ones reported.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbif.ToString;

public class RuleMatchState {
	@ToString
	public String matchName;
	@ToString
	public boolean targetRuleMatched = false;
	@ToString
	public boolean targetConditionTrue = false;
	@ToString
	public boolean ruleMatched = false;
	@ToString
	public boolean ruleConditionTrue = false;
	@ToString
	public boolean isMatched = false;
	
	RuleMatchFlowMatchItem match;
	public RuleMatchState(RuleMatchFlowMatchItem match) {
		this.match = match;
		// The name is copied once here, so renaming the item later does not change how
		// RuleMatchFlowState.getRuleMatchState finds this state.
		this.matchName = match.getName();
	}
	public String getMatchName() {
		return matchName;
	}
	public void setMatchName(String matchName) {
		this.matchName = matchName;
	}
	public boolean isTargetRuleMatched() {
		return targetRuleMatched;
	}
	public void setTargetRuleMatched(boolean targetRuleMatched) {
		this.targetRuleMatched = targetRuleMatched;
	}
	public boolean isTargetConditionTrue() {
		return targetConditionTrue;
	}
	public void setTargetConditionTrue(boolean targetConditionTrue) {
		this.targetConditionTrue = targetConditionTrue;
	}
	public boolean isRuleMatched() {
		return ruleMatched;
	}
	public void setRuleMatched(boolean ruleMatched) {
		this.ruleMatched = ruleMatched;
	}
	public boolean isRuleConditionTrue() {
		return ruleConditionTrue;
	}
	public void setRuleConditionTrue(boolean ruleConditionTrue) {
		this.ruleConditionTrue = ruleConditionTrue;
	}
	public boolean isMatched() {
		return isMatched;
	}
	public void setMatched(boolean isMatched) {
		this.isMatched = isMatched;
	}
	
	public RuleMatchFlowMatchItem getRuleMatch() {
		return this.match;
	}
}
