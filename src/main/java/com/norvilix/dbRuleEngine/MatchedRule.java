/*
 * Queries a matched rule field by field: the has methods tell which form a field's condition takes
 * (single value, lower or upper bound, range, not-list), and typed getters read it as Integer,
 * Double, String or Object. The rule is identified by name, rule set name and rule_id.
 */
package com.norvilix.dbRuleEngine;

/**
 * Extends Comparable so matched rules can be sorted by an order the implementation defines.
 */
public interface MatchedRule extends Comparable<MatchedRule> {
	
	public boolean hasValue(String field_name);
	
	public boolean hasLowerValue(String field_name);
	
	public boolean hasUpperValue(String field_name);
	
	public boolean hasRange(String field_name);
	
	public boolean hasNotList(String field_name);
	
	public Integer getIntValue(String field_name);
	
	public Integer getIntLowerValue(String field_name);
	
	public Integer getIntUpperValue(String field_name);
	
	public Double getDoubleValue(String field_name);
	
	public Double getDoubleLowerValue(String field_name);
	
	public Double getDoubleUpperValue(String field_name);
	
	public Object[] getNotList(String field_name);
	
	public String getRuleName();
	
	public String getRuleSetName();
	
	public String[] getFactorList();
	
	public int getRule_id();
	
	public RuleFactorCompareType getOp(String field_name);
	
	public Object getValue(String field_name);
	
	public Object getLowerValue(String field_name);
	
	public Object getUpperValue(String field_name);
	
	public String getStrValue(String field_name);

	public String getStrLowerValue(String field_name);

	public String getStrUpperValue(String field_name);

	public MatchedCondition getCondition(String field_name);
}
