/*
 * Keeps one rule of a rule set in memory as a map from factor name to its condition, and decides
 * whether a set of lookup values satisfies it. addCondition fills that map and also the
 * not_indexed_factors list, which holds conditions whose operator has a not-list, a range, MATCH
 * or a null op; matchNotIndexedFactors and matchNotIndexedFactorsAndNotNullCondition check only
 * that list. Each match variant compares conditions against values taken from conditionMap by
 * factor name, then applies an optional "@rule_name" filter. The typed getters read values, range
 * bounds or not-lists from one condition and return null when the rule has no condition for that
 * factor.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbRuleEngine.RuleFactor;
import com.norvilix.dbRuleEngine.RuleFactorCompareType;
import com.norvilix.dbRuleEngine.RuleFactorCondition;
import com.norvilix.dbif.Entry;
import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DBRuleCache implements Serializable, Comparable<DBRuleCache> {
	private static final long serialVersionUID = -7743042576061535325L;
	/**
	 * Shared by all instances and raised by one on each call to any of the four match methods;
	 * nothing in this class resets it.
	 */
	public static int match_count = 0;
	int rid;
	String ruleSetName;
	String ruleName;
	int rule_id;
	/**
	 * Factor names of the rule set in order; it sets the order used by getFactors, toString and
	 * compareTo, and names here without a condition show as null.
	 */
	String[] factorList;
	/**
	 * Keyed by condition name, so adding a second condition with the same name replaces the first
	 * in this map.
	 */
	HashMap<String, RuleFactorCondition> factors = new HashMap<String, RuleFactorCondition>();
	ArrayList<RuleFactorCondition> not_indexed_factors = new ArrayList<RuleFactorCondition>();
	String dbIdentifier = null;

	public DBRuleCache(int rid, String dbIdentifier, String ruleSetName, String ruleName, int ruleId, String[] factorList) {
		this.rid = rid;
		this.dbIdentifier = dbIdentifier;
		this.ruleSetName = ruleSetName;
		this.ruleName = ruleName;
		this.rule_id = ruleId;
		this.factorList = factorList;
	}

	public RuleFactorCompareType getOp(String factorName) {
		if (factors.containsKey(factorName)) {
			return factors.get(factorName).getOp();
		}
		return null;
	}

	public String getRuleSetName() {
		return ruleSetName;
	}

	public void setRuleSetName(String ruleSetName) {
		this.ruleSetName = ruleSetName;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public int getRule_id() {
		return this.rule_id;
	}

	public void setRule_id(int rule_id) {
		this.rule_id = rule_id;
	}

	public void addCondition(RuleFactorCondition condition) {
		this.addCondition(condition, false);
	}

	/**
	 * A result condition still goes into factors, so the full match checks it, but it joins
	 * not_indexed_factors only when include_result_factor is true.
	 */
	public void addCondition(RuleFactorCondition condition, boolean include_result_factor) {
		factors.put(condition.getName(), condition);
		if ((!condition.isResult() || include_result_factor)
				&& (condition.getOp().hasNotList() || condition.getOp().hasRange() || condition.getOp() == RuleFactorCompareType.MATCH || condition.getOp().isNullOp())) {
			not_indexed_factors.add(condition);
		}
	}

	public Collection<RuleFactorCondition> getConditions() {
		return factors.values();
	}
	
	public RuleFactorCondition getCondition(String factorName) {
		return factors.get(factorName);
	}

	/**
	 * Only factors listed in matchFactors that this rule also holds are compared; a factor the
	 * rule has no condition for is skipped, so a rule with fewer conditions matches more inputs. A
	 * missing entry in conditionMap is passed to compare as null.
	 */
	public boolean match(RuleFactor[] matchFactors, RuleSupplementsCache valueList, HashMap<String, Object> conditionMap) {
		match_count++;
		for (RuleFactor factor : matchFactors) {
			if (factors.containsKey(factor.getFieldName())) {
				RuleFactorCondition ruleCond = factors.get(factor.getFieldName());
				if (!ruleCond.compare(valueList, conditionMap.get(factor.getFieldName()))) {
					return false;
				}
			}
		}
		// When present, "@rule_name" limits the match to the rule of that name: with
		// {"@rule_name": "R1"}, rule "R2" fails even if all its factors pass.
		Object ruleNameCond = conditionMap.get("@rule_name");
		if (ruleNameCond != null && !getRuleName().equals(ruleNameCond.toString())) {
			return false;
		}
		return true;
	}

	/**
	 * Compares every condition of the rule, in HashMap order, and stops at the first one that
	 * fails.
	 */
	public boolean match(RuleSupplementsCache valueList, HashMap<String, Object> conditionMap) {
		match_count++;
		for (RuleFactorCondition ruleCond : factors.values()) {
			if (!ruleCond.compare(valueList, conditionMap.get(ruleCond.getName()))) {
				return false;
			}
		}
		Object ruleNameCond = conditionMap.get("@rule_name");
		if (ruleNameCond != null && !getRuleName().equals(ruleNameCond.toString())) {
			return false;
		}
		return true;
	}

	/**
	 * Checks only not_indexed_factors and skips any factor whose value in conditionMap is null
	 * instead of comparing it; context is not read.
	 */
	public boolean matchNotIndexedFactorsAndNotNullCondition(JavaScriptContext context, RuleSupplementsCache valueList, HashMap<String, Object> conditionMap) {
		match_count++;
		for (int i = 0; i < not_indexed_factors.size(); i++) {
			Object condition = conditionMap.get(not_indexed_factors.get(i).getName());
			if (condition != null && !not_indexed_factors.get(i).compare(valueList, condition)) {
				return false;
			}
		}
		Object ruleNameCond = conditionMap.get("@rule_name");
		if (ruleNameCond != null && !getRuleName().equals(ruleNameCond.toString())) {
			return false;
		}
		return true;
	}

	/**
	 * Unlike the variant above, a null value from conditionMap is still passed to compare, so the
	 * condition itself decides how missing input is treated.
	 */
	public boolean matchNotIndexedFactors(JavaScriptContext context, RuleSupplementsCache valueList, HashMap<String, Object> conditionMap) {
		match_count++;
		for (int i = 0; i < not_indexed_factors.size(); i++) {
			Object condition = conditionMap.get(not_indexed_factors.get(i).getName());
			if (!not_indexed_factors.get(i).compare(valueList, condition)) {
				return false;
			}
		}
		Object ruleNameCond = conditionMap.get("@rule_name");
		if (ruleNameCond != null && !getRuleName().equals(ruleNameCond.toString())) {
			return false;
		}
		return true;
	}

	public Object getValue(String name) {
		RuleFactorCondition factor = factors.get(name);
		if (factor != null) {
			return factor.getValue();
		}
		return null;
	}

	public String getStrValue(String name) {
		RuleFactorCondition factor = factors.get(name);
		if (factor != null) {
			return factor.getString();
		}
		return null;
	}

	public Integer getIntValue(String name) {
		RuleFactorCondition factor = factors.get(name);
		if (factor != null) {
			return factor.getInt();
		}
		return null;
	}

	public boolean hasValue(String name) {
		// "xxxLower" / "xxxUpper" refer to the range bounds of factor "xxx"
		if (name.endsWith("Lower") || name.endsWith("Upper")) {
			// Drops the five-character suffix, so "ageUpper" checks "age"; it only tests that the
			// factor exists, not that its operator has a range.
			name = name.substring(0, name.length() - 5);
		}
		if (factors.containsKey(name)) {
			return true;
		}
		return false;
	}

	public boolean hasRange(String name) {
		RuleFactorCondition cond = factors.get(name);
		if (cond != null) {
			return cond.getOp().hasRange();
		}
		return false;
	}

	public boolean hasNotList(String name) {
		RuleFactorCondition cond = factors.get(name);
		if (cond != null) {
			return cond.getOp().hasNotList();
		}
		return false;
	}

	public boolean hasLowerValue(String name) {
		RuleFactorCondition cond = factors.get(name);
		if (cond != null) {
			// True only if the operator carries a range and its lower bound is actually set.
			if (cond.getOp().hasRange() && cond.getLowerValue() != null) {
				return true;
			}
			return false;
		}
		return false;
	}

	public boolean hasUpperValue(String name) {
		RuleFactorCondition cond = factors.get(name);
		if (cond != null) {
			if (cond.getOp().hasRange() && cond.getUpperValue() != null) {
				return true;
			}
			return false;
		}
		return false;
	}

	public String[] getFactorList() {
		// Returns a copy so that reordering the returned array does not change this rule's factor
		// order.
		return this.factorList.clone();
	}

	/**
	 * One Entry per factorList name in order, holding the condition's text or the literal "null"
	 * when the rule has no condition for it.
	 */
	public ArrayList<Entry> getFactors() {
		ArrayList<Entry> ret = new ArrayList<Entry>();
		for (String factor : factorList) {
			RuleFactorCondition cond = factors.get(factor);
			if (cond != null) {
				ret.add(new Entry(factor, factors.get(factor).toString()));
			} else {
				ret.add(new Entry(factor, "null"));
			}
		}
		return ret;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		// With factors [a, b] and only a set, rule "R1" renders as "R1 : <a's text> , b = null".
		buf.append(StringUtil.sprintf("%s : ", ruleName));
		boolean first = true;
		for (String factor : factorList) {
			if (!first) {
				buf.append(" , ");
			}
			first = false;
			RuleFactorCondition cond = factors.get(factor);
			if (cond != null) {
				buf.append(cond.toString());
			} else {
				buf.append(StringUtil.sprintf("%s = null", factor));
			}
		}
		return buf.toString();
	}

	/**
	 * Orders by factorList, which must hold names shared by both rules: the first sort factor
	 * whose conditions differ decides, and its sign is flipped for descending factors. A rule
	 * holding a sort factor sorts before one that lacks it.
	 */
	public int compareTo(DBRuleCache other) {
		for (String factor : factorList) {
			RuleFactorCondition factorCondition = factors.get(factor);
			RuleFactorCondition other_factor_condition = other.getCondition(factor);
			if (factorCondition != null) {
				if (factorCondition.isSortFactor()) {
					if (other_factor_condition == null) {
						return -1;
					}
					int cmp = 0;
					cmp = factorCondition.compareTo(other_factor_condition);
					if (cmp != 0) {
						if (factorCondition.isSortDesc()) {
							// Descending order: a cmp of 1 becomes -1, so the larger value comes
							// first.
							return -cmp;
						} else {
							return cmp;
						}
					}
				}
			} else {
				if (other_factor_condition != null) {
					if (other_factor_condition.isSortFactor()) {
						return 1;
					}
				}
			}
		}
		// All sort factors tie: the first factor present in only one rule puts that rule first;
		// with factors [a, b], this holding only a and other only b gives -1 at a.
		for (String factor : this.factorList) {
			RuleFactorCondition factorCondition = factors.get(factor);
			RuleFactorCondition other_factor_condition = other.getCondition(factor);
			if (factorCondition != null && other_factor_condition == null) {
				return -1;
			}
			if (factorCondition == null && other_factor_condition != null) {
				return 1;
			}
		}
		// Same sort values and the same set of factors present in both rules.
		return 0;
	}

	public Object getLowerValue(String name) {
		RuleFactorCondition factor = factors.get(name);
		if (factor != null && factor.getLowerValue() != null) {
			return factor.getLowerValue();
		}
		return null;
	}

	public Object getUpperValue(String name) {
		RuleFactorCondition factor = factors.get(name);
		if (factor != null && factor.getUpperValue() != null) {
			return factor.getUpperValue();
		}
		return null;
	}

	public String getStrLowerValue(String name) {
		RuleFactorCondition factor = factors.get(name);
		if (factor != null && factor.getLowerValue() != null) {
			return factor.getLowerValue().toString();
		}
		return null;
	}

	public String getStrUpperValue(String name) {
		RuleFactorCondition factor = factors.get(name);
		if (factor != null && factor.getUpperValue() != null) {
			return factor.getUpperValue().toString();
		}
		return null;
	}

	public Double getDoubleLowerValue(String name) {
		RuleFactorCondition factor = factors.get(name);
		if (factor != null && factor.getLowerValue() != null) {
			return factor.getLowerDouble();
		}
		return null;
	}

	public Double getDoubleUpperValue(String name) {
		RuleFactorCondition factor = factors.get(name);
		if (factor != null && factor.getUpperValue() != null) {
			return factor.getUpperDouble();
		}
		return null;
	}

	public Double getDoubleValue(String name) {
		RuleFactorCondition factor = factors.get(name);
		// The gate tests the lower value, yet the result comes from getDouble.
		if (factor != null && factor.getLowerValue() != null) {
			return factor.getDouble();
		}
		return null;
	}

	public Integer getIntLowerValue(String name) {
		RuleFactorCondition factor = factors.get(name);
		if (factor != null && factor.getLowerValue() != null) {
			return factor.getLowerInt();
		}
		return null;
	}

	public Integer getIntUpperValue(String name) {
		RuleFactorCondition factor = factors.get(name);
		if (factor != null && factor.getUpperValue() != null) {
			return factor.getUpperInt();
		}
		return null;
	}

	public Object[] getNotList(String name) {
		RuleFactorCondition factor = factors.get(name);
		// Null both when the factor is absent and when its operator has no not-list.
		if (factor != null && factor.getOp().hasNotList()) {
			return factor.getNotList();
		}
		return null;
	}

	public MatchedRule matched() {
		// Wraps this rule so that it can be added to the MatchedRule collections filled by the
		// index lookups.
		return new MatchedRuleImpl(this);
	}

	public int getRID() {
		return rid;
	}

}
