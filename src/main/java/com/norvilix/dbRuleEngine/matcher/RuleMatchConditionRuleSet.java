package com.norvilix.dbRuleEngine.matcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for ruleset match condition. 
 *
 */
public class RuleMatchConditionRuleSet {
	String rulesetName;
	/**
	 * This stays null when no key factor was added. Matching uses the null to choose single-name
	 * lookup over key-factor search.
	 */
	List<String> keyFactorList;
	String[] keyFactors = null;
	
	/**
	 * Create new ruleset match context with given ruleset name.
	 * @param rulesetName
	 */
	public RuleMatchConditionRuleSet(String rulesetName) {
		this.rulesetName = rulesetName;
	}
	/**
	 * Add key-factor to keyFactor list.
	 * @param keyFactor name to add
	 */
	public void addKeyFactor(String keyFactor) {
		if(keyFactorList == null) keyFactorList = new ArrayList<String>();
		keyFactorList.add(keyFactor);
	}
	
	public String[] getKeyArray() {
		// The array is built on the first call and cached, so factors added later are not in it.
		// Call this only when keyFactorList is non-null.
		if(keyFactors == null) keyFactors = keyFactorList.toArray(new String[0]);
		return keyFactors;
	}
}
