/*
 * Runs one item of a rule match flow against a script context. It runs an optional setup script,
 * then the optional target rule, then the main rule. Each match stage, and each listener veto,
 * updates a RuleMatchState that is registered with the shared RuleMatchFlowState. Afterwards the
 * if_matched or if_not_matched script runs and the listener is told which outcome happened.
 * isExclusive reads the flow state's matched names and groups, which executeRule fills in. The
 * item is configured from a flow table row, and the parameterized map lets rule set names be
 * replaced when rules are matched.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.javascript.JavaScript;
import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.javascript.ScriptFramework;
import com.norvilix.javascript.jsMatchedRule;
import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.StringTokenizer;

public class RuleMatchFlowMatchItem implements Comparable<RuleMatchFlowMatchItem> {
	String flow_id;
	String name;
	int priority;
	RuleMatch match;

	RuleMatchExclusiveType exclusiveType;
	private String matchGroup;
	/**
	 * Maps an original rule set name to the name to use in its place, and is passed to every
	 * matchRule and getLastRuleName call.
	 */
	HashMap<String, String> parameterized = new HashMap<String, String>();
	private JavaScript if_matched;
	private JavaScript if_not_matched;
	private JavaScript setup;

	RuleMatchFlowMatchItem(String id, String name, int priority, RuleMatch rule) {
		this.flow_id = id;
		this.name = name;
		this.priority = priority;
		this.match = rule;
	}

	public String getFlowId() {
		return this.flow_id;
	}
	
	public void setFlowId(String flowId) {
		this.flow_id = flowId;
	}
	
	public String getName() { return name; }
	public void	setName(String name) {
		this.name = name;
	}
	
	/**
	 * Sorts by ascending priority; for example, priorities 2 and 7 give -5, so the item with
	 * priority 2 comes first.
	 */
	@Override
	public int compareTo(RuleMatchFlowMatchItem o) {
		return this.priority - o.priority;
	}

	/**
	 * With EXCLUSIVE_ALL the item is exclusive once any item in the flow has matched. With
	 * EXCLUSIVE_IN_GROUP it is exclusive only once an item with the same non-null group has
	 * matched. A null type or null group gives false.
	 */
	public boolean isExclusive(RuleMatchFlowState state) {
		if (exclusiveType == RuleMatchExclusiveType.EXCLUSIVE_ALL) {
			if (state.matched.size() > 0) {
				return true;
			}
		} else if (exclusiveType == RuleMatchExclusiveType.EXCLUSIVE_IN_GROUP) {
			if (matchGroup != null) {
				if(state.matchedMatchGroup.contains(matchGroup)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A null value leaves the current type unchanged; otherwise "exclusive_all" becomes
	 * EXCLUSIVE_ALL, and a name that is not a constant makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	public void setExclusiveType(String exclusiveType) {
		if (exclusiveType != null) {
			this.exclusiveType = RuleMatchExclusiveType.valueOf(exclusiveType.toUpperCase());
		}
	}
	
	public void setMatchGroup(String matchGroup) {
		this.matchGroup =  matchGroup;
	}

	public String getMatchGroup() {
		return this.matchGroup;
	}

	public void execute(JavaScriptContext context, DBRuleEngine ruleEngine, RuleMatchFlowState flowState, RuleMatchListener listener) throws InvalidParameterException {
		// The state is registered before any evaluation, so the flow state also holds items that
		// end up not matching.
		RuleMatchState	state = new RuleMatchState(this);
		flowState.addRuleMatchState(state);
		
		if (setup != null) {
			ScriptFramework.evaluateScript(context, setup);
		}
		RuleMatchCondition target_rule = match.getTargetRule();
		if (target_rule != null) {
			// The target rule is matched under the variable names "targetRule" and "targetRules",
			// and the matched entries are then read back from the context data stored under
			// "targetRules".
			boolean isTarget = target_rule.matchRule(ruleEngine, context, "targetRule", "targetRules", 
					parameterized);
			if (isTarget) {
				state.setTargetRuleMatched(true);
				jsMatchedRule[] matchedRules = (jsMatchedRule[])context.getContextSpecificData("targetRules");
				if (matchedRules != null) {
					for (int i = 0; i < matchedRules.length; i++) {
						// Each entry is bound both as "targetRule" and under the rule's last name,
						// so the condition script can refer to it either way.
						context.put_var("targetRule", matchedRules[i]);
						context.put_var(target_rule.getLastRuleName(parameterized), matchedRules[i]);
						if (target_rule.checkBooleanCondition(context)) {
							state.setTargetConditionTrue(true);
							target_rule.executeAfterMatchScript(context);
							if (listener != null) {
								if (listener.singleTargetRuleMatched(context, ruleEngine, flowState, 
										getName(), matchedRules[i].getMatchedRule())) {
									executeRule(context, ruleEngine, flowState, state, listener);
									// Here a non-global target stops only after an entry has
									// passed its condition and been accepted, so rejected entries
									// let the loop try the next one.
									if (!target_rule.isGlobalFlag())
										break;
								}
							} else {
								executeRule(context, ruleEngine, flowState, state, listener);
								if (!target_rule.isGlobalFlag())
									break;
							}
						}
					}
				} else {
					// With no entry array, the current "targetRule" variable in the context is
					// cast to jsMatchedRule and given to the listener.
					if (target_rule.checkBooleanCondition(context)) {
						state.setTargetConditionTrue(true);
						target_rule.executeAfterMatchScript(context);
						if (listener != null) {
							if (listener.singleTargetRuleMatched(context, ruleEngine, flowState, getName(), 
									((jsMatchedRule)context.get_var("targetRule")).getMatchedRule())) {
								executeRule(context, ruleEngine, flowState, state, listener);
							}
						} else {
							executeRule(context, ruleEngine, flowState, state, listener);
						}
					}
				}
			}
		} else {
			// Without a target rule both target flags count as passed and the main rule runs
			// directly.
			state.setTargetRuleMatched(true);
			state.setTargetConditionTrue(true);
			executeRule(context, ruleEngine, flowState, state, listener);
		}
		// isMatched is set only inside executeRule, so a failed target rule or condition always
		// leads to the if_not_matched path.
		if (state.isMatched()) {
			if (if_matched != null) {
				ScriptFramework.evaluateScript(context, if_matched);
			}
		} else {
			if (if_not_matched != null) {
				ScriptFramework.evaluateScript(context, if_not_matched);
			}
		}
		if (listener != null) {
			if (state.isMatched())
				listener.if_matched(context, ruleEngine, flowState, getName());
			else
				listener.if_not_matched(context, ruleEngine, flowState, getName());
		}
	}

	/**
	 * Mirrors the target handling using "rule" and "rules". A match marks the state and calls
	 * flowState.ruleMatched, which later items read in isExclusive. With no rule nothing is set.
	 */
	private void executeRule(JavaScriptContext context,
			DBRuleEngine ruleEngine, RuleMatchFlowState flowState, RuleMatchState state,
			RuleMatchListener listener) throws InvalidParameterException {
		RuleMatchCondition rule = match.getRule();
		if (rule != null) {
			boolean isMatched = rule.matchRule(ruleEngine, context, "rule", "rules",
					parameterized);
			if (isMatched) {
				state.setRuleMatched(true);
				jsMatchedRule[] matchedRules = (jsMatchedRule[])context.getContextSpecificData("rules");
				if (matchedRules != null) {
					for (int i = 0 ; i < matchedRules.length ; i++) {
						context.put_var("rule", matchedRules[i]);
						context.put_var(rule.getLastRuleName(parameterized), matchedRules[i]);
						if (rule.checkBooleanCondition(context)) {
							state.setRuleConditionTrue(true);
							rule.executeAfterMatchScript(context);
							if (listener != null) {
								if (listener.singleRuleMatched(context, ruleEngine, flowState, 
										getName(), matchedRules[i].getMatchedRule())) {
									state.setMatched(true);
									flowState.ruleMatched(this);
								}
							} else {
								state.setMatched(true);
								flowState.ruleMatched(this);
							}
						}
						// only a global rule looks past the first matched entry
						if (!rule.isGlobalFlag())
							break;
					}
				} else {
					if (rule.checkBooleanCondition(context)) {
						state.setRuleConditionTrue(true);
						rule.executeAfterMatchScript(context);
						if (listener != null) {
							if (listener.singleRuleMatched(context, ruleEngine, flowState, 
									getName(), ((jsMatchedRule)context.get_var("rule")).getMatchedRule())) {
								state.setMatched(true);
								flowState.ruleMatched(this);
							}
						} else {
							state.setMatched(true);
							flowState.ruleMatched(this);
						}
					}
				}
			}
		}
	}

	/**
	 * A repeated original name overwrites the earlier mapping.
	 */
	public void setParameterizedRuleSetName(String originalName, String parameterizedName) {
		this.parameterized.put(originalName,parameterizedName);
	}
	public void setParameterizedRuleSetName(String list)
	{
		if (list != null) {
			// format: "original=parameterized,original=parameterized,..."
			StringTokenizer tok = new StringTokenizer(list, ",");
			while (tok.hasMoreElements()) {
				StringTokenizer tok2 = new StringTokenizer(tok.nextToken(), "=");
				String originalName = tok2.nextToken();
				String parameterizedName = tok2.nextToken();
				setParameterizedRuleSetName(originalName, parameterizedName);
			}
		}
	}
	
	/**
	 * Columns are looked up by the enum constant names, and null columns leave the matching field
	 * unchanged. The scripts are labelled with the current name, which the constructor has already
	 * set.
	 */
	public void setFromResultSet(ResultSet rs) throws SQLException {
		setMatchGroup(rs.getString(TableRuleMatchFlow.match_group.name()));
		setExclusiveType(rs.getString(TableRuleMatchFlow.exclusive_type.name()));
		setParameterizedRuleSetName(rs.getString(TableRuleMatchFlow.parameterized.name()));
		setSetup(rs.getString(TableRuleMatchFlow.column_setup.name()));
		setIfMatched(rs.getString(TableRuleMatchFlow.if_matched.name()));
		setIfNotMatched(rs.getString(TableRuleMatchFlow.if_not_matched.name()));
	}
	
	public JavaScript getIfMatched() {
		return if_matched;
	}

	public void setIfMatched(String ifMatched) {
		// The script is compiled once at load time under the label name plus ".if_matched"; null
		// keeps any earlier script.
		if (ifMatched != null)
			this.if_matched = ScriptFramework.compileScript(ifMatched, name + ".if_matched", 1);
	}

	public JavaScript getIfNotMatched() {
		return if_not_matched;
	}

	public void setIfNotMatched(String ifNotMatched) {
		if (ifNotMatched != null)
			this.if_not_matched = ScriptFramework.compileScript(ifNotMatched, name + ".if_not_matched", 1);
	}

	public void setSetup(String setup) {
		if (setup != null) {
			this.setup = ScriptFramework.compileScript(setup, name + ".setup", 1);
		}
	}
}
