/*
 * Base for rule indexes that keeps a rule count, raised by addRule, lowered by removeRule and
 * reported by size; subclasses call these through super to keep the count right.
 */
package com.norvilix.dbRuleEngine.cache;

public abstract class AbstractDBRuleIndex implements DBRuleIndex {
	
	int numRules = 0;

	@Override
	public void addRule(Object key, RuleSupplementsCache valueCache,
			DBRuleCache rule) {		
		numRules++;
	}
	
	@Override
	public int size() {
		return numRules;
	}

	@Override
	public void removeRule(Object key, RuleSupplementsCache valueCache,
			DBRuleCache rule) {
		numRules--;
	}

}
