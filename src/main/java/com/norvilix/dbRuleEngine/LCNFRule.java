/*
 * Holds a named rule as a list of RuleConjunction objects, each tied to a field name, and renders
 * it as text in several formats. FactorValueDomain adds a condition for a factor through
 * addFactorCondition, which reuses that factor's conjunction when one is already present.
 */
package com.norvilix.dbRuleEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LCNFRule {
	private String ruleName;
	private String ruleDesc = "";

	/**
	 * Leaves ruleName null, which toString prints as "null".
	 */
	public LCNFRule() {

	}

	public LCNFRule(String ruleName) {
		super();
		this.ruleName = ruleName;
	}

	public String getRuleDesc() {
		return ruleDesc;
	}

	public void setRuleDesc(String ruleDesc) {
		this.ruleDesc = ruleDesc;
	}

	ArrayList<RuleConjunction> conjunctions = new ArrayList<RuleConjunction>();

	public String getRuleName() {
		return ruleName;
	}

	public RuleConjunction[] getConjunctions() {
		RuleConjunction[] arr = new RuleConjunction[conjunctions.size()];
		// Returns a fresh array, so callers cannot change the list through it.
		return conjunctions.toArray(arr);
	}

	public void addConjunction(RuleConjunction conjunction) {
		conjunctions.add(conjunction);
	}

	/**
	 * Example: name r with conjunctions A and B gives "r : A and B"; getRuleCondition builds the
	 * same text without the name prefix.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getRuleName()).append(" : ");

		int i = 0;
		for (RuleConjunction conjunction : conjunctions) {
			if (i != 0) {
				buf.append(" and ");
			}
			buf.append(conjunction.toString());
			i++;
		}
		return buf.toString();
	}

	/**
	 * Uses the short form of each conjunction, joined by " , ".
	 */
	public String getConditionAsString() {
		StringBuffer buf = new StringBuffer();
		int i = 0;
		for (RuleConjunction conjunction : conjunctions) {
			if (i != 0) {
				buf.append(" , ");
			}
			buf.append(conjunction.toSimpleString());
			i++;
		}
		return buf.toString();
	}
	
	public String getRuleCondition() {
		StringBuffer buf = new StringBuffer();

		int i = 0;
		for (RuleConjunction conjunction : conjunctions) {
			if (i != 0) {
				buf.append(" and ");
			}
			buf.append(conjunction.toString());
			i++;
		}

		return buf.toString();
	}
	
	/**
	 * One conjunction's condition text per line, with no trailing newline.
	 */
	public String getRuleConditionLineFeed() {
		StringBuffer buf = new StringBuffer();

		int i = 0;
		for (RuleConjunction conjunction : conjunctions) {
			if (i != 0) {
				buf.append("\n");
			}
			buf.append(conjunction.toStringCondOnly());
			i++;
		}

		return buf.toString();
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	/**
	 * Matches by exact, case-sensitive field name.
	 */
	public boolean hasFactorCondition(String factorName) {
		for (RuleConjunction conjunction : conjunctions) {
			if (conjunction.getFieldName().equals(factorName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * If two conjunctions share a field name, the later one's text overwrites the earlier one in
	 * the map.
	 */
	public HashMap<String, String> getConditionMap() {
		HashMap<String, String> ret = new HashMap<String, String>();
		for (RuleConjunction conjunction : conjunctions) {
			ret.put(conjunction.getFieldName(), conjunction.toStringCondOnly());
		}
		return ret;
	}

	public void addFactorCondition(String factorName, RuleFactorCompareType op, Object value) {
		RuleFactorCondition condition = new RuleFactorCondition(factorName);
		condition.setCondition(value);
		condition.setOp(op);
		// The condition joins the first conjunction with this field name; a new conjunction is
		// appended only if none exists.
		for (RuleConjunction conjunction : conjunctions) {
			if (conjunction.getFieldName().equals(factorName)) {
				conjunction.addCondition(condition);
				return;
			}
		}
		// 기존에 없는 factor
		RuleConjunction newConjunction = new RuleConjunction();
		newConjunction.addCondition(condition);
		this.addConjunction(newConjunction);
	}
}
