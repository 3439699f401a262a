/*
 * Pairs a field name with the value a rule search tests it against; setCondition can replace that
 * value later.
 */
package com.norvilix.dbRuleEngine;

public class RuleSearchCondition {
	
	String name;
	Object condition;
	
	public RuleSearchCondition(String name, Object cond) {
		super();
		this.name = name;
		setCondition(cond);
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return condition;
	}

	public void setCondition(Object value) {
		this.condition = value;
	}

}
