/*
 * Defines the three punctuation tokens of the ruleset-list syntax; value() returns each token's
 * literal text.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.ualib.parser.SymbolEnum;

public enum RuleMatchConditionSymbol implements SymbolEnum {
	LPAREN("("),
	RPAREN(")"),
	COMMA(",");
	
	private String val;
	
	private RuleMatchConditionSymbol(String val) {
		this.val = val;
	}
	
	@Override
	public String value() {
		return val;
	}
}
