/*
 * Outcome of a domain check: either the shared VALID instance for success, or a failure that
 * carries the domain name, operator and value, with flags saying which part was rejected.
 */
package com.norvilix.dbRuleEngine;

public class FactorValueDomainCheckResult
{
	boolean isValid = false;
	boolean valueIsInvalid = false;
	boolean operatorIsInvalid = false;
	boolean cardinalityIsInvalid = false;
	
	String name;
	RuleFactorCompareType op;
	Object value;
	
	/**
	 * Shared by all successful checks, so the mutators below must only be used on results built
	 * with the three-argument constructor.
	 */
	static FactorValueDomainCheckResult VALID = new FactorValueDomainCheckResult ();
	
	FactorValueDomainCheckResult () {
		 isValid = true;
	}
	
	/**
	 * isValid stays false for any instance built here, even if no flag is set later.
	 */
	FactorValueDomainCheckResult (String name, RuleFactorCompareType op, Object value)
	{
		this.isValid = false;
		this.name = name;
		this.op = op;
		this.value = value;
	}
	
	public boolean isValid () {
		return this.isValid;
	}
	
	FactorValueDomainCheckResult invalidValue () {
		this.valueIsInvalid = true;
		return this;
	}
	
	FactorValueDomainCheckResult invalidOperator () {
		this.operatorIsInvalid = true;
		return this;
	}
	
	FactorValueDomainCheckResult invalidCardinality () {
		this.cardinalityIsInvalid = true;
		return this;
	}
	
	public boolean isValidValue () {
		return !valueIsInvalid;
	}
	
	public boolean isOperatorValid () {
		return !operatorIsInvalid;
	}
	
	public boolean isValidCardinality () {
		return !cardinalityIsInvalid;
	}

	public Object getValue() {
		return value;
	}

	public RuleFactorCompareType getOp() {
		return op;
	}
}
