/*
 * Holds the results of one flow run. It keeps the names and match groups of items that matched,
 * which exclusivity checks read, and each item's RuleMatchState in the order the items were added.
 */
package com.norvilix.dbRuleEngine.matcher;

import java.util.ArrayList;
import java.util.HashSet;

public class RuleMatchFlowState {
	HashSet<String>	matched = new HashSet<String>();
	HashSet<String> matchedMatchGroup = new HashSet<String>();
	RuleMatchFlow flow;
	ArrayList<RuleMatchState> matchStates = new ArrayList<RuleMatchState>();
	public RuleMatchFlowState(RuleMatchFlow flow) {
		this.flow = flow;
	}
	public void addRuleMatchState(RuleMatchState state) {
		matchStates.add(state);
	}
	/**
	 * Linear search that returns the first state with that name, or null if none has it.
	 */
	public RuleMatchState getRuleMatchState(String name) {
		for (int i = 0; i < matchStates.size(); i++) {
			if (matchStates.get(i).getMatchName().equals(name)) {
				return matchStates.get(i);
			}
		}
		return null;
	}
	public void ruleMatched(RuleMatchFlowMatchItem item) {
		matched.add(item.getName());
		// An item without a group adds null here, which isExclusive ignores because it checks the
		// group first.
		matchedMatchGroup.add(item.getMatchGroup());
	}
	public RuleMatchFlow getRuleMatchFlow() {
		return this.flow;
	}
}
