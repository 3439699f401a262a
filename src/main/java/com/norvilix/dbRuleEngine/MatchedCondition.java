/*
 * Getter-only view of one matched condition: field name, comparison operator, a single value or
 * lower and upper bounds with Integer, Double and String accessors, a not-list, and flags for
 * result and sort factors.
 */
package com.norvilix.dbRuleEngine;

public interface MatchedCondition extends Comparable<MatchedCondition> {
	public RuleFieldType getType();
	public Object getValue();
	public Object getLowerValue();
	public Object getUpperValue();
	public Integer getInt();
	public Integer getLowerInt();
	public Integer getUpperInt();
	public Double getDouble();
	public Double getUpperDouble();
	public Double getLowerDouble();
	public String getString();
	public String getUpperString();
	public String getLowerString();
	public Object[] getNotList();
	public String getName();
	public RuleFactorCompareType getOp();
	public boolean isResult();
	public boolean isSortFactor();
	public boolean isSortDesc();
	public int getFactorID();
	public Integer getEnumCode(String enumName);
}
