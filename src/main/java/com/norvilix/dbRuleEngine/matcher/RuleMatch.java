/*
 * Holds one rule-match definition read from a database row. It has a target rule condition and a
 * rule condition, each parsed by RuleMatchCondition under a name derived from the match name, plus
 * a category.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.ualib.parser.ParseException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RuleMatch {
	int priority;
	RuleMatchCondition target_rule;
	RuleMatchCondition rule;
	
	private String match_name;
	private String category;
	
	public RuleMatch(String matchName) {
		this.match_name = matchName;
	}
	
	public RuleMatchCondition getTargetRule() {
		return target_rule;
	}
	public void setTargetRule(String target_rule) throws IOException, ParseException {
		if ( target_rule != null ) {
			// A null argument leaves the current condition as it is. Otherwise the condition is
			// named after the match name plus .target.rule, so match m1 gives m1.target.rule.
			this.target_rule = RuleMatchCondition.getRuleSetMatchCondition(this.match_name+".target.rule",target_rule);
		}
	}
	public RuleMatchCondition getRule() {
		return rule;
	}
	public void setRule(String rule) throws IOException, ParseException {
		if ( rule != null ) {
			this.rule = RuleMatchCondition.getRuleSetMatchCondition(this.match_name+".rule",rule);
		}
	}
	
	public void setFromResultSet(ResultSet rs) throws SQLException, IOException, ParseException {
		// The target rule is parsed before the rule, so a parse failure in the target column
		// throws before the rule or category is set.
		setTargetRule(rs.getString(TableRuleMatch.targetRule.name()));
		setRule(rs.getString(TableRuleMatch.rule.name()));
		this.category = rs.getString(TableRuleMatch.category.name());
	}
}
