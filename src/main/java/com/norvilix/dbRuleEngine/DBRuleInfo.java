/*
 * Holds one stored rule's ruleset name, rule name, numeric id and description, along with the
 * LCNFRule that carries its condition. The condition accessors ask that rule directly.
 */
package com.norvilix.dbRuleEngine;

import java.util.HashMap;

public class DBRuleInfo
{
	private String ruleSetName;
	private String ruleName;
	private int rule_id;
	String ruleDesc;
	
	/**
	 * Left null by the constructor; getRuleCondition, getRuleConditionLineFeed and getConditionMap
	 * dereference it and throw NullPointerException until setRule has been called.
	 */
	LCNFRule rule;
	
	public DBRuleInfo(String _ruleSetName, String _ruleName, int _rule_id, String _ruleDesc)
	{
		setRuleSetName( _ruleSetName );
		setRuleName( _ruleName );
		setRule_id( _rule_id );
		ruleDesc = _ruleDesc;
	}
    
	public void setRuleSetName(String ruleSetName)
	{
		this.ruleSetName = ruleSetName;
	}

	public String getRuleSetName() 
	{
		return ruleSetName;
	}

	public void setRuleName(String ruleName) 
	{
		this.ruleName = ruleName;
	}

	public String getRuleName() 
	{
		return ruleName;
	}
	
	public void setRule_id(int rule_id) 
	{
		this.rule_id = rule_id;
	}
	public int getRule_id() 
	{
		return rule_id;
	}
	
	public LCNFRule getRule() {
		return rule;
	}
    
	public void setRule(LCNFRule rule) {
		this.rule = rule;
	}
	
	public String getRuleCondition() 
	{
		return rule.getRuleCondition();
	}
	
	public String getRuleConditionLineFeed()
	{
		return rule.getRuleConditionLineFeed();
	}
	
	public String getRuleDesc() 
	{
		return ruleDesc;
	}
	
	public void setRuleDesc(String ruleDesc) 
	{
		this.ruleDesc = ruleDesc;
	}
	
	public HashMap<String, String> getConditionMap() 
	{
		return rule.getConditionMap();
	}
}
